/*
 * Read view of a process that the engine updates; identity and stop date come from IIdGet and
 * IStop, and the state moves through the ProcessState stages.
 */
package ru.garmebex.processor.dto.executions;

import java.util.Date;

import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IStop;
import ru.garmebex.processor.enumeration.ProcessState;

/**
 * A process: a running module instance serving one configuration.
 */
public interface IProcessBean extends IIdGet, IStop {
    String getUuid();

    ProcessState getState();

    Long getConfigurationId();

    /**
     * The accumulated working time in milliseconds.
     */
    Long getWorkTime();

    Date getCreated();
}
