/*
 * Read view of an execution thread shared by the engine and those who watch it. Identity and stop
 * date come from IIdGet and IStop; the rest tells what the thread runs, for whom, and whether it
 * should stop.
 */
package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IStop;
import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * An execution thread: a run of commands on one worker thread, possibly on behalf of an
 * application instance. A thread without an application instance id belongs to every running
 * instance of its application.
 */
public interface IExecutionThreadBean extends IIdGet, IStop {
    /**
     * The worker thread; null while none is assigned.
     */
    Thread getThread();

    /**
     * Only the starting commands, not those added during the run.
     */
    List<ICommandBean> getCommands();

    /**
     * The longest run of the thread in scheduler ticks as its starter gave it; may be null.
     */
    Integer getMaxWorkInterval();

    Long getParentId();

    Long getApplicationId();

    Long getApplicationInstanceId();

    Date getCreated();

    /**
     * The time in milliseconds a stop was requested; null while none is.
     */
    Long getNeedStop();
}
