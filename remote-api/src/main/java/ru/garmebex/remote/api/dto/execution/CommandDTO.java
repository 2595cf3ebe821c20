/*
 * Serializable carrier of one command, built whole or as a lighter reference. Unlike
 * ApplicationDTO, it never defaults its list: processActions stays exactly what was passed, null
 * included. parent and executionContext are nested DTOs, so serializing a command also carries
 * their graphs.
 */
package ru.garmebex.remote.api.dto.execution;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;

/**
 * A command of a configuration: identified by configuration and position, optionally run for an
 * execution context, with the process actions (results) it produced. A rejected command carries
 * its reject time and text.
 */
@Getter
@Setter
public class CommandDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private ModuleConfigurationDTO configuration;
    private Long position;
    private CommandType type;
    private ExecutionContextDTO executionContext;
    /**
     * Not defaulted to an empty list; the reference constructor leaves it null, so readers must
     * check before iterating.
     */
    private List<ProcessActionDTO> processActions;
    private Date reject;
    /**
     * Set independently of reject; the constructor never checks that both are given together.
     */
    private String rejectText;
    /**
     * Same type as this class, so serialization follows the whole chain of parent commands.
     */
    private CommandDTO parent;
    private Long threadId;
    private Date created;

    public CommandDTO(ModuleConfigurationDTO configuration, Long position, CommandType type,
                      ExecutionContextDTO executionContext, List<ProcessActionDTO> processActions, Date reject,
                      String rejectText, CommandDTO parent, Long threadId, Date created) {
        this.configuration = configuration;
        this.position = position;
        this.type = type;
        this.executionContext = executionContext;
        this.processActions = processActions;
        this.reject = reject;
        this.rejectText = rejectText;
        this.parent = parent;
        this.threadId = threadId;
        this.created = created;
    }

    /**
     * A reference to a command, without actions, parent, reject data or creation time.
     */
    public CommandDTO(ModuleConfigurationDTO configuration, Long position, CommandType type,
                      ExecutionContextDTO executionContext, Long threadId) {
        // Passes null for processActions, reject, rejectText, parent and created, but keeps
        // threadId. A reference built with position 3 therefore has null getProcessActions() and
        // getReject().
        this(configuration, position, type, executionContext, null, null, null, null, threadId, null);
    }
}
