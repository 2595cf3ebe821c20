/*
 * Converts the processor's internal beans (threads, commands, processes, containers, module
 * configurations and definitions, execution contexts, context sources and filters, applications,
 * shapes) into remote API DTOs. Each bean usually has two converters: a public convert that
 * resolves referenced ids into nested DTOs through the injected services and the processor's
 * services, and a private convertMini that keeps only identifying fields. Full DTOs embed their
 * references through the mini forms, so nesting stays shallow. The exceptions are the ancestor
 * chains of containers, commands and context sources, which recurse. All lookups go through
 * Optional-returning findOne calls, so a missing referenced entity becomes null or is dropped from
 * a list instead of raising an error.
 */
package ru.garmebex.core.facade;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterNumberBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterObjectPathsBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterPositionBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringContainBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringEqualsBean;
import ru.garmebex.core.dto.bean.graphics.ApplicationShapeBean;
import ru.garmebex.core.dto.bean.graphics.CircleShapeBean;
import ru.garmebex.core.dto.bean.graphics.ContainerShapeBean;
import ru.garmebex.core.dto.bean.graphics.FileShapeBean;
import ru.garmebex.core.dto.bean.graphics.LineShapeBean;
import ru.garmebex.core.dto.bean.graphics.ModuleConfigurationShapeBean;
import ru.garmebex.core.dto.bean.graphics.RectangleShapeBean;
import ru.garmebex.core.dto.bean.graphics.RhombusShapeBean;
import ru.garmebex.core.dto.bean.graphics.ShapeBean;
import ru.garmebex.core.dto.bean.graphics.TextShapeBean;
import ru.garmebex.core.dto.bean.module.example.ModuleDefinitionExampleBean;
import ru.garmebex.core.dto.bean.module.type.ModuleDefinitionTypeBean;
import ru.garmebex.core.dto.bean.module.type.ModuleDefinitionTypeElementBean;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.service.app.ApplicationChangeElementsService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.app.ApplicationSettingsService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionSettingService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationChangeElementDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.app.ApplicationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.LoggerType;
import ru.garmebex.remote.api.dto.enumeration.ModuleValueType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.enumeration.ProcessState;
import ru.garmebex.remote.api.dto.enumeration.ProviderType;
import ru.garmebex.remote.api.dto.enumeration.TriggerType;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionThreadDTO;
import ru.garmebex.remote.api.dto.execution.ProcessActionDTO;
import ru.garmebex.remote.api.dto.execution.ProcessActionMessageDTO;
import ru.garmebex.remote.api.dto.execution.ProcessDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterNumberDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterObjectPathsDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterPositionDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterStringContainDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterStringEqualsDTO;
import ru.garmebex.remote.api.dto.graphics.ApplicationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.CircleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ContainerShapeDTO;
import ru.garmebex.remote.api.dto.graphics.FileShapeDTO;
import ru.garmebex.remote.api.dto.graphics.LineShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ModuleConfigurationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.RectangleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.RhombusShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;
import ru.garmebex.remote.api.dto.graphics.TextShapeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeElementDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;
import ru.garmebex.remote.api.enumeration.ModuleType;

/**
 * Holds no mutable state beyond its injected collaborators, so each call depends only on its
 * argument and on what the services return at that moment.
 */
public class ConverterFacadeImpl implements ConverterFacade {
    private final ApplicationService applicationService;
    /**
     * Resolves module definitions by module name, both for configuration DTOs and for module
     * definition type conversion.
     */
    private final ModuleDefinitionService moduleDefinitionService;
    /**
     * Supplies the definition-level setting that provides valid values and a sub type for
     * configuration settings and examples.
     */
    private final ModuleDefinitionSettingService moduleDefinitionSettingService;
    /**
     * Gives the change elements of an application, converted into the application DTO's change
     * list.
     */
    private final ApplicationChangeElementsService applicationChangeElementsService;
    /**
     * Fallback icon bytes put into an application DTO whenever the application bean has no icon of
     * its own.
     */
    private final byte[] iconDefault;
    /**
     * Gives the settings of an application, converted into the application DTO's settings list.
     */
    private final ApplicationSettingsService applicationSettingsService;
    /**
     * Entry point to the processor's services for containers, configurations, execution contexts,
     * commands, context sources, filters, settings and variables; almost every reference lookup in
     * this class goes through it.
     */
    private final Processor processor;

    /**
     * Only stores the collaborators; no lookups happen until a convert method is called.
     */
    public ConverterFacadeImpl(
            ApplicationService applicationService,
            ModuleDefinitionService moduleDefinitionService,
            ModuleDefinitionSettingService moduleDefinitionSettingService,
            ApplicationChangeElementsService applicationChangeElementsService,
            byte[] iconDefault,
            ApplicationSettingsService applicationSettingsService,
            Processor processor) throws IOException {
        this.applicationService = applicationService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
        this.applicationChangeElementsService = applicationChangeElementsService;
        this.iconDefault = iconDefault;
        this.applicationSettingsService = applicationSettingsService;
        this.processor = processor;
    }

    @Override
    public ExecutionThreadDTO convert(IExecutionThreadBean executionThread, Long timeWork) {
        // A null thread yields a null DTO, so callers can pass lookup results straight through.
        if (executionThread == null) return null;
        // Commands are turned into mini command DTOs in list order by index; a null or empty
        // command list gives null rather than an empty list. The timeWork argument is not read
        // from the bean and is passed through unchanged into the DTO.
        return new ExecutionThreadDTO(
                executionThread.getId(),
                CollectionUtils.isNotEmpty(executionThread.getCommands()) ? Stream.iterate(0, n -> n + 1).limit(executionThread.getCommands().size()).map(i -> executionThread.getCommands().get(i)).map(this::convertMini).collect(Collectors.toList()) : null,
                executionThread.getMaxWorkInterval(),
                timeWork,
                executionThread.getParentId(),
                executionThread.getApplicationId(),
                executionThread.getApplicationInstanceId(),
                executionThread.getCreated(),
                executionThread.getStop()
        );
    }

