/*
 * Declares DTO-level operations on execution contexts: create, update and delete, lookups by
 * module configuration, container, id, name or path, and copy, move and caller queries. Results
 * are returned as remote API DTOs.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.Map;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

public interface ExecutionContextFacade {

    ExecutionContextDTO create(final ExecutionContextDTO executionContextDTO);

    ExecutionContextDTO update(final ExecutionContextDTO executionContextDTO);

    ExecutionContextDTO delete(final ExecutionContextDTO executionContextDTO);

    List<ExecutionContextDTO> find(final ModuleConfigurationDTO moduleConfigurationDTO);

    /**
     * The result is grouped by a Long key.
     */
    Map<Long, List<ExecutionContextDTO>> find(final ContainerDTO containerDTO);

    ExecutionContextDTO find(final Long id);

    ExecutionContextDTO find(final ModuleConfigurationDTO moduleConfigurationDTO, final String name);

    /**
     * rootContainer is passed alongside the context when building its path name.
     */
    String getPathName(final ExecutionContextDTO executionContextDTO, final ContainerDTO rootContainer);

    ExecutionContextDTO findByPath(final ContainerDTO rootContainer, final String path);

    /**
     * Copy and move both take the module configuration that receives the execution context.
     */
    ExecutionContextDTO copy(final ExecutionContextDTO executionContextDTO, final ModuleConfigurationDTO targetModuleConfigurationDTO);

    ExecutionContextDTO move(final ExecutionContextDTO executionContextDTO, final ModuleConfigurationDTO targetModuleConfigurationDTO);

    List<ExecutionContextDTO> getCallers(final ExecutionContextDTO executionContextDTO);
}
