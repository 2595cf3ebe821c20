/*
 * Holds a process's fixed identity and its changing state, work time and stop date. The mutable
 * fields are volatile, so readers on other threads see the latest value. Adding work time is
 * synchronized because += reads and then writes, and two unsynchronized adds could lose one of
 * them.
 */
package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.UUID;

import ru.garmebex.processor.enumeration.ProcessState;

/**
 * A process; the engine moves its state, adds working time and sets the stop date.
 */
public class ProcessBean implements IProcessBean {

    private final Long id;
    private final String uuid;
    private final Long configurationId;
    private final Date created;
    private volatile ProcessState state;
    /**
     * Starts at 0 and is boxed by getWorkTime, so that getter never returns null.
     */
    private volatile long workTime;
    private volatile Date stop;

    /**
     * A new process in state START with a random uuid.
     */
    public ProcessBean(Long id, Long configurationId) {
        this.id = id;
        // A random uuid per bean, so two processes of the same configuration still differ.
        this.uuid = UUID.randomUUID().toString();
        this.configurationId = configurationId;
        this.created = new Date();
        this.state = ProcessState.START;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public ProcessState getState() {
        return state;
    }

    public void setState(ProcessState state) {
        this.state = state;
    }

    @Override
    public Long getConfigurationId() {
        return configurationId;
    }

    @Override
    public Long getWorkTime() {
        return workTime;
    }

    public synchronized void addWorkTime(long milliseconds) {
        workTime += milliseconds;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getStop() {
        return stop;
    }

    public void setStop(Date stop) {
        this.stop = stop;
    }
}