    @Override
    public CommandDTO convert(ICommandBean command) {
        // Null in, null out.
        if (command == null) return null;

        // The parent stays null unless a parent configuration id is present; a command that has
        // only a parent execution context id gets no parent.
        ICommandBean parent = null;
        if (command.getParentCfgId() != null) {
            // When a parent execution context id is set, the parent command is searched inside
            // that context; otherwise it is searched inside the parent configuration.
            if (command.getParentEcId() != null) {
                // The search passes parentPosition - 1 and parentPosition as bounds, for example 4
                // and 5 for parent position 5, and keeps the first command returned; an unknown
                // context or an empty result leaves the parent null.
                parent = processor.getExecutionContextService().findOne(command.getParentEcId()).flatMap(ec -> processor.getCommandService().find(ec, command.getParentPosition() -1, command.getParentPosition(), null).stream().findFirst()).orElse(null);
            } else {
                // Same search as the execution context branch, scoped to the parent module
                // configuration. A null parent position here would throw on unboxing when the
                // bounds are computed.
                parent = processor.getModuleConfigurationService().findOne(command.getParentCfgId()).flatMap(cfg -> processor.getCommandService().find(cfg, command.getParentPosition() -1, command.getParentPosition(), null).stream().findFirst()).orElse(null);
            }
        }
        // The parent goes through convert again, so the whole ancestor chain is resolved
        // recursively, each ancestor with its own mini process actions. Process actions carry no
        // message data in this form.
        return new CommandDTO(
                convertMini(command.getConfiguration()),
                command.getPosition(),
                command.getType(),
                convertMini(command.getExecutionContext()),
                convertProcessActionDTOsMini(command.getProcessActions()),
                command.getReject(),
                command.getRejectText(),
                convert(parent),
                command.getThreadId(),
                command.getCreated()
        );
    }

    /**
     * Differs from convert only in the process actions, which are converted fully with their
     * message lists; the parent chain is still built by the lighter convert.
     */
    @Override
    public CommandDTO convertFull(ICommandBean command) {
        if (command == null) return null;

        // Parent lookup is the same as in convert: it needs a parent configuration id and picks
        // the execution context or the configuration as scope depending on the parent execution
        // context id.
        ICommandBean parent = null;
        if (command.getParentCfgId() != null) {
            if (command.getParentEcId() != null) {
                parent = processor.getExecutionContextService().findOne(command.getParentEcId()).flatMap(ec -> processor.getCommandService().find(ec, command.getParentPosition() -1, command.getParentPosition(), null).stream().findFirst()).orElse(null);
            } else {
                parent = processor.getModuleConfigurationService().findOne(command.getParentCfgId()).flatMap(cfg -> processor.getCommandService().find(cfg, command.getParentPosition() -1, command.getParentPosition(), null).stream().findFirst()).orElse(null);
            }
        }
        return new CommandDTO(
                convertMini(command.getConfiguration()),
                command.getPosition(),
                command.getType(),
                convertMini(command.getExecutionContext()),
                convertProcessActionDTOs(command.getProcessActions()),
                command.getReject(),
                command.getRejectText(),
                convert(parent),
                command.getThreadId(),
                command.getCreated()
        );
    }

    /**
     * Keeps only configuration, position, type, execution context and thread id; no process
     * actions and no parent lookup, which keeps command DTOs nested in other DTOs small.
     */
    private CommandDTO convertMini(ICommandBean command) {
        return command != null ? new CommandDTO(
                convertMini(command.getConfiguration()),
                command.getPosition(),
                command.getType(),
                convertMini(command.getExecutionContext()),
                command.getThreadId()
        ) : null;
    }

    // conversion is retried up to 10 times on failure, then an empty list is returned
    private List<ProcessActionDTO> convertProcessActionDTOs(List<IProcessActionBean> list) {
        for (int i=0; i<10; i++) {
            try {
                // The empty check sits inside the try, so a null or empty list returns an empty
                // list at once without looping.
                if (CollectionUtils.isEmpty(list)) return new ArrayList<>();
                // Each action goes through the full convert, which includes its message list. If
                // any element fails, the whole list is rebuilt from the start on the next attempt.
                return list.stream().map(this::convert).collect(Collectors.toList());
            } catch (Exception ignored) {
            }
        }
        // Reached only after every attempt has thrown; the caller cannot tell this apart from an
        // empty action list.
        return new ArrayList<>();
    }

