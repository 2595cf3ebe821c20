/*
 * Describes an execution context and the links it holds to other contexts and to module
 * configurations, as a mutable Lombok bean with a getter and setter per field. The full
 * constructor fills every field, while the four-argument one delegates to it with nulls, so even a
 * reference has three empty lists and never null ones. Nothing stops a list from holding this same
 * context, and since no equals or toString is generated, such cycles cause no recursion in this
 * class.
 */
package ru.garmebex.remote.api.dto.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.enumeration.LoggerType;
import ru.garmebex.remote.api.dto.enumeration.TriggerType;

/**
 * An execution context: a named entry point of a module configuration, with the contexts it
 * calls (executionContextList), the configurations it manages and the contexts run after it
 * (nextExecutionContextList).
 */
@Getter
@Setter
public class ExecutionContextDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ModuleConfigurationDTO configuration;
    private String name;
    private String type;
    private List<ExecutionContextDTO> executionContextList;
    private List<ModuleConfigurationDTO> managedConfigurationList;
    private List<ExecutionContextDTO> nextExecutionContextList;
    private Integer maxWorkInterval;
    private TriggerType triggerType;
    private Integer systemTriggerInterval;
    private LoggerType loggerType;
    private Boolean enable;
    private Date created;
    private Date remove;

    /**
     * Null lists become empty mutable lists: the core passes null for a context without links,
     * while create and update read every list unconditionally.
     */
    public ExecutionContextDTO(Long id, ModuleConfigurationDTO configuration, String name, String type,
                               List<ExecutionContextDTO> executionContextList,
                               List<ModuleConfigurationDTO> managedConfigurationList,
                               List<ExecutionContextDTO> nextExecutionContextList, Integer maxWorkInterval,
                               TriggerType triggerType, Integer systemTriggerInterval, LoggerType loggerType,
                               Boolean enable, Date created, Date remove) {
        this.id = id;
        this.configuration = configuration;
        this.name = name;
        this.type = type;
        // Given lists are stored as the same objects rather than copied; only a null argument
        // produces a fresh ArrayList, one per field, so two null arguments never end up sharing
        // one list.
        this.executionContextList = executionContextList != null ? executionContextList : new ArrayList<>();
        this.managedConfigurationList = managedConfigurationList != null ? managedConfigurationList : new ArrayList<>();
        this.nextExecutionContextList = nextExecutionContextList != null ? nextExecutionContextList : new ArrayList<>();
        this.maxWorkInterval = maxWorkInterval;
        this.triggerType = triggerType;
        this.systemTriggerInterval = systemTriggerInterval;
        this.loggerType = loggerType;
        this.enable = enable;
        this.created = created;
        this.remove = remove;
    }

    /**
     * A reference to a context: identity, owning configuration, name and type.
     */
    public ExecutionContextDTO(Long id, ModuleConfigurationDTO configuration, String name, String type) {
        // Every other field stays null, including maxWorkInterval, triggerType, loggerType and
        // enable, so a reader of such a reference must not unbox enable or maxWorkInterval without
        // a null check.
        this(id, configuration, name, type, null, null, null, null, null, null, null, null, null, null);
    }
}
