/*
 * Commands are handed to worker threads here, and those threads are then tracked. execute returns
 * the thread bean at once, while executeSync blocks until the commands finish. In both cases
 * outcomes are read from the command beans, not from the returned bean. Threads that have not
 * ended can be listed, looked up by id, checked, stopped cooperatively and asked for the commands
 * still queued.
 */
package ru.garmebex.processor.service.thread;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;

/**
 * Execution threads: runs of commands on worker threads. Results are written into the command
 * beans themselves.
 */
public interface ExecutionThreadService {
    /**
     * Starts the commands on a new execution thread and returns at once.
     *
     * @param maxWorkInterval       the longest run of the thread in scheduler ticks; may be null
     * @param parentId              the execution thread that started this one; may be null
     * @param applicationId         the application the thread works for; may be null
     * @param applicationInstanceId the application instance; null means every instance
     */
    IExecutionThreadBean execute(List<ICommandBean> commands, Integer maxWorkInterval, Long parentId,
                                 Long applicationId, Long applicationInstanceId);

    /**
     * Runs the commands on a new execution thread and returns when they are done.
     */
    IExecutionThreadBean executeSync(List<ICommandBean> commands, Integer maxWorkInterval,
                                     Long applicationId, Long applicationInstanceId);

    /**
     * The execution threads that have not ended.
     */
    List<IExecutionThreadBean> getAllWorks();

    /**
     * Returns an Optional rather than null, unlike ProcessService.findWork, so callers test
     * isPresent instead of comparing with null.
     */
    Optional<IExecutionThreadBean> findOne(Long id);

    /**
     * Because stop only asks the thread to end after its current step, this can still be true just
     * after stop returns.
     */
    boolean isExecute(IExecutionThreadBean executionThread);

    /**
     * Asks the thread to stop; it ends after its current step.
     */
    void stop(IExecutionThreadBean executionThread);

    /**
     * The commands the thread still has to run.
     */
    List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean executionThread);
}