    // conversion is retried up to 10 times on failure, then an empty list is returned
    private List<ProcessActionDTO> convertProcessActionDTOsMini(List<IProcessActionBean> list) {
        for (int i=0; i<10; i++) {
            try {
                // Null or empty input returns an empty list immediately, without any retry.
                if (CollectionUtils.isEmpty(list)) return new ArrayList<>();
                // Uses the mini action form, whose data list is null, so each attempt costs only a
                // command conversion per action.
                return list.stream().map(this::convertMini).collect(Collectors.toList());
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<>();
    }

    @Override
    public ProcessDTO convert(IProcessBean process) {
        // Null in, null out.
        if (process == null) return null;
        // The state enum is mapped by constant name, so ProcessState must declare every name the
        // bean's state can take, or valueOf throws. A configuration id that no longer resolves
        // still yields a DTO that holds only that id, so the process keeps a reference.
        return new ProcessDTO(
                process.getId(),
                process.getUuid(),
                ProcessState.valueOf(process.getState().name()),
                processor.getModuleConfigurationService().findOne(process.getConfigurationId()).map(this::convert).orElseGet(() -> new ModuleConfigurationDTO(process.getConfigurationId())),
                process.getWorkTime(),
                process.getCreated(),
                process.getStop()
        );
    }

    @Override
    public ContainerDTO convert(IContainerBean container) {
        // Null in, null out.
        if (container == null) return null;
        // The parent is converted with this same method, so the full ancestor chain is built
        // recursively up to a container with no parent id; a parent id that does not resolve ends
        // the chain with null.
        return new ContainerDTO(
                container.getId(),
                container.getParentId() != null ? processor.getContainerService().findOne(container.getParentId()).map(this::convert).orElse(null) : null,
                container.getName(),
                container.getEnable(),
                container.getCreated()
        );
    }

    /**
     * Same fields as convert, but with the parent always null, so no container lookups are made.
     */
    private ContainerDTO convertMini(IContainerBean container) {
        if (container == null) return null;
        return new ContainerDTO(
                container.getId(),
                null,
                container.getName(),
                container.getEnable(),
                container.getCreated()
        );
    }

    @Override
    public ModuleConfigurationDTO convert(IModuleConfigurationBean configuration) {
        // Container, application and module definition are all mini forms. An unresolved module
        // name still yields a definition DTO carrying just that name, while an unresolved
        // container or application becomes null. The logger type is mapped to the API enum by
        // constant name.
        return new ModuleConfigurationDTO(
                configuration.getId(),
                processor.getContainerService().findOne(configuration.getContainerId()).map(this::convertMini).orElse(null),
                configuration.getApplicationId() != null ? applicationService.findOne(configuration.getApplicationId()).map(this::convertMini).orElse(null) : null,
                moduleDefinitionService.findOne(configuration.getModuleName()).map(this::convertMini).orElse(new ModuleDefinitionDTO(configuration.getModuleName())),
                configuration.getName(),
                configuration.getDescription(),
                configuration.getDataSavePeriod(),
                configuration.getBufferSize(),
                configuration.getThreadBufferSize(),
                configuration.getGenerateSystemData(),
                LoggerType.valueOf(configuration.getLoggerType().name()),
                configuration.getLogErrors(),
                configuration.getEnable(),
                configuration.getVersion(),
                configuration.getCreated(),
                configuration.getRemove()
        );
    }

    /**
     * Carries only id and name; null in, null out.
     */
    private ModuleConfigurationDTO convertMini(IModuleConfigurationBean configuration) {
        return configuration != null ? new ModuleConfigurationDTO(configuration.getId(), configuration.getName()) : null;
    }

    @Override
    public ExecutionContextDTO convert(IExecutionContextBean executionContext) {
        // Null in, null out.
        if (executionContext == null) return null;
        // The owning configuration is resolved to its mini form and is null if not found.
        return new ExecutionContextDTO(
                executionContext.getId(),
                processor.getModuleConfigurationService().findOne(executionContext.getConfigurationId()).map(this::convertMini).orElse(null),
                executionContext.getName(),
                executionContext.getType(),
                CollectionUtils.isNotEmpty(executionContext.getExecutionContextList()) ? executionContext.getExecutionContextList().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()) : null,
                CollectionUtils.isNotEmpty(executionContext.getManagedConfigurationList()) ? executionContext.getManagedConfigurationList().stream().flatMap(id -> processor.getModuleConfigurationService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()) : null,
                CollectionUtils.isNotEmpty(executionContext.getNextExecutionContextList()) ? executionContext.getNextExecutionContextList().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()) : null,
                executionContext.getMaxWorkInterval(),
                TriggerType.valueOf(executionContext.getTriggerType().name()),
                executionContext.getSystemTriggerInterval(),
                LoggerType.valueOf(executionContext.getLoggerType().name()),
                executionContext.getEnable(),
                executionContext.getCreated(),
                executionContext.getRemove()
        );
    }

    /**
     * Resolves the owning configuration like convert does, but leaves out the id lists, intervals,
     * trigger and logger settings.
     */
    private ExecutionContextDTO convertMini(IExecutionContextBean executionContext) {
        return executionContext != null ? new ExecutionContextDTO(
                executionContext.getId(),
                processor.getModuleConfigurationService().findOne(executionContext.getConfigurationId()).map(this::convertMini).orElse(null),
                executionContext.getName(),
                executionContext.getType()
        ) : null;
    }

    @Override
    public ContextSourceDTO convert(IContextSourceBean contextSource, ContextSourceDTO parent) {
        // Null in, null out.
        if (contextSource == null) return null;
        // When a parent DTO is passed in, it is used directly, so children built below share the
        // same parent instance instead of looking it up again; with no parent given, the parent id
        // is resolved to a mini DTO. The source configuration is resolved only for
        // MODULE_CONFIGURATION sources and the source execution context only for EXECUTION_CONTEXT
        // sources, each also needing a source id; other source types leave both null.
        ContextSourceDTO contextSourceDTO = new ContextSourceDTO(
                contextSource.getType(),
                contextSource.getValue(),
                contextSource.getId(),
                processor.getExecutionContextService().findOne(contextSource.getExecutionContextId()).map(this::convertMini).orElse(null),
                contextSource.getMainOrder(),
                contextSource.getSourceType(),
                parent != null ? parent : (contextSource.getParentId() != null ? processor.getContextSourceService().findOne(contextSource.getParentId()).map(this::convertMini).orElse(null) : null),
                SourceType.MODULE_CONFIGURATION.equals(contextSource.getSourceType()) && contextSource.getSourceId() != null ? processor.getModuleConfigurationService().findOne(contextSource.getSourceId()).map(this::convertMini).orElse(null) : null,
                SourceType.EXECUTION_CONTEXT.equals(contextSource.getSourceType()) && contextSource.getSourceId() != null ? processor.getExecutionContextService().findOne(contextSource.getSourceId()).map(this::convertMini).orElse(null) : null,
                contextSource.getEventDriven(),
                contextSource.getLastCommandPosition(),
                contextSource.getGetType(),
                contextSource.getCountLast(),
                contextSource.getAdditionalParam(),
                contextSource.getCreated(),
                null,
                null
        );
        // Children are converted recursively with this DTO as their parent, so the whole subtree
        // below this source is built in one call. The DTO must exist before this step, because
        // each child receives it by reference.
        contextSourceDTO.getChilds().addAll(processor.getContextSourceService().find(contextSource).stream().map(cs -> convert(cs, contextSourceDTO)).collect(Collectors.toList()));
        // Filters are converted with this DTO as their context source, so they point back to the
        // same object rather than to a fresh lookup.
        contextSourceDTO.getFilters().addAll(processor.getSourceFilterService().find(contextSource).stream().map(f -> convert(f, contextSourceDTO)).collect(Collectors.toList()));
        return contextSourceDTO;
    }

