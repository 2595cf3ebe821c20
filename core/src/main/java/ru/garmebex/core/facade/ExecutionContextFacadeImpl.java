/*
 * Connects remote execution-context DTOs to the processor's execution-context,
 * module-configuration and container services, and turns the beans those services return back into
 * DTOs through the converter facade. Create and update validate the DTO first and then resolve the
 * owning module configuration. Both then run the shared check against the module definition type's
 * minimum and maximum counts, and only after that hand the data to the service. Each lookup of a
 * referenced entity by id throws NotFindException when the entity is absent. Delete is the one
 * method that can return null, and only when the service's remove returns null.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.other.exceptions.ValidationException;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionTypeService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

/**
 * Holds no mutable state of its own; each public method reaches the services through the injected
 * processor, so calls are independent and can come in any order.
 */
public class ExecutionContextFacadeImpl implements ExecutionContextFacade {

    private final Logger logger = LogManager.getLogger(this.getClass());
    private final ConverterFacade converterFacade;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ValidateUtilsService validateUtilsService;
    private final ModuleDefinitionTypeService moduleDefinitionTypeService;
    private final Processor processor;

    public ExecutionContextFacadeImpl(ConverterFacade converterFacade, ModuleDefinitionService moduleDefinitionService, ValidateUtilsService validateUtilsService, ModuleDefinitionTypeService moduleDefinitionTypeService, Processor processor) {
        this.converterFacade = converterFacade;
        this.moduleDefinitionService = moduleDefinitionService;
        this.validateUtilsService = validateUtilsService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.processor = processor;
    }


    /**
     * Runs checkMainCreate and the New validation group, loads the configuration the DTO names,
     * enforces the type limits, and only then asks the service to create the context.
     */
    @Override
    public ExecutionContextDTO create(ExecutionContextDTO executionContextDTO) {
        ValidateUtilsServiceImpl.checkMainCreate(executionContextDTO, "executionContextDTO");
        validateUtilsService.checkObjectByValidator(executionContextDTO, New.class);

        // The configuration comes from the DTO's nested configuration id, so a create naming a
        // missing configuration fails here before any count limits are checked.
        IModuleConfigurationBean moduleConfiguration = processor.getModuleConfigurationService()
                .findOne(executionContextDTO.getConfiguration().getId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));

        // Runs before create so that a context which breaks the min/max limits of its type never
        // reaches the service.
        check(moduleConfiguration, executionContextDTO);

        // Referenced ids are resolved with findOne and flattened through Optional.stream, so
        // unknown ids drop out instead of failing. For example, three child ids with one unknown
        // one pass two beans to create. The limits in check were counted on the DTO lists, so that
        // example is checked as three. Enums are mapped by constant name, and trigger type and
        // logger type have no null guard here, so both must be present.
        IExecutionContextBean executionContext = processor.getExecutionContextService().create(moduleConfiguration, executionContextDTO.getName(), executionContextDTO.getType(),
                executionContextDTO.getExecutionContextList().stream()
                        .flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                executionContextDTO.getManagedConfigurationList().stream()
                        .flatMap(ec -> processor.getModuleConfigurationService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                executionContextDTO.getNextExecutionContextList().stream()
                        .flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                executionContextDTO.getMaxWorkInterval(),
                TriggerType.valueOf(executionContextDTO.getTriggerType().name()),
                executionContextDTO.getSystemTriggerInterval(), LoggerType.valueOf(executionContextDTO.getLoggerType().name()), executionContextDTO.getEnable());
        return converterFacade.convert(executionContext);
    }

