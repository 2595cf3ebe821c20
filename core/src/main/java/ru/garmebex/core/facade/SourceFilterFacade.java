/*
 * Declares operations on source filter DTOs: create, update, delete, lookup by id or by context
 * source, and getPathName, which yields a String for a filter and a container.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;

public interface SourceFilterFacade {
    SourceFilterDTO create(SourceFilterDTO sourceFilterDTO);

    SourceFilterDTO update(SourceFilterDTO sourceFilterDTO);

    SourceFilterDTO delete(SourceFilterDTO sourceFilterDTO);

    List<SourceFilterDTO> find(ContextSourceDTO contextSourceDTO);

    SourceFilterDTO findOne(Long id);

    String getPathName(SourceFilterDTO filterDTO, ContainerDTO container);
}