    @Override
    public ContextSourceDTO convertMini(IContextSourceBean contextSource) {
        // Null in, null out.
        if (contextSource == null) return null;
        // No children or filters are attached here.
        return new ContextSourceDTO(
                contextSource.getType(),
                contextSource.getValue(),
                contextSource.getId(),
                processor.getExecutionContextService().findOne(contextSource.getExecutionContextId()).map(this::convertMini).orElse(null),
                contextSource.getMainOrder(),
                contextSource.getSourceType(),
                contextSource.getParentId() != null ? processor.getContextSourceService().findOne(contextSource.getParentId()).map(o -> convert(o, null)).orElse(null) : null,
                SourceType.MODULE_CONFIGURATION.equals(contextSource.getSourceType()) && contextSource.getSourceId() != null ? processor.getModuleConfigurationService().findOne(contextSource.getSourceId()).map(this::convertMini).orElse(null) : null,
                SourceType.EXECUTION_CONTEXT.equals(contextSource.getSourceType()) && contextSource.getSourceId() != null ? processor.getExecutionContextService().findOne(contextSource.getSourceId()).map(this::convertMini).orElse(null) : null,
                contextSource.getEventDriven(),
                contextSource.getLastCommandPosition(),
                contextSource.getGetType(),
                contextSource.getCountLast(),
                contextSource.getAdditionalParam(),
                contextSource.getCreated(),
                null,
                null
        );
    }

    @Override
    public SourceFilterDTO convert(ISourceFilterBean sourceFilter) {
        // Null in, null out.
        if (sourceFilter == null) return null;
        // The owning context source is looked up and reduced to its mini form, and then the
        // two-argument converter builds the filter; if the source is missing, the filter DTO gets
        // a null context source.
        return convert(sourceFilter, processor.getContextSourceService().findOne(sourceFilter.getContextSourceId()).map(this::convertMini).orElse(null));
    }

    /**
     * The caller supplies the context source DTO, which lets convert(IContextSourceBean,
     * ContextSourceDTO) link filters to the DTO it is building.
     */
    public SourceFilterDTO convert(ISourceFilterBean sourceFilter, ContextSourceDTO contextSource) {
        // Null in, null out.
        if (sourceFilter == null) return null;
        // The type decides which concrete bean class the filter is cast to; if type and class
        // disagree, the cast throws ClassCastException. A null type makes the enum switch throw
        // NullPointerException.
        switch (sourceFilter.getType()) {
            // Position filters carry the target object, ranges, period, number of periods and
            // start offset.
            case POSITION: {
                SourceFilterPositionBean sourceFilterBean = (SourceFilterPositionBean) sourceFilter;
                return new SourceFilterPositionDTO(
                        sourceFilter.getId(),
                        contextSource,
                        sourceFilter.getMainOrder(),
                        sourceFilterBean.getForObject(),
                        sourceFilterBean.getRanges(),
                        sourceFilterBean.getPeriod(),
                        sourceFilterBean.getCountPeriods(),
                        sourceFilterBean.getStartOffset()
                );
            }
            // Number filters carry a field name and min and max bounds.
            case NUMBER: {
                SourceFilterNumberBean sourceFilterBean = (SourceFilterNumberBean) sourceFilter;
                return new SourceFilterNumberDTO(
                        sourceFilter.getId(),
                        contextSource,
                        sourceFilter.getMainOrder(),
                        sourceFilterBean.getFieldName(),
                        sourceFilterBean.getMin(),
                        sourceFilterBean.getMax()
                );
            }
            // String-equals filters carry a field name, the value, and a flag for whether equality
            // is required.
            case STRING_EQUAL: {
                SourceFilterStringEqualsBean sourceFilterBean = (SourceFilterStringEqualsBean) sourceFilter;
                return new SourceFilterStringEqualsDTO(
                        sourceFilter.getId(),
                        contextSource,
                        sourceFilter.getMainOrder(),
                        sourceFilterBean.getFieldName(),
                        sourceFilterBean.getNeedEquals(),
                        sourceFilterBean.getValue()
                );
            }
            // String-contain filters carry a field name, the value, and a flag for whether
            // containment is required.
            case STRING_CONTAIN: {
                SourceFilterStringContainBean sourceFilterBean = (SourceFilterStringContainBean) sourceFilter;
                return new SourceFilterStringContainDTO(
                        sourceFilter.getId(),
                        contextSource,
                        sourceFilter.getMainOrder(),
                        sourceFilterBean.getFieldName(),
                        sourceFilterBean.getNeedContain(),
                        sourceFilterBean.getValue()
                );
            }
            // Object path filters carry only their path list.
            case OBJECT_PATHS: {
                SourceFilterObjectPathsBean sourceFilterBean = (SourceFilterObjectPathsBean) sourceFilter;
                return new SourceFilterObjectPathsDTO(
                        sourceFilter.getId(),
                        contextSource,
                        sourceFilter.getMainOrder(),
                        sourceFilterBean.getPaths()
                );
            }
        }
        // Reached for any type without a case above, so a new filter type must get its own case
        // here.
        throw new IllegalArgumentException();
    }

