/*
 * Manages execution contexts inside module configurations. Lookup, creation, update and storage
 * removal go to the execution-context storage tools. This class adds name and path lookup,
 * cascading removal and copying. A path is split into names: the first is resolved as a
 * configuration path through the processor's module configuration service, the second is the
 * context name, and an optional third is the type. Removal first detaches the context from other
 * contexts and from context sources, then removes it from storage and publishes an event. Copy
 * creates the context in a target configuration and then copies its context sources onto the new
 * context.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.ext.ExecutionContextExtTools;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.other.utils.StringUtils;
import ru.garmebex.processor.service.cfg.ExecutionContextService;

/**
 * Execution contexts over the core's storage. The core's beans are passed through unchanged.
 */
public class ExecutionContextServiceImpl implements ExecutionContextService {

    private final Processor processor;
    private final ExecutionContextExtTools executionContextExtTools;
    private final ContextSourceExtTools contextSourceExtTools;
    /**
     * Context sources are removed and copied through this service, not through
     * contextSourceExtTools directly.
     */
    private final ContextSourceServiceImpl contextSourceService;

    public ExecutionContextServiceImpl(Processor processor, ExecutionContextExtTools executionContextExtTools,
                                       ContextSourceExtTools contextSourceExtTools, ContextSourceServiceImpl contextSourceService) {
        this.processor = processor;
        this.executionContextExtTools = executionContextExtTools;
        this.contextSourceExtTools = contextSourceExtTools;
        this.contextSourceService = contextSourceService;
    }

    @Override
    public Optional<IExecutionContextBean> findOne(Long id) {
        return executionContextExtTools.findOne(id);
    }

    @Override
    public Optional<IExecutionContextBean> findOne(IModuleConfigurationBean moduleConfiguration, String name) {
        // Scans the configuration's contexts in order and returns the first whose name matches.
        // Objects.equals makes a null name match a context whose name is also null.
        return find(moduleConfiguration).stream().filter(ec -> Objects.equals(ec.getName(), name)).findFirst();
    }

    @Override
    public List<IExecutionContextBean> find(IModuleConfigurationBean moduleConfiguration) {
        return executionContextExtTools.find(moduleConfiguration);
    }

    @Override
    public Optional<IExecutionContextBean> findByPath(String path, IContainerBean root) {
        List<String> names = NameUtils.getNames(path);
        // A path needs at least a configuration part and a context name. A path with only one name
        // yields empty rather than a configuration lookup.
        if (names.size() < 2) {
            return Optional.empty();
        }
        // flatMap gives empty when either the configuration or the named context inside it is not
        // found.
        return processor.getModuleConfigurationService().findByPath(names.get(0), root).flatMap(cfg -> findOne(cfg, names.get(1)));
    }

    @Override
    public Optional<IExecutionContextBean> findOrCreateByPath(String path, IContainerBean root) {
        Optional<IExecutionContextBean> result = findByPath(path, root);
        List<String> names = NameUtils.getNames(path);
        // Creation is attempted only when nothing was found and the context name is not blank. In
        // every other case, findByPath's result is returned as it is.
        if (result.isPresent() || names.size() < 2 || StringUtils.isBlank(names.get(1))) {
            return result;
        }
        // An optional third name becomes the new context's type, matching what genPath appends
        // when withType is true.
        String type = names.size() > 2 ? names.get(2) : null;
        // If the configuration part does not resolve, nothing is created and the result is empty.
        // A new context gets empty lists, maxWorkInterval -1, ON_DEMAND triggering,
        // systemTriggerInterval 1, an inherited logger and enable true. These are the same values
        // ModuleConfigurationServiceImpl.create uses for the default context.
        return processor.getModuleConfigurationService().findByPath(names.get(0), root)
                .map(cfg -> create(cfg, names.get(1), type, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                        -1, TriggerType.ON_DEMAND, 1, LoggerType.INHERITED, true));
    }

    @Override
    public String genPath(IExecutionContextBean executionContext, IContainerBean root, boolean withType) {
        // When the context's configuration is not found, an empty string stands in for the
        // configuration path.
        String configurationPath = processor.getModuleConfigurationService().findOne(executionContext.getConfigurationId())
                .map(cfg -> processor.getModuleConfigurationService().genPath(cfg, root)).orElse("");
        String path = NameUtils.joinNames(configurationPath, executionContext.getName());
        return withType ? NameUtils.joinNames(path, executionContext.getType()) : path;
    }

    @Override
    public List<IExecutionContextBean> getCallers(IExecutionContextBean executionContext) {
        return executionContextExtTools.getCallers(executionContext);
    }

