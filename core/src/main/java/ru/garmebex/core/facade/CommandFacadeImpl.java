/*
 * Maps the command queries of CommandFacade onto the processor's services. Each method first turns
 * the incoming DTO's id into a processor bean through the matching service's findOne, and throws
 * NotFindException when no bean exists. It then hands that bean to the command service and maps
 * each returned ICommandBean to a CommandDTO through the converter facade. Apart from the injected
 * collaborators and the logger, no fields are kept, so calls need no particular order.
 */
package ru.garmebex.core.facade;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CommandUtils;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

public class CommandFacadeImpl implements CommandFacade {
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Turns processor beans into remote DTOs; convert is used for list results and convertFull
     * only in getFullById.
     */
    private final ConverterFacade converterFacade;
    /**
     * Gives access to the module configuration, execution context, container and command services
     * used below.
     */
    private final Processor processor;

    public CommandFacadeImpl(final ConverterFacade converterFacade, final Processor processor) {
        this.converterFacade = converterFacade;
        this.processor = processor;
    }

    @Override
    public List<CommandDTO> findLast(final ModuleConfigurationDTO moduleConfigurationDTO, final int maxCount) {
        return processor.getCommandService().findLast(
                processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find")),
                maxCount
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public List<CommandDTO> findLast(final ExecutionContextDTO executionContextDTO, final int maxCount) {
        return processor.getCommandService().findLast(
                processor.getExecutionContextService().findOne(executionContextDTO.getId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext not find")),
                maxCount
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public List<CommandDTO> find(final ModuleConfigurationDTO moduleConfigurationDTO,
                                 final Date dateStart, final Date dateEnd) {
        return processor.getCommandService().find(
                processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find")),
                dateStart, dateEnd
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public List<CommandDTO> find(final ExecutionContextDTO executionContextDTO, final Date dateStart, final Date dateEnd) {
        return processor.getCommandService().find(
                processor.getExecutionContextService().findOne(executionContextDTO.getId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext not find")),
                dateStart, dateEnd
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public Long getLastCommandPositions(final ModuleConfigurationDTO moduleConfigurationDTO) {
        return processor.getCommandService().getLastExistCommandPosition(
                processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find"))
        );
    }

    @Override
    public Map<Long, Long> getLastCommandPositions(final ContainerDTO containerDTO) {
        return processor.getModuleConfigurationService()
                .find(processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container not find"))).stream()
                .collect(Collectors.toMap(
                        IIdGet::getId,
                        processor.getCommandService()::getLastExistCommandPosition
                ));
    }

    @Override
    public List<CommandDTO> find(final ModuleConfigurationDTO moduleConfigurationDTO,
                                 final Long positionStart, final Long positionEnd) {
        return processor.getCommandService().find(
                processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find")),
                positionStart, positionEnd
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public List<CommandDTO> find(final ExecutionContextDTO executionContextDTO,
                                 final Long positionStart, final Long positionEnd) {
        return processor.getCommandService().find(
                processor.getExecutionContextService().findOne(executionContextDTO.getId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext not find")),
                positionStart, positionEnd
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public int count(ModuleConfigurationDTO moduleConfigurationDTO) {
        return processor.getCommandService().count(
                processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find")),
                null
        );
    }

    @Override
    public List<CommandDTO> find(final ModuleConfigurationDTO moduleConfigurationDTO,
                                 final Date dateStart, final Date dateEnd,
                                 final boolean isStringSearch, final String stringValue,
                                 final Double minValue, final Double maxValue, final String path) {
        return processor.getCommandService().find(
                processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find")),
                dateStart, dateEnd, isStringSearch, stringValue, minValue, maxValue, path
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public List<CommandDTO> find(final ExecutionContextDTO executionContextDTO,
                                 final Date dateStart, final Date dateEnd,
                                 final boolean isStringSearch, final String stringValue,
                                 final Double minValue, final Double maxValue, final String path) {
        return processor.getCommandService().find(
                processor.getExecutionContextService().findOne(executionContextDTO.getId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext not find")),
                dateStart, dateEnd, isStringSearch, stringValue,
                minValue, maxValue, path
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public Map<Long, Integer> getLastStatus(final ContainerDTO containerDTO) {
        // For each module configuration of the container, asks for at most one latest command and
        // turns it into a code. The code is 0 when there is no command or its type is not EXECUTE,
        // 1 for an EXECUTE command where CommandUtils.isWork is false, and 2 where it is true. For
        // example, a configuration whose latest command is EXECUTE with isWork true maps to 2.
        return processor.getModuleConfigurationService()
                .find(processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container not find"))).stream()
                        .map(c -> Map.entry(c.getId(), processor.getCommandService().findLast(c, 1)))
                        .map(e -> {
                            // 0 is the default and stays when the list is empty or the command is
                            // not EXECUTE.
                            int result = 0;
                            if (CollectionUtils.isNotEmpty(e.getValue())) {
                                // With a count of 1 this is the only element; indexing at size - 1
                                // takes the end of the list if more beans come back.
                                final ICommandBean commandBean = e.getValue().get(e.getValue().size() - 1);
                                if (CommandType.EXECUTE.equals(commandBean.getType())) {
                                    result = CommandUtils.isWork(commandBean) ? 2 : 1;
                                }
                            }
                            return Map.entry(e.getKey(), result);
                        })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public CommandDTO getFullById(final ModuleConfigurationDTO moduleConfigurationDTO, final Long id) {
        // Asks for the position range id - 1 to id and converts the first bean returned with
        // convertFull, or returns null when none comes back; for id 10 the range is 9 to 10. The
        // module configuration is looked up first, and then a null id throws NullPointerException
        // on unboxing, before the command service is called.
        return processor.getCommandService().find(
                    processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration not find")),
                id - 1, id).stream()
                .findFirst()
                .map(converterFacade::convertFull)
                .orElse(null);
    }

    @Override
    public List<CommandDTO> findLast(final ContainerDTO containerDTO, final int maxCount) {
        return processor.getCommandService().findLast(
                processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container not find")),
                maxCount
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public int count(final ContainerDTO containerDTO) {
        // Passes the same null second argument as the module configuration count.
        return processor.getCommandService().count(
                processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container not find")),
                null
        );
    }

    @Override
    public List<CommandDTO> find(final ContainerDTO containerDTO, final Long positionStart, final Long positionEnd) {
        // The container overload of the command service's find takes one more trailing argument,
        // passed here as null.
        return processor.getCommandService().find(
                processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container not find")),
                positionStart, positionEnd, null
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }
}