    @Override
    public ProcessActionDTO convert(IProcessActionBean processAction) {
        // Null in, null out.
        if (processAction == null) return null;
        // Each data entry is cast to IProcessActionMessageBean before conversion, so any other
        // element type throws ClassCastException. An empty or null data list yields an empty list,
        // not null. The command is converted in mini form.
        return new ProcessActionDTO(
                convertMini(processAction.getCommand()),
                processAction.getPosition(),
                processAction.getActionType(),
                CollectionUtils.isNotEmpty(processAction.getDataList()) ? processAction.getDataList().stream().map(o -> (IProcessActionMessageBean) o).map(this::convert).collect(Collectors.toList()) : new ArrayList<>(),
                processAction.getCreated()
        );
    }

    /**
     * Same as convert but with a null data list, so no message conversion takes place.
     */
    private ProcessActionDTO convertMini(IProcessActionBean processAction) {
        if (processAction == null) return null;
        return new ProcessActionDTO(
                convertMini(processAction.getCommand()),
                processAction.getPosition(),
                processAction.getActionType(),
                null,
                processAction.getCreated()
        );
    }

    /**
     * A direct field copy with no lookups; null in, null out.
     */
    @Override
    public ProcessActionMessageDTO convert(IProcessActionMessageBean processActionMessage) {
        if (processActionMessage == null) return null;
        return new ProcessActionMessageDTO(
                processActionMessage.getType(),
                processActionMessage.getValue(),
                processActionMessage.getPosition(),
                processActionMessage.getMessageType(),
                processActionMessage.getCreated()
        );
    }

    @Override
    public ModuleConfigurationSettingDTO convert(IModuleConfigurationSettingBean moduleConfigurationSetting) {
        // Null in, null out.
        if (moduleConfigurationSetting == null) return null;
        // The definition-level setting supplies the valid values and the value sub type that the
        // configuration-level bean does not hold.
        IModuleDefinitionSettingBean moduleDefinitionSettingBean = moduleDefinitionSettingService.findOne(moduleConfigurationSetting.getDefaultSettingId()).orElse(null);
        // When the definition setting is missing, valid values become an empty immutable list and
        // the sub type falls back to DEFAULT. Otherwise the sub type is mapped by constant name
        // into ModuleValueType.
        return new ModuleConfigurationSettingDTO(
                moduleConfigurationSetting.getId(),
                processor.getModuleConfigurationService().findOne(moduleConfigurationSetting.getCfgId()).map(this::convertMini).orElse(null),
                moduleConfigurationSetting.getDefaultSettingId(),
                moduleConfigurationSetting.getName(),
                moduleConfigurationSetting.getType(),
                moduleConfigurationSetting.getValue(),
                moduleConfigurationSetting.getCreated(),
                moduleDefinitionSettingBean != null ? moduleDefinitionSettingBean.getValidValues() : List.of(),
                moduleDefinitionSettingBean != null ? ModuleValueType.valueOf(moduleDefinitionSettingBean.getSubType().name()) : ModuleValueType.DEFAULT
        );
    }

    /**
     * Null in, null out.
     */
    private ModuleConfigurationSettingDTO convertMini(IModuleConfigurationSettingBean moduleConfigurationSetting) {
        if (moduleConfigurationSetting == null) return null;
        // The owning configuration must exist; without it, this returns null rather than a setting
        // with a null configuration.
        Optional<IModuleConfigurationBean> cfg = processor.getModuleConfigurationService().findOne(moduleConfigurationSetting.getCfgId());
        if (cfg.isEmpty()) return null;
        // Value, valid values and sub type are left null, so the mini form carries identity and
        // type only.
        return new ModuleConfigurationSettingDTO(
                moduleConfigurationSetting.getId(),
                convertMini(cfg.get()),
                moduleConfigurationSetting.getDefaultSettingId(),
                moduleConfigurationSetting.getName(),
                moduleConfigurationSetting.getType(),
                null,
                moduleConfigurationSetting.getCreated(),
                null,
                null
        );
    }

    @Override
    public ModuleConfigurationSettingDTO convert(IModuleDefinitionSettingBean moduleDefinitionSetting) {
        // Null in, null out.
        if (moduleDefinitionSetting == null) return null;
        IModuleDefinitionBean moduleDefinitionBean = moduleDefinitionService.findOne(moduleDefinitionSetting.getModuleDefinitionName()).orElse(null);
        // Builds a configuration-setting DTO from a definition setting: id and configuration are
        // null, and the definition setting id goes into the default-setting slot. This is the form
        // used to fill module definition examples with their settings.
        return new ModuleConfigurationSettingDTO(
                null,
                null,
                moduleDefinitionSetting.getId(),
                moduleDefinitionSetting.getName(),
                moduleDefinitionSetting.getType(),
                moduleDefinitionSetting.getValue(),
                moduleDefinitionSetting.getCreated(),
                moduleDefinitionSetting.getValidValues(),
                ModuleValueType.valueOf(moduleDefinitionSetting.getSubType().name())
        );
    }

    @Override
    public ModuleConfigurationVariableDTO convert(IModuleConfigurationVariableBean moduleConfigurationVariable) {
        // Null in, null out.
        if (moduleConfigurationVariable == null) return null;
        // The owning configuration is resolved to its mini form and is null if not found.
        return new ModuleConfigurationVariableDTO(
                moduleConfigurationVariable.getId(),
                processor.getModuleConfigurationService().findOne(moduleConfigurationVariable.getCfgId()).map(this::convertMini).orElse(null),
                moduleConfigurationVariable.getName(),
                moduleConfigurationVariable.getType(),
                moduleConfigurationVariable.getValue(),
                moduleConfigurationVariable.getCreated()
        );
    }

