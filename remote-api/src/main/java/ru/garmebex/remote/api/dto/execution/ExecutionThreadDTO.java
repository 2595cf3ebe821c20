/*
 * Reports one engine thread with its commands, owning application and instance, and start and stop
 * times, as a mutable Lombok bean filled by a single all-argument constructor.
 */
package ru.garmebex.remote.api.dto.execution;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A thread of the execution engine running commands. timeWork is the thread's CPU time in
 * milliseconds; commands is null when the thread has none.
 */
@Getter
@Setter
public class ExecutionThreadDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private List<CommandDTO> commands;
    private Integer maxWorkInterval;
    /**
     * Boxed, so it may be null as well as zero; a reader must check before unboxing.
     */
    private Long timeWork;
    private Long parentId;
    private Long applicationId;
    private Long applicationInstanceId;
    private Date created;
    private Date stop;

    /**
     * Stores each argument as given: commands is neither copied nor replaced by an empty list, so
     * readers must test it for null before iterating.
     */
    public ExecutionThreadDTO(Long id, List<CommandDTO> commands, Integer maxWorkInterval, Long timeWork,
                              Long parentId, Long applicationId, Long applicationInstanceId, Date created,
                              Date stop) {
        this.id = id;
        this.commands = commands;
        this.maxWorkInterval = maxWorkInterval;
        this.timeWork = timeWork;
        this.parentId = parentId;
        this.applicationId = applicationId;
        this.applicationInstanceId = applicationInstanceId;
        this.created = created;
        this.stop = stop;
    }
}
