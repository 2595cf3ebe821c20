/*
 * Reports a module process with its state, configuration and times, as a mutable Lombok bean
 * filled by one all-argument constructor.
 */
package ru.garmebex.remote.api.dto.execution;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.enumeration.ProcessState;

/**
 * A running module instance serving one configuration. The core finds a process again by
 * comparing ids with equals, so id is boxed like the engine's. workTime is the accumulated work
 * time.
 */
@Getter
@Setter
public class ProcessDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Compare with equals, not ==: boxed Longs are cached only from -128 to 127, so two Long
     * objects holding 1000 are different references.
     */
    private Long id;
    private String uuid;
    private ProcessState state;
    private ModuleConfigurationDTO configuration;
    /**
     * Boxed and stored unchecked, so a reader must allow for null before unboxing.
     */
    private Long workTime;
    private Date created;
    private Date stop;

    public ProcessDTO(Long id, String uuid, ProcessState state, ModuleConfigurationDTO configuration, Long workTime,
                      Date created, Date stop) {
        this.id = id;
        this.uuid = uuid;
        this.state = state;
        this.configuration = configuration;
        this.workTime = workTime;
        this.created = created;
        this.stop = stop;
    }
}