    /**
     * Finds the module definition by the configuration's module name, then the first type entry
     * whose type equals the DTO's type. If no entry matches, it throws ValidationException, so a
     * context's type must be one its module defines.
     */
    private void check(IModuleConfigurationBean moduleConfiguration, ExecutionContextDTO executionContextDTO) {
        IModuleDefinitionBean moduleDefinition = moduleDefinitionService.findOne(moduleConfiguration.getModuleName())
                .orElseThrow(() -> new NotFindException("ModuleDefinition"));
        IModuleDefinitionTypeBean moduleDefinitionTypeBean = moduleDefinitionTypeService.find(moduleDefinition).stream().filter(t -> t.getType().equals(executionContextDTO.getType())).findFirst().orElseThrow(() -> new ValidationException("need type"));

        // The minimum is always enforced, but the maximum only when it is above -1, so -1 means
        // unbounded. With min 1 and max -1, an empty list fails and five entries pass. With min 0
        // and max 2, three entries fail.
        if (
                moduleDefinitionTypeBean.getMinCountManagedExecutionContexts() > executionContextDTO.getExecutionContextList().size() ||
                        (moduleDefinitionTypeBean.getMaxCountManagedExecutionContexts() > -1 && moduleDefinitionTypeBean.getMaxCountManagedExecutionContexts() < executionContextDTO.getExecutionContextList().size())) {
            throw new ValidationException("min/max count managed execution contexts restriction.");
        }
        // Uses the same min/max rule for managed configurations; the next-execution-context list
        // has no count limit in this check.
        if (
                moduleDefinitionTypeBean.getMinCountManagedConfigurations() > executionContextDTO.getManagedConfigurationList().size() ||
                        (moduleDefinitionTypeBean.getMaxCountManagedConfigurations() > -1 && moduleDefinitionTypeBean.getMaxCountManagedConfigurations() < executionContextDTO.getManagedConfigurationList().size())) {
            throw new ValidationException("min/max count managed configuration restriction.");
        }
    }


