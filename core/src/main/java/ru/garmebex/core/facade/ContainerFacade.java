/*
 * Declares container operations for the remote layer: finding root containers, and finding by id,
 * name, path or as children. It also covers create, update, remove and copy, XML import and export
 * through processing file ids, path naming and a fixed file extension.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;

public interface ContainerFacade {
    List<ContainerDTO> getAllRoot();

    ContainerDTO find(Long id);

    ContainerDTO find(String name);

    List<ContainerDTO> findChilds(ContainerDTO containerDTO);

    ContainerDTO create(ContainerDTO containerDTO);

    ContainerDTO update(ContainerDTO containerDTO);

    ContainerDTO remove(ContainerDTO containerDTO);

    ContainerDTO importContainer(ContainerDTO containerDTO, long id) throws Exception;

    long exportContainer(ContainerDTO containerDTO) throws Exception;

    ContainerDTO findByPath(String path, ContainerDTO parentContainer);

    String getPathName(ContainerDTO containerDTO, ContainerDTO rootContainer);

    String getExtension();

    ContainerDTO copy(ContainerDTO containerDTO, ContainerDTO parentContainerDTO);
}
