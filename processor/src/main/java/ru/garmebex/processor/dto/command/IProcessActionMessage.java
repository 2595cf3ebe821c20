/*
 * Storage-side message that links back to the stored action holding it.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;

import ru.garmebex.api.dto.IMessage;

/**
 * A stored message of a stored action.
 */
public interface IProcessActionMessage extends IMessage {
    IProcessAction getProcessAction();

    /**
     * The message's place inside its action.
     */
    Long getPosition();

    Date getCreated();

    Date getVersion();
}
