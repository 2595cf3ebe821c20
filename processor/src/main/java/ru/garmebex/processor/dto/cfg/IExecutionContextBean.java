/*
 * Configuration of one runnable unit. It ties a module configuration to a module-defined type, to
 * trigger and logging settings, and to id lists of the contexts and configurations it manages and
 * the contexts it chains to. Reads go through the getters; every change goes through a copy from
 * getCopyForChange.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.IEnableGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

/**
 * An execution context: a named way to run a configuration's module, with its inputs (context
 * sources), the contexts and configurations it manages, and the contexts run after it. The setters
 * work only on the copy returned by getCopyForChange; the lists hold ids.
 */
public interface IExecutionContextBean extends IIdGet, IEnableGet, IRemove {
    /**
     * The id of the module configuration whose module this context runs.
     */
    Long getConfigurationId();

    void setConfigurationId(Long configurationId);

    String getName();

    void setName(String name);

    /**
     * One of the types the module defines.
     */
    String getType();

    void setType(String type);

    /**
     * The managed execution contexts (the contexts this one may execute).
     */
    List<Long> getExecutionContextList();

    void setExecutionContextList(List<Long> executionContextList);

    /**
     * The ids of the module configurations this context manages.
     */
    List<Long> getManagedConfigurationList();

    void setManagedConfigurationList(List<Long> managedConfigurationList);

    /**
     * The contexts executed after this one.
     */
    List<Long> getNextExecutionContextList();

    void setNextExecutionContextList(List<Long> nextExecutionContextList);

    /**
     * The longest run in scheduler ticks; -1 means the default.
     */
    Integer getMaxWorkInterval();

    void setMaxWorkInterval(Integer maxWorkInterval);

    TriggerType getTriggerType();

    void setTriggerType(TriggerType triggerType);

    /**
     * For SYSTEM contexts: run every this many scheduler ticks.
     */
    Integer getSystemTriggerInterval();

    void setSystemTriggerInterval(Integer systemTriggerInterval);

    LoggerType getLoggerType();

    void setLoggerType(LoggerType loggerType);

    /**
     * Only Boolean.TRUE makes getEnable count as enabled; setting null leaves the context off.
     */
    void setEnable(Boolean enable);

    Date getCreated();

    /**
     * The setters above are meant for this copy, not for the bean it came from.
     */
    IExecutionContextBean getCopyForChange();
}