    /**
     * Requires the DTO to pass checkMainMin and the Exist validation group, so an id must be
     * present, unlike create.
     */
    @Override
    public ExecutionContextDTO update(ExecutionContextDTO executionContextDTO) {
        ValidateUtilsServiceImpl.checkMainMin(executionContextDTO, "executionContextDTO");
        validateUtilsService.checkObjectByValidator(executionContextDTO, Exist.class);
        // Edits go onto the object returned by getCopyForChange and reach the service only through
        // the update call at the end.
        IExecutionContextBean executionContext = processor.getExecutionContextService().findOne(executionContextDTO.getId())
                .orElseThrow(() -> new NotFindException("ExecutionContext"))
                .getCopyForChange();

        // The configuration is taken from the stored context, not from the DTO, so update cannot
        // re-parent a context; move does that.
        IModuleConfigurationBean moduleConfiguration = processor.getModuleConfigurationService().findOne(executionContext.getConfigurationId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        check(moduleConfiguration, executionContextDTO);


        // Name and type are overwritten without a null check, unlike the optional fields below.
        executionContext.setName(executionContextDTO.getName());
        executionContext.setType(executionContextDTO.getType());

        // Unlike create, the lists here are stored as raw ids and not resolved, so unknown ids are
        // passed on to the service unchecked.
        executionContext.setExecutionContextList(
                executionContextDTO.getExecutionContextList().stream()
                        .map(ExecutionContextDTO::getId)
                        .collect(Collectors.toList()));
        executionContext.setManagedConfigurationList(
                executionContextDTO.getManagedConfigurationList().stream()
                        .map(ModuleConfigurationDTO::getId)
                        .collect(Collectors.toList()));

        executionContext.setNextExecutionContextList(
                executionContextDTO.getNextExecutionContextList().stream()
                        .map(ExecutionContextDTO::getId)
                        .collect(Collectors.toList()));

        // Each optional field left null in the DTO keeps its current value on the context.
        if (executionContextDTO.getTriggerType() != null) {
            executionContext.setTriggerType(TriggerType.valueOf(executionContextDTO.getTriggerType().name()));
        }
        if (executionContextDTO.getSystemTriggerInterval() != null) {
            executionContext.setSystemTriggerInterval(executionContextDTO.getSystemTriggerInterval());
        }
        if (executionContextDTO.getMaxWorkInterval() != null) {
            executionContext.setMaxWorkInterval(executionContextDTO.getMaxWorkInterval());
        }
        if (executionContextDTO.getLoggerType() != null) {
            executionContext.setLoggerType(LoggerType.valueOf(executionContextDTO.getLoggerType().name()));
        }
        if (executionContextDTO.getEnable() != null) {
            executionContext.setEnable(executionContextDTO.getEnable());
        }

        // The local variable is replaced with the bean update returns, so the DTO that comes back
        // reflects what the service stored.
        executionContext = processor.getExecutionContextService().update(executionContext, true);

        return converterFacade.convert(executionContext);
    }

    /**
     * Does no argument validation; an unknown id throws NotFindException, and a null from remove
     * becomes a null result.
     */
    @Override
    public ExecutionContextDTO delete(ExecutionContextDTO executionContextDTO) {
        IExecutionContextBean executionContext = processor.getExecutionContextService().remove(processor.getExecutionContextService().findOne(executionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContextDTO")));
        if (executionContext == null) {
            return null;
        }

        return converterFacade.convert(executionContext);
    }


    /**
     * Lists every context of the given configuration, converted one by one; a configuration with
     * none gives an empty list.
     */
    @Override
    public List<ExecutionContextDTO> find(ModuleConfigurationDTO configurationDTO) {
        ValidateUtilsServiceImpl.checkObject(configurationDTO, "configurationDTO");
        return processor.getExecutionContextService()
                .find(processor.getModuleConfigurationService().findOne(configurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"))).stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    /**
     * Builds a map keyed by configuration id from the container's configurations, each value
     * holding that configuration's converted contexts. A configuration with no contexts maps to an
     * empty list, and Collectors.toMap throws IllegalStateException if two configurations share an
     * id.
     */
    @Override
    public Map<Long, List<ExecutionContextDTO>> find(ContainerDTO containerDTO) {
        ValidateUtilsServiceImpl.checkObject(containerDTO, "containerDTO");
        return processor.getModuleConfigurationService()
                .find(processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration"))).stream()
                .collect(Collectors.toMap(IIdGet::getId, c -> processor.getExecutionContextService().find(c).stream().map(converterFacade::convert).collect(Collectors.toList())));
    }

    /**
     * Rejects a missing id through checkObject, then converts the found bean or throws
     * NotFindException.
     */
    @Override
    public ExecutionContextDTO find(Long id) {
        ValidateUtilsServiceImpl.checkObject(id, "id");
        return processor.getExecutionContextService().findOne(id)
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
    }

    /**
     * Looks a context up by name within one configuration, so the same name can exist under
     * different configurations.
     */
    @Override
    public ExecutionContextDTO find(ModuleConfigurationDTO configurationDTO, String name) {
        ValidateUtilsServiceImpl.checkObject(configurationDTO, "configurationDTO");
        ValidateUtilsServiceImpl.checkString(name, "name");
        return processor.getExecutionContextService()
                .findOne(processor.getModuleConfigurationService().findOne(configurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), name)
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
    }

    /**
     * A null root container is passed to genPath as null; otherwise the container must exist or
     * NotFindException is thrown.
     */
    @Override
    public String getPathName(ExecutionContextDTO executionContextDTO, ContainerDTO rootContainer) {
        IExecutionContextBean executionContext = processor.getExecutionContextService().findOne(executionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext"));
        return processor.getExecutionContextService().genPath(executionContext, rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId()).orElseThrow(() -> new NotFindException("Container")) : null, false);
    }

    /**
     * Does the opposite of getPathName, resolving a path string relative to the optional root
     * container; the not-found message carries that path.
     */
    @Override
    public ExecutionContextDTO findByPath(ContainerDTO rootContainer, String name) {
        return converterFacade.convert(processor.getExecutionContextService().findByPath(name, rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId()).orElseThrow(() -> new NotFindException("Container")) : null).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", name))));
    }

    /**
     * Resolves both the source context and the target configuration before copying, so either
     * missing id fails before anything is copied.
     */
    @Override
    public ExecutionContextDTO copy(ExecutionContextDTO executionContextDTO, ModuleConfigurationDTO targetModuleConfigurationDTO) {
        ValidateUtilsServiceImpl.checkObject(executionContextDTO, "executionContextDTO");
        ValidateUtilsServiceImpl.checkObject(targetModuleConfigurationDTO, "targetModuleConfigurationDTO");
        return converterFacade.convert(
                processor.getExecutionContextService().copy(
                        processor.getExecutionContextService().findOne(executionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext")),
                        processor.getModuleConfigurationService().findOne(targetModuleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), false));
    }

    /**
     * Resolves both ends first, then lets the service move the context under the target
     * configuration and converts the result.
     */
    @Override
    public ExecutionContextDTO move(ExecutionContextDTO executionContextDTO, ModuleConfigurationDTO targetModuleConfigurationDTO) {
        ValidateUtilsServiceImpl.checkObject(executionContextDTO, "executionContextDTO");
        ValidateUtilsServiceImpl.checkObject(targetModuleConfigurationDTO, "targetModuleConfigurationDTO");
        return converterFacade.convert(
                processor.getExecutionContextService().move(
                        processor.getExecutionContextService().findOne(executionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext")),
                        processor.getModuleConfigurationService().findOne(targetModuleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"))));
    }

    /**
     * Converts each context the service reports as a caller of the resolved context.
     */
    @Override
    public List<ExecutionContextDTO> getCallers(ExecutionContextDTO executionContextDTO) {
        return processor.getExecutionContextService().getCallers(processor.getExecutionContextService().findOne(executionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext")))
                .stream().map(converterFacade::convert).collect(Collectors.toList());
    }

}
