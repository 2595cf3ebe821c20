/*
 * Engine-facing storage of execution contexts and of three relations between them: managed
 * configurations, managed contexts and next contexts. The findByMemberOf lookups walk those
 * relations backwards, and getCallers gives the contexts that may call a context. Changes go
 * through update with a copy from getCopyForChange.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

/**
 * The core's storage of execution contexts. remove only marks the context as removed.
 */
public interface ExecutionContextExtTools {
    List<IExecutionContextBean> getAll();

    /**
     * For example, a SYSTEM trigger with systemTriggerInterval 5 also starts the context every 5
     * scheduler ticks while enable is true.
     */
    IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                 List<IExecutionContextBean> executionContextList, List<IModuleConfigurationBean> managedConfigurationList,
                                 List<IExecutionContextBean> nextExecutionContextList, Integer maxWorkInterval, TriggerType triggerType,
                                 Integer systemTriggerInterval, LoggerType loggerType, Boolean enable);

    /**
     * Saves the changes of a bean from getCopyForChange; checkLists checks the list sizes against
     * the module's bounds.
     */
    IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists);

    /**
     * Only marks the context, so other contexts' lists that reference it are left as they are.
     */
    IExecutionContextBean remove(IExecutionContextBean executionContext);

    /**
     * Empty when no context has the id.
     */
    Optional<IExecutionContextBean> findOne(Long id);

    /**
     * The contexts of one configuration.
     */
    List<IExecutionContextBean> find(IModuleConfigurationBean configuration);

    /**
     * The SYSTEM-triggered contexts that are not removed.
     */
    List<IExecutionContextBean> findAllSystem();

    /**
     * The contexts whose managed configurations include the configuration.
     */
    List<IExecutionContextBean> findByMemberOfManagedConfigurationListSimple(IModuleConfigurationBean moduleConfiguration);

    /**
     * The contexts whose managed execution contexts include the context.
     */
    List<IExecutionContextBean> findByMemberOfExecutionContextListSimple(IExecutionContextBean executionContext);

    /**
     * The contexts whose next execution contexts include the context.
     */
    List<IExecutionContextBean> findByMemberOfNextExecutionContextListSimple(IExecutionContextBean executionContext);

    /**
     * The contexts that may call this one.
     */
    List<IExecutionContextBean> getCallers(IExecutionContextBean executionContext);
}
