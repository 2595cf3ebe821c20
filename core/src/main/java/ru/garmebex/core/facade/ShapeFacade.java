/*
 * Declares the shape operations the core offers over remote-API DTOs: lookups, single create,
 * update and remove, a bulk update per container, a last-change query and cache clearing.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;

public interface ShapeFacade {
    List<ShapeDTO> getAllRoot();

    ShapeDTO find(Long id);

    List<ShapeDTO> find(ContainerDTO container);

    ShapeDTO create(ShapeDTO shapeDTO);

    ShapeDTO update(ShapeDTO shapeDTO);

    ShapeDTO remove(ShapeDTO shapeDTO);

    void update(ContainerDTO containerDTO, List<ShapeDTO> shapeDTOS);

    Long getContainerLastChange(ContainerDTO container);

    void cleanCache();
}
