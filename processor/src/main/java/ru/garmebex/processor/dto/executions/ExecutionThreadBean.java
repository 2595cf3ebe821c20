/*
 * Describes one execution thread. The facts set at construction are fixed: id, starting commands,
 * limits, owners and creation time. The engine fills three mutable fields while the thread runs;
 * they are volatile, so a value one thread sets is seen by threads reading the bean without
 * locking. The command list is copy-on-write, so it can be iterated while another thread changes
 * it.
 */
package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * An execution thread; the engine sets the worker thread, the stop request and the stop date.
 */
public class ExecutionThreadBean implements IExecutionThreadBean {

    private final Long id;
    private final List<ICommandBean> commands;
    private final Integer maxWorkInterval;
    private final Long parentId;
    private final Long applicationId;
    private final Long applicationInstanceId;
    private final Date created;
    private volatile Thread thread;
    private volatile Long needStop;
    private volatile Date stop;

    public ExecutionThreadBean(Long id, List<ICommandBean> commands, Integer maxWorkInterval, Long parentId,
                               Long applicationId, Long applicationInstanceId) {
        this.id = id;
        // Copies the given list, so later changes to the caller's list do not reach the bean; a
        // null list throws NullPointerException here.
        this.commands = new CopyOnWriteArrayList<>(commands);
        this.maxWorkInterval = maxWorkInterval;
        this.parentId = parentId;
        this.applicationId = applicationId;
        this.applicationInstanceId = applicationInstanceId;
        // The creation time is taken at construction, not from the caller.
        this.created = new Date();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    /**
     * No check is made; a later call replaces the thread, null included.
     */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * The commands the thread was started with; the ones it adds later (next contexts) are in its
     * stock only.
     */
    @Override
    public List<ICommandBean> getCommands() {
        return commands;
    }

    @Override
    public Integer getMaxWorkInterval() {
        return maxWorkInterval;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public Long getApplicationId() {
        return applicationId;
    }

    @Override
    public Long getApplicationInstanceId() {
        return applicationInstanceId;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Long getNeedStop() {
        return needStop;
    }

    public void setNeedStop(Long needStop) {
        this.needStop = needStop;
    }

    @Override
    public Date getStop() {
        return stop;
    }

    public void setStop(Date stop) {
        this.stop = stop;
    }
}
