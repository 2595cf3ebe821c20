/*
 * Manages module configurations. Lookups go to the storage tools, while create, update, remove and
 * copy coordinate settings, variables, execution contexts, context sources, commands and
 * processes. Creating a configuration syncs the module's default settings and can add a default
 * execution context. Updating it stops its process, and re-syncs settings when the module changed.
 * Removal cascades through the configuration's execution contexts, references from other contexts,
 * context sources and commands before the storage removal and an event. copyAll copies in two
 * passes: first it creates every configuration and context copy while recording original-to-copy
 * ids, then it relinks the copied contexts and their sources through those id maps.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.CommandExtTools;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.ext.ExecutionContextExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;

/**
 * Module configurations over the core's storage. The core's beans are passed through unchanged.
 */
public class ModuleConfigurationServiceImpl implements ModuleConfigurationService {

    private final Processor processor;
    private final ModuleConfigurationExtTools moduleConfigurationExtTools;
    private final ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools;
    private final ModuleConfigurationVariableExtTools moduleConfigurationVariableExtTools;
    private final ModuleDefinitionExtTools moduleDefinitionExtTools;
    private final ApplicationExtTools applicationExtTools;
    private final ExecutionContextExtTools executionContextExtTools;
    private final ContextSourceExtTools contextSourceExtTools;
    private final CommandExtTools commandExtTools;
    /**
     * The concrete execution context service is used to remove contexts with their cascade and to
     * copy contexts while keeping their names.
     */
    private final ExecutionContextServiceImpl executionContextService;
    private final ContextSourceServiceImpl contextSourceService;
    /**
     * Used only by update, which stops the changed configuration's process.
     */
    private final ProcessServiceImpl processService;

    public ModuleConfigurationServiceImpl(Processor processor,
                                          ModuleConfigurationExtTools moduleConfigurationExtTools,
                                          ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools,
                                          ModuleConfigurationVariableExtTools moduleConfigurationVariableExtTools,
                                          ModuleDefinitionExtTools moduleDefinitionExtTools,
                                          ApplicationExtTools applicationExtTools,
                                          ExecutionContextExtTools executionContextExtTools,
                                          ContextSourceExtTools contextSourceExtTools,
                                          CommandExtTools commandExtTools,
                                          ExecutionContextServiceImpl executionContextService,
                                          ContextSourceServiceImpl contextSourceService,
                                          ProcessServiceImpl processService) {
        this.processor = processor;
        this.moduleConfigurationExtTools = moduleConfigurationExtTools;
        this.moduleConfigurationSettingExtTools = moduleConfigurationSettingExtTools;
        this.moduleConfigurationVariableExtTools = moduleConfigurationVariableExtTools;
        this.moduleDefinitionExtTools = moduleDefinitionExtTools;
        this.applicationExtTools = applicationExtTools;
        this.executionContextExtTools = executionContextExtTools;
        this.contextSourceExtTools = contextSourceExtTools;
        this.commandExtTools = commandExtTools;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.processService = processService;
    }

    @Override
    public Optional<IModuleConfigurationBean> findOne(Long id) {
        return moduleConfigurationExtTools.findOne(id);
    }

    @Override
    public Optional<IModuleConfigurationBean> findOne(IContainerBean container, String name) {
        // Returns the first configuration in the container whose name matches.
        return find(container).stream().filter(c -> Objects.equals(c.getName(), name)).findFirst();
    }

    @Override
    public List<IModuleConfigurationBean> find(IContainerBean container) {
        return moduleConfigurationExtTools.find(container);
    }

    @Override
    public List<IModuleConfigurationBean> find(IApplicationBean application) {
        return moduleConfigurationExtTools.find(application);
    }

    @Override
    public List<IModuleConfigurationBean> find(IModuleDefinitionBean moduleDefinition) {
        return moduleConfigurationExtTools.find(moduleDefinition);
    }

    @Override
    public List<IModuleConfigurationBean> findRecursive(IContainerBean container) {
        // Depth first: the container's own configurations come first, then those of each child
        // container, recursively and in the order the container service returns them.
        List<IModuleConfigurationBean> result = new ArrayList<>(find(container));
        processor.getContainerService().find(container).forEach(c -> result.addAll(findRecursive(c)));
        return result;
    }

