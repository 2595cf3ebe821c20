/*
 * Declares the command queries the core offers over three scopes: a module configuration, an
 * execution context and a container. Commands can be fetched as the newest N, by date range, by
 * position range, or by date range with a value filter. The facade also reports counts, last
 * command positions and a last status for each module configuration.
 */
package ru.garmebex.core.facade;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

public interface CommandFacade {

    List<CommandDTO> findLast(ModuleConfigurationDTO moduleConfigurationDTO, int count);

    List<CommandDTO> findLast(ExecutionContextDTO executionContextDTO, int count);

    List<CommandDTO> find(ModuleConfigurationDTO moduleConfigurationDTO, Date dateStart, Date dateEnd);

    List<CommandDTO> find(ExecutionContextDTO executionContextDTO, Date dateStart, Date dateEnd);

    /**
     * Gives the last position for one module configuration; the container overload gives the same
     * value keyed by each of the container's module configuration ids.
     */
    Long getLastCommandPositions(ModuleConfigurationDTO moduleConfigurationDTO);

    Map<Long, Long> getLastCommandPositions(ContainerDTO containerDTO);

    List<CommandDTO> find(ModuleConfigurationDTO moduleConfigurationDTO, Long positionStart, Long positionEnd);

    List<CommandDTO> find(ExecutionContextDTO executionContextDTO, Long positionStart, Long positionEnd);

    int count(ModuleConfigurationDTO moduleConfigurationDTO);

    List<CommandDTO> find(ModuleConfigurationDTO moduleConfigurationDTO, Date dateStart, Date dateEnd,
                          boolean isStringSearch, String stringValue, Double minValue, Double maxValue, String path);

    List<CommandDTO> find(ExecutionContextDTO executionContextDTO, Date dateStart, Date dateEnd,
                          boolean isStringSearch, String stringValue, Double minValue, Double maxValue, String path);

    /**
     * Keyed by module configuration id; CommandFacadeImpl fills each entry with 0, 1 or 2.
     */
    Map<Long, Integer> getLastStatus(ContainerDTO containerDTO);

    CommandDTO getFullById(ModuleConfigurationDTO moduleConfigurationDTO, Long id);

    List<CommandDTO> findLast(ContainerDTO containerDTO, int count);

    int count(ContainerDTO containerDTO);

    List<CommandDTO> find(ContainerDTO containerDTO, Long positionStart, Long positionEnd);
}
