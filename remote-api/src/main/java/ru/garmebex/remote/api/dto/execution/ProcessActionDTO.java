/*
 * Holds one numbered action of a command with its message list, as a mutable Lombok bean built by
 * one all-argument constructor.
 */
package ru.garmebex.remote.api.dto.execution;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.ActionType;

/**
 * One data packet of a command. messages is null where the core left the messages out (a
 * reference), and an empty list where the action has none, so a null list is not normalised.
 */
@Getter
@Setter
public class ProcessActionDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Link to the owning command; equality is by reference, since no equals is generated.
     */
    private CommandDTO command;
    private Long position;
    private ActionType actionType;
    private List<ProcessActionMessageDTO> messages;
    private Date created;

    public ProcessActionDTO(CommandDTO command, Long position, ActionType actionType,
                            List<ProcessActionMessageDTO> messages, Date created) {
        this.command = command;
        this.position = position;
        this.actionType = actionType;
        // Assigned without a null check or a copy, so the reference-versus-empty distinction
        // reaches the reader unchanged.
        this.messages = messages;
        this.created = created;
    }
}