    @Override
    public Optional<IModuleConfigurationBean> findByPath(String path, IContainerBean root) {
        // A configuration path has no "::" part.
        if (NameUtils.getNames(path).size() != 1) {
            return Optional.empty();
        }
        // The path is split into a container path and the configuration's own name.
        String containerPath = NameUtils.getPathAsString(path);
        String name = NameUtils.getMainName(path);
        if (containerPath.isEmpty()) {
            // With a root and no container part, the name is looked up only among root's direct
            // configurations.
            if (root != null) {
                return findOne(root, name);
            }
            // Without a root, every non-removed configuration in storage is searched by name. The
            // match must be unique: two containers each holding a configuration with the same name
            // give empty, not either of them.
            List<IModuleConfigurationBean> found = moduleConfigurationExtTools.getAll().stream()
                    .filter(c -> c.getRemove() == null && Objects.equals(c.getName(), name))
                    .collect(Collectors.toList());
            return found.size() == 1 ? Optional.of(found.get(0)) : Optional.empty();
        }
        // The container part is resolved relative to root first.
        Optional<IModuleConfigurationBean> result = processor.getContainerService().findByPath(containerPath, root)
                .flatMap(c -> findOne(c, name));
        // The container found relative to root may lack the configuration while the absolute one
        // has it.
        if (result.isEmpty() && root != null) {
            result = processor.getContainerService().findByPath(containerPath, null).flatMap(c -> findOne(c, name));
        }
        return result;
    }

    @Override
    public String genPath(IModuleConfigurationBean moduleConfiguration, IContainerBean root) {
        // A configuration whose container is not found gets an empty container path before its
        // name.
        String containerPath = processor.getContainerService().findOne(moduleConfiguration.getContainerId())
                .map(c -> processor.getContainerService().genPath(c, root)).orElse("");
        return NameUtils.joinPath(containerPath, moduleConfiguration.getName());
    }

    @Override
    public List<IModuleConfigurationBean> getAllWork() {
        return moduleConfigurationExtTools.getAllWork();
    }

    @Override
    public boolean isReady(IModuleConfigurationBean moduleConfiguration) {
        // All conditions must hold: a non-null bean, enable exactly TRUE (null counts as not
        // enabled), no remove mark, an existing container that is itself ready, and a known module
        // definition. Short-circuiting skips the container and module lookups once an earlier
        // check fails.
        return moduleConfiguration != null
                && Boolean.TRUE.equals(moduleConfiguration.getEnable())
                && moduleConfiguration.getRemove() == null
                && processor.getContainerService().findOne(moduleConfiguration.getContainerId())
                .map(processor.getContainerService()::isReady).orElse(false)
                && moduleDefinitionExtTools.findOne(moduleConfiguration.getModuleName()).isPresent();
    }

    @Override
    public String getWorkDirectory(IModuleConfigurationBean moduleConfiguration) {
        return moduleConfigurationExtTools.getWorkDirectory(moduleConfiguration);
    }

