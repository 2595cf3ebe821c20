/*
 * Settings for one use of a module in a container: naming, the owning application, buffer sizes,
 * how long commands are kept, logging and system-data switches. Changes are made on the copy from
 * getCopyForChange.
 */
package ru.garmebex.processor.dto.cfg;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IEnableGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemoveGet;
import ru.garmebex.processor.dto.module.IConfiguration;
import ru.garmebex.processor.enumeration.LoggerType;

/**
 * A module configuration: one use of a module in a container, optionally owned by an application.
 * The setters work only on the copy returned by getCopyForChange.
 * dataSavePeriod tells how long commands are kept: 0 not stored, below 0 the last N commands,
 * above 0 commands for N scheduler ticks.
 */
public interface IModuleConfigurationBean extends IIdGet, IConfiguration, IEnableGet, IRemoveGet, IDateGet {
    Long getContainerId();

    void setContainerId(Long containerId);

    Long getApplicationId();

    void setApplicationId(Long applicationId);

    /**
     * The name of the module definition (its uuid).
     */
    String getModuleName();

    void setModuleName(String moduleName);

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * Sign picks the meaning, e.g. -100 keeps the last 100 commands, 10 keeps commands for 10
     * scheduler ticks, and 0 stores none.
     */
    Long getDataSavePeriod();

    void setDataSavePeriod(Long dataSavePeriod);

    Long getBufferSize();

    void setBufferSize(Long bufferSize);

    Long getThreadBufferSize();

    void setThreadBufferSize(Long threadBufferSize);

    Boolean getGenerateSystemData();

    void setGenerateSystemData(Boolean generateSystemData);

    LoggerType getLoggerType();

    void setLoggerType(LoggerType loggerType);

    Boolean getLogErrors();

    void setLogErrors(Boolean logErrors);

    /**
     * Only Boolean.TRUE makes getEnable count as enabled.
     */
    void setEnable(Boolean enable);

    /**
     * The setters above are meant for this copy, not for the bean it came from.
     */
    IModuleConfigurationBean getCopyForChange();
}