    /**
     * Returns null when the owning configuration cannot be found, like the setting mini form.
     */
    private ModuleConfigurationVariableDTO convertMini(IModuleConfigurationVariableBean moduleConfigurationVariable) {
        if (moduleConfigurationVariable == null) return null;
        Optional<IModuleConfigurationBean> cfg = processor.getModuleConfigurationService().findOne(moduleConfigurationVariable.getCfgId());
        if (cfg.isEmpty()) return null;
        // The value is left null; only identity, name, type and creation time are kept.
        return new ModuleConfigurationVariableDTO(
                moduleConfigurationVariable.getId(),
                convertMini(cfg.get()),
                moduleConfigurationVariable.getName(),
                moduleConfigurationVariable.getType(),
                null,
                moduleConfigurationVariable.getCreated()
        );
    }

    @Override
    public ModuleDefinitionDTO convert(IModuleDefinitionBean moduleDefinition) {
        // The provider goes through ProviderType.parse2, while OS and architecture are mapped by
        // constant name. The module type is always MODULE, whatever the bean holds.
        return new ModuleDefinitionDTO(
                moduleDefinition.getName(),
                ProviderType.parse2(moduleDefinition.getProvider()),
                moduleDefinition.getVer(),
                moduleDefinition.getApiVer(),
                OsType.valueOf(moduleDefinition.getOs().name()),
                ArchType.valueOf(moduleDefinition.getArch().name()),
                moduleDefinition.getAuthor(),
                moduleDefinition.getContacts(),
                moduleDefinition.getHomePage(),
                moduleDefinition.getCategories(),
                moduleDefinition.getDate(),
                ModuleType.MODULE,
                moduleDefinition.getMinCountSources(),
                moduleDefinition.getMaxCountSources(),
                moduleDefinition.getMinManagedExecutionContexts(),
                moduleDefinition.getMaxManagedExecutionContexts(),
                moduleDefinition.getMinManagedConfigurations(),
                moduleDefinition.getMaxManagedConfigurations(),
                moduleDefinition.getUseStorage(),
                moduleDefinition.getThreadSafe(),
                moduleDefinition.getPrivateUsage(),
                moduleDefinition.getUseVariables(),
                moduleDefinition.getUseManagement(),
                moduleDefinition.getIcon(),
                moduleDefinition.getVersion(),
                moduleDefinition.getCreated()
        );
    }

    /**
     * Identical to convert except that the icon is null, which keeps image bytes out of DTOs that
     * only reference a module definition; null in, null out.
     */
    private ModuleDefinitionDTO convertMini(IModuleDefinitionBean moduleDefinition) {
        if (moduleDefinition == null) return null;
        return new ModuleDefinitionDTO(
                moduleDefinition.getName(),
                ProviderType.parse2(moduleDefinition.getProvider()),
                moduleDefinition.getVer(),
                moduleDefinition.getApiVer(),
                OsType.valueOf(moduleDefinition.getOs().name()),
                ArchType.valueOf(moduleDefinition.getArch().name()),
                moduleDefinition.getAuthor(),
                moduleDefinition.getContacts(),
                moduleDefinition.getHomePage(),
                moduleDefinition.getCategories(),
                moduleDefinition.getDate(),
                ModuleType.MODULE,
                moduleDefinition.getMinCountSources(),
                moduleDefinition.getMaxCountSources(),
                moduleDefinition.getMinManagedExecutionContexts(),
                moduleDefinition.getMaxManagedExecutionContexts(),
                moduleDefinition.getMinManagedConfigurations(),
                moduleDefinition.getMaxManagedConfigurations(),
                moduleDefinition.getUseStorage(),
                moduleDefinition.getThreadSafe(),
                moduleDefinition.getPrivateUsage(),
                moduleDefinition.getUseVariables(),
                moduleDefinition.getUseManagement(),
                null,
                moduleDefinition.getVersion(),
                moduleDefinition.getCreated()
        );
    }

    @Override
    public ModuleDefinitionExampleDTO convert(ModuleDefinitionExampleBean moduleDefinitionExample) {
        // Builds an example DTO with no ids on its nested items. Settings are resolved through
        // their definition settings, while variables, source actions and output messages are built
        // inline.
        return new ModuleDefinitionExampleDTO(
                moduleDefinitionExample.getId(),
                moduleDefinitionExample.getType(),
                moduleDefinitionExample.getSettings().stream().map(s -> {
                    // Each example setting points to a definition setting, which is converted into
                    // a configuration-setting DTO; a dangling reference yields null here.
                    ModuleConfigurationSettingDTO settingDTO = moduleDefinitionSettingService.findOne(s.getModuleDefinitionSettingId()).map(this::convert).orElse(null);
                    if (settingDTO != null) {
                        // The example's own value replaces the definition's default value on the
                        // converted DTO.
                        settingDTO.setValue(s.getValue());
                    }
                    // Null results are removed by the filter that follows, so examples with
                    // dangling setting references simply list fewer settings.
                    return settingDTO;
                }).filter(Objects::nonNull).collect(Collectors.toList()),
                moduleDefinitionExample.getVariables().stream().map(v -> new ModuleConfigurationVariableDTO(
                        null,
                        null,
                        v.getName(),
                        v.getType(),
                        v.getValue(),
                        v.getCreated()
                )).collect(Collectors.toList()),
                moduleDefinitionExample.getSources().stream().map(s -> s.getActions().stream()
                        .map(a -> new ProcessActionDTO(
                                null,
                                null,
                                ActionType.EXECUTE,
                                a.getMessages().stream().map(m -> new ProcessActionMessageDTO(
                                        m.getType(),
                                        m.getValue(),
                                        null,
                                        m.getMessageType(),
                                        m.getCreated()
                                )).collect(Collectors.toList()),
                                a.getCreated()
                        )).collect(Collectors.toList())).collect(Collectors.toList()),
                moduleDefinitionExample.getOutput().stream().map(m -> new ProcessActionMessageDTO(
                        m.getType(),
                        m.getValue(),
                        null,
                        m.getMessageType(),
                        m.getCreated()
                )).collect(Collectors.toList()),
                moduleDefinitionExample.getCountManagedExecutionContexts(),
                moduleDefinitionExample.getCountManagedConfigurations()
        );
    }