    @Override
    public IModuleConfigurationBean create(IContainerBean container, IApplicationBean application, IModuleDefinitionBean module,
                                           String name, String description, Long dataSavePeriod, Long bufferSize, Long threadBufferSize,
                                           Boolean generateSystemData, LoggerType loggerType, Boolean logErrors, Boolean enable,
                                           boolean needCreateDefault) {
        IModuleConfigurationBean result = moduleConfigurationExtTools.create(container, application, module, name, description,
                dataSavePeriod, bufferSize, threadBufferSize, generateSystemData, loggerType, logErrors, enable, needCreateDefault);
        // The core stores no settings for a new configuration; syncing creates each of the
        // module's settings with its default value.
        moduleConfigurationSettingExtTools.syncSettings(result, module, null, false);
        // copyAll passes false here because it copies the source's contexts instead of adding a
        // default one.
        if (needCreateDefault) {
            executionContextService.create(result, ExecutionContextService.DEFAULT_NAME, null, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), -1, TriggerType.ON_DEMAND, 1, LoggerType.INHERITED, true);
        }
        return result;
    }

    @Override
    public IModuleConfigurationBean update(IModuleConfigurationBean moduleConfiguration) {
        // The storage update returns the saved bean together with a list of change flags.
        Map.Entry<IModuleConfigurationBean, List<Boolean>> result = moduleConfigurationExtTools.update(moduleConfiguration);
        IModuleConfigurationBean bean = result.getKey();
        // A changed configuration ends its process; its next EXECUTE command starts a new one.
        processService.stop(bean.getId());
        // Flag 1: the configuration now uses another module, whose settings replace the old ones.
        if (Boolean.TRUE.equals(result.getValue().get(1))) {
            // If the new module definition is not found, settings are left unsynced.
            moduleDefinitionExtTools.findOne(bean.getModuleName())
                    .ifPresent(md -> moduleConfigurationSettingExtTools.syncSettings(bean, md, null, false));
        }
        return bean;
    }

    @Override
    public IModuleConfigurationBean remove(IModuleConfigurationBean moduleConfiguration) {
        // A configuration already marked removed skips the cascade and the event and is only
        // removed from storage.
        if (moduleConfiguration.getRemove() != null) {
            return moduleConfigurationExtTools.remove(moduleConfiguration);
        }
        // Works on a copy of the context list. Each context is removed through the execution
        // context service, which also detaches it from other contexts and from context sources.
        new ArrayList<>(executionContextService.find(moduleConfiguration)).forEach(executionContextService::remove);
        // Contexts that manage this configuration keep their other managed ids. They are saved
        // with checkLists false.
        executionContextExtTools.findByMemberOfManagedConfigurationListSimple(moduleConfiguration).forEach(ec -> {
            IExecutionContextBean copy = ec.getCopyForChange();
            copy.setManagedConfigurationList(ec.getManagedConfigurationList().stream()
                    .filter(id -> !Objects.equals(id, moduleConfiguration.getId())).collect(Collectors.toList()));
            executionContextExtTools.update(copy, false);
        });
        // Context sources that use this configuration as their source are removed.
        contextSourceExtTools.findBySource(moduleConfiguration).forEach(contextSourceService::remove);
        // Queued before the removal, which hides the configuration from the command storage.
        commandExtTools.deleteFor(moduleConfiguration);
        IModuleConfigurationBean result = moduleConfigurationExtTools.remove(moduleConfiguration);
        // The event carries the bean returned by storage removal.
        processor.getEventService().publishEvent(new ModuleConfigurationRemoveEvent(result));
        return result;
    }

    @Override
    public IModuleConfigurationBean copy(IModuleConfigurationBean moduleConfiguration, IContainerBean container) {
        // A single-entry copyAll with keepNames false, so the copy gets a free name in the target
        // container.
        return copyAll(List.of(Map.entry(moduleConfiguration, container)), false).get(0);
    }

    /**
     * Copies configurations together with their execution contexts. Context lists and context
     * sources of the copies that name one of the copied configurations or contexts are pointed to
     * its copy. keepNames keeps the names, otherwise a free name is taken.
     */
    List<IModuleConfigurationBean> copyAll(List<Map.Entry<IModuleConfigurationBean, IContainerBean>> sources, boolean keepNames) {
        List<IModuleConfigurationBean> result = new ArrayList<>();
        // Both maps go from an original id to its copy's id. relink and
        // contextSourceService.relink read them in the second pass.
        Map<Long, Long> configurationIds = new HashMap<>();
        Map<Long, Long> executionContextIds = new HashMap<>();
        List<IExecutionContextBean> executionContexts = new ArrayList<>();
        sources.forEach(e -> {
            IModuleConfigurationBean source = e.getKey();
            IContainerBean container = e.getValue();
            // The free name is computed against the container's current configurations. Copies are
            // created in list order, so a later entry for the same container also avoids the names
            // of earlier copies.
            String name = keepNames ? source.getName() : NameUtils.getFreeName(source.getName(),
                    find(container).stream().map(IModuleConfigurationBean::getName).collect(Collectors.toSet()));
            // A copy cannot be created without the source's module definition, so a missing one
            // throws NotFindException.
            IModuleDefinitionBean module = moduleDefinitionExtTools.findOne(source.getModuleName())
                    .orElseThrow(() -> new NotFindException("ModuleDefinition " + source.getModuleName()));
            // An application id that no longer resolves leaves the copy without an application.
            IApplicationBean application = source.getApplicationId() != null
                    ? applicationExtTools.findOneI(source.getApplicationId()).orElse(null) : null;
            // create syncs default settings, so copySettings must run after it and only override
            // what differs.
            IModuleConfigurationBean copy = create(container, application, module, name, source.getDescription(),
                    source.getDataSavePeriod(), source.getBufferSize(), source.getThreadBufferSize(), source.getGenerateSystemData(),
                    source.getLoggerType(), source.getLogErrors(), source.getEnable(), false);
            copySettings(source, copy);
            // Only variables with a non-null value are copied. If two variables share a name, the
            // later value wins through the (a, b) -> b merge.
            moduleConfigurationVariableExtTools.createOrChange(copy, moduleConfigurationVariableExtTools.find(source).stream()
                    .filter(v -> v.getValue() != null)
                    .collect(Collectors.toMap(IModuleConfigurationVariableBean::getName, IModuleConfigurationVariableBean::getValue, (a, b) -> b)));
            // The copy's work directory is initialised from the source configuration's work
            // directory.
            moduleConfigurationExtTools.initWorkDirectoryFromPath(copy, getWorkDirectory(source));
            configurationIds.put(source.getId(), copy.getId());
            executionContextService.find(source).forEach(ec -> {
                // Contexts keep their names in the new configuration. Each copy's id is recorded
                // so that references can be repointed later.
                IExecutionContextBean ecCopy = executionContextService.copy(ec, copy, true);
                executionContextIds.put(ec.getId(), ecCopy.getId());
                executionContexts.add(ecCopy);
            });
            result.add(copy);
        });
        // Relinking waits until every configuration and context has been copied. A context that
        // references a configuration appearing later in sources still finds that configuration's
        // copy in the maps.
        executionContexts.forEach(ec -> {
            relink(ec, configurationIds, executionContextIds);
            contextSourceService.relink(ec, configurationIds, executionContextIds);
        });
        return result;
    }

    /**
     * Takes over the setting values that differ from the new configuration's defaults. Settings
     * without a value in the source are left out.
     */
    private void copySettings(IModuleConfigurationBean source, IModuleConfigurationBean copy) {
        Map<String, Object> defaults = new HashMap<>();
        // The copy's settings hold the module defaults written by create's sync.
        moduleConfigurationSettingExtTools.find(copy).forEach(s -> defaults.put(s.getName(), s.getValue()));
        Map<String, Object> values = new HashMap<>();
        moduleConfigurationSettingExtTools.find(source).stream()
                .filter(s -> s.getValue() != null && defaults.containsKey(s.getName()) && !Objects.equals(defaults.get(s.getName()), s.getValue()))
                .forEach(s -> values.put(s.getName(), s.getValue()));
        moduleConfigurationSettingExtTools.changeValues(copy, values, false);
    }

    /**
     * Points the context's lists to the copies of the copied configurations and contexts.
     */
    private void relink(IExecutionContextBean executionContext, Map<Long, Long> configurationIds, Map<Long, Long> executionContextIds) {
        List<Long> executionContextList = replace(executionContext.getExecutionContextList(), executionContextIds);
        List<Long> managedConfigurationList = replace(executionContext.getManagedConfigurationList(), configurationIds);
        List<Long> nextExecutionContextList = replace(executionContext.getNextExecutionContextList(), executionContextIds);
        // Lists are compared element by element. The context is saved only when at least one list
        // actually changed.
        if (!Objects.equals(executionContextList, executionContext.getExecutionContextList())
                || !Objects.equals(managedConfigurationList, executionContext.getManagedConfigurationList())
                || !Objects.equals(nextExecutionContextList, executionContext.getNextExecutionContextList())) {
            IExecutionContextBean copy = executionContext.getCopyForChange();
            copy.setExecutionContextList(executionContextList);
            copy.setManagedConfigurationList(managedConfigurationList);
            copy.setNextExecutionContextList(nextExecutionContextList);
            executionContextExtTools.update(copy, false);
        }
    }

    private static List<Long> replace(List<Long> ids, Map<Long, Long> replacements) {
        // Ids without a copy are kept as they are, and a null list stays null. For example, [5, 9]
        // with {5 → 12} becomes [12, 9].
        return ids == null ? null : ids.stream().map(id -> replacements.getOrDefault(id, id)).collect(Collectors.toList());
    }

    @Override
    public IModuleConfigurationBean move(IModuleConfigurationBean moduleConfiguration, IContainerBean container) {
        // Moving goes through update, so the configuration's process is stopped as for any other
        // change.
        IModuleConfigurationBean copy = moduleConfiguration.getCopyForChange();
        copy.setContainerId(container.getId());
        return update(copy);
    }
}
