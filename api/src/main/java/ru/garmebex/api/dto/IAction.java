package ru.garmebex.api.dto;

import java.io.Serializable;
import java.util.List;

import ru.garmebex.api.enumeration.ActionType;

/**
 * One data packet inside a command: an action type and its ordered messages.
 */
public interface IAction extends Serializable {
    ActionType getType();

    List<IMessage> getMessages();
}