    @Override
    public ApplicationDTO convert(ApplicationBean application) {
        // Null in, null out.
        if (application == null) return null;
        // Container and parent are mini forms, and the parent is looked up only when a parent id
        // is set. Each of the five execution-context id lists is resolved one by one, and ids that
        // no longer exist are dropped silently. Change elements and settings come from their
        // services for this application. A missing icon is replaced by the default icon bytes
        // given to the constructor.
        return new ApplicationDTO(
                application.getId(),
                processor.getContainerService().findOne(application.getContainerId()).map(this::convertMini).orElse(null),
                application.getParentId() != null ? applicationService.findOne(application.getParentId()).map(this::convertMini).orElse(null) : null,
                application.getName(),
                application.getVer(),
                OsType.valueOf(application.getOs().name()),
                ArchType.valueOf(application.getArch().name()),
                application.getAuthor(),
                application.getContacts(),
                application.getHomePage(),
                application.getCategories(),
                application.getDate(),
                application.getExecutionContextsForPostInstall().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()),
                application.getExecutionContextsForStart().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()),
                application.getExecutionContextsForPreStop().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()),
                application.getExecutionContextsForPreRemove().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()),
                application.getExecutionContextsSystem().stream().flatMap(id -> processor.getExecutionContextService().findOne(id).stream()).map(this::convertMini).collect(Collectors.toList()),
                applicationChangeElementsService.find(application).stream().map(this::convert).collect(Collectors.toList()),
                applicationSettingsService.find(application).stream().map(this::convert).collect(Collectors.toList()),
                application.getThreadSafe(),
                application.getAutoStartUp(),
                application.getIcon() != null ? application.getIcon() : iconDefault,
                application.getEnable(),
                application.getCreated(),
                application.getVersion()
        );
    }

    /**
     * A direct field copy with no lookups; null in, null out.
     */
    private ApplicationChangeElementDTO convert(ApplicationChangeElementBean applicationChangeElemen) {
        if (applicationChangeElemen == null) return null;
        return new ApplicationChangeElementDTO(
                applicationChangeElemen.getId(),
                applicationChangeElemen.getType(),
                applicationChangeElemen.getAction(),
                applicationChangeElemen.getTargetId(),
                applicationChangeElemen.getPosition(),
                applicationChangeElemen.getValue()
        );
    }

    /**
     * Null in, null out.
     */
    private ApplicationSettingDTO convert(ApplicationSettingBean bean) {
        if (bean == null) return null;
        // Each reference is looked up only when its id is set, and each becomes null if not found.
        // The setting and variable mini forms also return null when their own configuration is
        // missing.
        return new ApplicationSettingDTO(
                bean.getId(),
                bean.getName(),
                bean.getType(),
                bean.getSettingId() != null ? processor.getModuleConfigurationSettingService().findOne(bean.getSettingId()).map(this::convertMini).orElse(null) : null,
                bean.getVariableId() != null ? processor.getModuleConfigurationVariableService().findOne(bean.getVariableId()).map(this::convertMini).orElse(null) : null,
                bean.getConfigurationId() != null ? processor.getModuleConfigurationService().findOne(bean.getConfigurationId()).map(this::convertMini).orElse(null) : null,
                bean.getTransients(),
                bean.getVisible(),
                bean.getEcForExecId() != null ? processor.getExecutionContextService().findOne(bean.getEcForExecId()).map(this::convertMini).orElse(null) : null
        );
    }

    /**
     * Keeps id and name only, with null container and parent; public so it can serve callers that
     * only need a reference to an application.
     */
    public ApplicationDTO convertMini(ApplicationBean application) {
        if (application == null) return null;
        return new ApplicationDTO(
                application.getId(),
                null,
                null,
                application.getName()
        );
    }

    @Override
    public ShapeDTO convert(ShapeBean shape) {
        // Null in, null out.
        if (shape == null) return null;

        // The container that holds the shape, in mini form, shared by every branch below; a null
        // container id gives null.
        ContainerDTO containerDTO = shape.getContainerId() != null ? processor.getContainerService().findOne(shape.getContainerId()).map(this::convertMini).orElse(null) : null;
        // The first matching instanceof branch decides the DTO type. Every branch turns width and
        // height into a Point through intValue, which drops any fraction for floating values, so
        // 120.9 becomes 120.
        if (shape instanceof ContainerShapeBean) {
            ContainerShapeBean shapeCurrent = (ContainerShapeBean) shape;
            // The container the shape depicts is converted fully, including its parent chain,
            // unlike the mini container that holds the shape.
            ContainerDTO containerDTO1 = processor.getContainerService().findOne(shapeCurrent.getContainerValueId()).map(this::convert).orElse(null);
            // The shape is dropped, returning null, when the depicted container cannot be found.
            return containerDTO1 != null ? new ContainerShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getWidthImg(),
                    shapeCurrent.getHeightImg(),
                    shapeCurrent.getImageBytes(),
                    containerDTO1
            ) : null;
        } else if (shape instanceof ApplicationShapeBean) {
            ApplicationShapeBean shapeCurrent = (ApplicationShapeBean) shape;
            // The referenced application is reduced to its mini form; if it is not found, the
            // whole shape converts to null.
            ApplicationDTO application = applicationService.findOne(shapeCurrent.getApplicationId()).map(this::convertMini).orElse(null);
            return application != null ? new ApplicationShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getWidthImg(),
                    shapeCurrent.getHeightImg(),
                    shapeCurrent.getImageBytes(),
                    application
            ) : null;
        } else if (shape instanceof ModuleConfigurationShapeBean) {
            ModuleConfigurationShapeBean shapeCurrent = (ModuleConfigurationShapeBean) shape;
            // The referenced configuration is reduced to its mini form; if it is not found, the
            // whole shape converts to null.
            ModuleConfigurationDTO moduleConfigurationDTO = processor.getModuleConfigurationService().findOne(shapeCurrent.getModuleConfigurationId()).map(this::convertMini).orElse(null);
            return moduleConfigurationDTO != null ? new ModuleConfigurationShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getWidthImg(),
                    shapeCurrent.getHeightImg(),
                    shapeCurrent.getImageBytes(),
                    moduleConfigurationDTO
            ) : null;
        } else if (shape instanceof LineShapeBean) {
            // Line shapes add a second point, text and two arrow flags; they need no lookup, so
            // they never return null.
            LineShapeBean shapeCurrent = (LineShapeBean) shape;
            return new LineShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getPoint2(),
                    shapeCurrent.getText(),
                    shapeCurrent.getShowArrow1(),
                    shapeCurrent.getShowArrow2()
            );
        } else if (shape instanceof CircleShapeBean) {
            // Circle shapes add text and a fill flag.
            CircleShapeBean shapeCurrent = (CircleShapeBean) shape;
            return new CircleShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getText(),
                    shapeCurrent.getFilled()
            );
        } else if (shape instanceof RectangleShapeBean) {
            // Rectangle shapes add text, a fill flag and image bytes.
            RectangleShapeBean shapeCurrent = (RectangleShapeBean) shape;

            return new RectangleShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getText(),
                    shapeCurrent.getFilled(),
                    shapeCurrent.getImageBytes()
            );
        } else if (shape instanceof TextShapeBean) {
            // Text shapes add text and font size.
            TextShapeBean shapeCurrent = (TextShapeBean) shape;
            return new TextShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getText(),
                    shapeCurrent.getFontSize()
            );
        } else if (shape instanceof RhombusShapeBean) {
            // Rhombus shapes add text and a fill flag.
            RhombusShapeBean shapeCurrent = (RhombusShapeBean) shape;
            return new RhombusShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getText(),
                    shapeCurrent.getFilled()
            );
        } else if (shape instanceof FileShapeBean) {
            // File shapes add the file name and its data.
            FileShapeBean shapeCurrent = (FileShapeBean) shape;
            return new FileShapeDTO(
                    shape.getId(),
                    shape.getName(),
                    containerDTO,
                    shape.getParentId(),
                    shape.getPoint(),
                    new Point(shape.getWidth().intValue(), shape.getHeight().intValue()),
                    shape.getOffset(),
                    shape.getColor(),
                    shape.getStrokeWidth(),
                    shape.getDescription(),
                    shape.getVersion(),
                    shape.getCreated(),
                    shapeCurrent.getNameFile(),
                    shapeCurrent.getData()
            );
        }
        // Any shape class without a branch above converts to null, so a new shape type must get
        // its own branch.
        return null;
    }

    @Override
    public ModuleDefinitionTypeDTO convert(IModuleDefinitionTypeBean bean) {
        // The module definition is looked up once and then passed to every element conversion
        // below, so the recursion does no further definition lookups.
        IModuleDefinitionBean moduleDefinitionBean = moduleDefinitionService.findOne(bean.getModuleDefinitionName()).orElse(null);
        // The bean is cast to ModuleDefinitionTypeBean to reach its sources, output and execution
        // context element lists, so any other implementation throws ClassCastException here.
        return new ModuleDefinitionTypeDTO(
                bean.getId(),
                bean.getModuleDefinitionName(),
                bean.getType(),
                bean.getMinCountSources(),
                bean.getMaxCountSources(),
                bean.getMinCountManagedExecutionContexts(),
                bean.getMaxCountManagedExecutionContexts(),
                bean.getMinCountManagedConfigurations(),
                bean.getMaxCountManagedConfigurations(),
                ((ModuleDefinitionTypeBean) bean).getSources().stream().map(o -> convert(moduleDefinitionBean, bean, o)).collect(Collectors.toList()),
                ((ModuleDefinitionTypeBean) bean).getOutput().stream().map(o -> convert(moduleDefinitionBean, bean, o)).collect(Collectors.toList()),
                ((ModuleDefinitionTypeBean) bean).getEcs().stream().map(o -> convert(moduleDefinitionBean, bean, o)).collect(Collectors.toList()),
                bean.getVersion(),
                bean.getCreated()
        );
    }

    /**
     * Converts one type element and then recurses into its nested elements and its output
     * elements, passing the same definition and type beans down unchanged. The depth of the
     * recursion follows the depth of the element tree.
     */
    private ModuleDefinitionTypeElementDTO convert(IModuleDefinitionBean moduleDefinitionBean, IModuleDefinitionTypeBean moduleDefinitionTypeBean, ModuleDefinitionTypeElementBean bean) {
        // Both child lists are streamed directly, so they must not be null at any level of the
        // tree.
        return new ModuleDefinitionTypeElementDTO(
                bean.getId(),
                bean.getTypeId(),
                bean.getParentId(),
                bean.getType(),
                bean.getCount(),
                bean.getPosition(),
                bean.getOptional(),
                bean.getValueType(),
                bean.getValue(),
                bean.getElements().stream().map(o -> convert(moduleDefinitionBean, moduleDefinitionTypeBean, o)).collect(Collectors.toList()),
                bean.getCheckValueId(),
                bean.getCheckSetting(),
                bean.getCountValueId(),
                bean.getCountSetting(),
                bean.getCountStatic(),
                bean.getOutput().stream().map(o -> convert(moduleDefinitionBean, moduleDefinitionTypeBean, o)).collect(Collectors.toList()),
                bean.getVersion(),
                bean.getCreated()
        );
    }

    /**
     * A direct field copy with no lookups.
     */
    @Override
    public MessageDTO convert(MessageBean bean) {
        return new MessageDTO(
                bean.getId(),
                bean.getCode(),
                bean.getLocale(),
                bean.getValue(),
                bean.getCreated()
        );
    }

}
