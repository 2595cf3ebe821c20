/*
 * Produces a container's commands as code text and runs code against a container.
 */
package ru.garmebex.core.facade;

import ru.garmebex.remote.api.dto.ContainerDTO;

public interface CodeFacade {

    String getCode(ContainerDTO containerDTO, boolean all);

    void executeCommands(String code, ContainerDTO containerDTO);

}