    @Override
    public IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                        List<IExecutionContextBean> executionContextList, List<IModuleConfigurationBean> managedConfigurationList,
                                        List<IExecutionContextBean> nextExecutionContextList, Integer maxWorkInterval, TriggerType triggerType,
                                        Integer systemTriggerInterval, LoggerType loggerType, Boolean enable) {
        return executionContextExtTools.create(configuration, name, type, executionContextList, managedConfigurationList,
                nextExecutionContextList, maxWorkInterval, triggerType, systemTriggerInterval, loggerType, enable);
    }

    @Override
    public IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists) {
        return executionContextExtTools.update(executionContext, checkLists);
    }

    @Override
    public IExecutionContextBean remove(IExecutionContextBean executionContext) {
        // A context already marked removed skips the cascade and the event and goes straight to
        // storage removal.
        if (executionContext.getRemove() != null) {
            return executionContextExtTools.remove(executionContext);
        }
        // Iterates a copy of the found list while each source is removed through
        // contextSourceService.
        new ArrayList<>(contextSourceExtTools.find(executionContext)).forEach(contextSourceService::remove);
        // Each context that lists this one in its executionContextList is saved from a change copy
        // with this id filtered out. checkLists is false on that update.
        executionContextExtTools.findByMemberOfExecutionContextListSimple(executionContext).forEach(ec -> {
            IExecutionContextBean copy = ec.getCopyForChange();
            copy.setExecutionContextList(without(ec.getExecutionContextList(), executionContext.getId()));
            executionContextExtTools.update(copy, false);
        });
        // The same detaching is done for nextExecutionContextList.
        executionContextExtTools.findByMemberOfNextExecutionContextListSimple(executionContext).forEach(ec -> {
            IExecutionContextBean copy = ec.getCopyForChange();
            copy.setNextExecutionContextList(without(ec.getNextExecutionContextList(), executionContext.getId()));
            executionContextExtTools.update(copy, false);
        });
        // Context sources that use this context as their source are removed as well.
        contextSourceExtTools.findBySource(executionContext).forEach(contextSourceService::remove);
        // The event carries the bean returned by storage removal, not the argument.
        IExecutionContextBean result = executionContextExtTools.remove(executionContext);
        processor.getEventService().publishEvent(new ExecutionContextRemoveEvent(result));
        return result;
    }

    private static List<Long> without(List<Long> ids, Long id) {
        // Drops every occurrence of the id. For example, [3, 7, 3] without 3 becomes [7].
        return ids.stream().filter(i -> !Objects.equals(i, id)).collect(Collectors.toList());
    }

    @Override
    public IExecutionContextBean copy(IExecutionContextBean executionContext, IModuleConfigurationBean target, boolean keepName) {
        // When keepName is false, the name is made free against the names already in the target
        // configuration.
        String name = keepName ? executionContext.getName() : NameUtils.getFreeName(executionContext.getName(),
                find(target).stream().map(IExecutionContextBean::getName).collect(Collectors.toSet()));
        // List ids are turned back into beans, and ids that no longer resolve are dropped. The
        // copy still refers to the original contexts and configurations;
        // ModuleConfigurationServiceImpl.copyAll later repoints them to copies.
        IExecutionContextBean copy = create(target, name, executionContext.getType(),
                beans(executionContext.getExecutionContextList(), this::findOne),
                beans(executionContext.getManagedConfigurationList(), processor.getModuleConfigurationService()::findOne),
                beans(executionContext.getNextExecutionContextList(), this::findOne),
                executionContext.getMaxWorkInterval(), executionContext.getTriggerType(), executionContext.getSystemTriggerInterval(),
                executionContext.getLoggerType(), executionContext.getEnable());
        // Copies each context source of the original onto the new context, passing null as the
        // second argument.
        contextSourceExtTools.find(executionContext).forEach(cs -> contextSourceService.copy(cs, null, copy));
        return copy;
    }

    /**
     * The beans of the ids that still exist.
     */
    private static <T> List<T> beans(List<Long> ids, Function<Long, Optional<T>> finder) {
        // A null id list gives an empty list. For example, ids [1, 2] where 2 no longer exists
        // give only the bean of 1.
        return ids == null ? new ArrayList<>() : ids.stream().map(finder).flatMap(Optional::stream).collect(Collectors.toList());
    }

    @Override
    public IExecutionContextBean move(IExecutionContextBean executionContext, IModuleConfigurationBean target) {
        // Moving changes only configurationId on a change copy and saves it with checkLists false.
        // Unlike copy, no free name is computed here.
        IExecutionContextBean copy = executionContext.getCopyForChange();
        copy.setConfigurationId(target.getId());
        return update(copy, false);
    }
}
