/*
 * Declares lookup, path building, creation and changes for execution contexts, the named units
 * inside a module configuration. A context name is unique within its configuration, which copy
 * with keepName and findOrCreateByPath depend on. Contexts refer to each other through lists, so
 * removing one also removes the sources reading it and its entries in other contexts' lists before
 * an ExecutionContextRemoveEvent is published.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

/**
 * Execution contexts: the core's storage plus paths, copies, moves and cascading removes. Paths
 * follow NameUtils.
 */
public interface ExecutionContextService {
    /**
     * The name of the context created by default.
     */
    String DEFAULT_NAME = "default";

    /**
     * Empty when no context has the id.
     */
    Optional<IExecutionContextBean> findOne(Long id);

    /**
     * Looks up by name within one configuration, e.g. DEFAULT_NAME for the context created by
     * default.
     */
    Optional<IExecutionContextBean> findOne(IModuleConfigurationBean moduleConfiguration, String name);

    List<IExecutionContextBean> find(IModuleConfigurationBean moduleConfiguration);

    /**
     * The context at a path; the configuration part is resolved as in
     * ModuleConfigurationService.findByPath, and a type part is ignored.
     */
    Optional<IExecutionContextBean> findByPath(String path, IContainerBean root);

    /**
     * Like findByPath, but a context missing from a found configuration is created, with the type
     * part of the path when there is one.
     */
    Optional<IExecutionContextBean> findOrCreateByPath(String path, IContainerBean root);

    /**
     * The path of the context relative to root (absolute for a null root); withType appends the
     * context's type.
     */
    String genPath(IExecutionContextBean executionContext, IContainerBean root, boolean withType);

    List<IExecutionContextBean> getCallers(IExecutionContextBean executionContext);

    /**
     * The three lists link the new context to other contexts and configurations; a later remove
     * takes the context out of the managed and next lists again.
     */
    IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                 List<IExecutionContextBean> executionContextList, List<IModuleConfigurationBean> managedConfigurationList,
                                 List<IExecutionContextBean> nextExecutionContextList, Integer maxWorkInterval, TriggerType triggerType,
                                 Integer systemTriggerInterval, LoggerType loggerType, Boolean enable);

    IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists);

    /**
     * Removes the context with its context sources, the sources reading it and its place in the
     * managed and next context lists, and publishes an ExecutionContextRemoveEvent.
     */
    IExecutionContextBean remove(IExecutionContextBean executionContext);

    /**
     * Copies the context with its sources and filters into the configuration. keepName keeps the
     * name, failing when it is taken; otherwise the first free name among "name", "name-1", ... is
     * used.
     */
    IExecutionContextBean copy(IExecutionContextBean executionContext, IModuleConfigurationBean target, boolean keepName);

    IExecutionContextBean move(IExecutionContextBean executionContext, IModuleConfigurationBean target);
}
