/*
 * Declares operations on context sources: create, update, delete, lookup by id, lookup per
 * execution context, and a container-wide lookup grouped under Long keys. It also covers copy and
 * move with an execution context and a parent source, path naming relative to a container, and
 * search by source for an execution context or a module configuration.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.Map;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

public interface ContextSourceFacade {
    ContextSourceDTO create(ContextSourceDTO contextSourceDTO);

    ContextSourceDTO update(ContextSourceDTO contextSourceDTO);

    ContextSourceDTO delete(ContextSourceDTO contextSourceDTO);

    List<ContextSourceDTO> find(ExecutionContextDTO executionContextDTO);

    Map<Long, List<ContextSourceDTO>> find(ContainerDTO containerDTO);

    ContextSourceDTO findOne(Long id);

    String getPathName(ContextSourceDTO contextSourceDTO, ContainerDTO parent);

    /**
     * The result is typed only as Object, so callers must know the concrete type before they can
     * use it.
     */
    Object getSource(ContextSourceDTO contextSourceDTO, ExecutionContextDTO executionContextDTO);

    ContextSourceDTO copy(ContextSourceDTO contextSourceDTO,
                          ExecutionContextDTO executionContextDTO,
                          ContextSourceDTO parentDTO);

    ContextSourceDTO move(ContextSourceDTO contextSourceDTO,
                          ExecutionContextDTO executionContextDTO,
                          ContextSourceDTO parentDTO);

    List<ContextSourceDTO> findBySource(ExecutionContextDTO executionContextDTO);

    List<ContextSourceDTO> findBySource(ModuleConfigurationDTO moduleConfigurationDTO);
}
