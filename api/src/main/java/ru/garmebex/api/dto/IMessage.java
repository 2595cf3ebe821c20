package ru.garmebex.api.dto;

import ru.garmebex.api.enumeration.MessageType;

/**
 * One typed message inside an action of a command.
 */
public interface IMessage extends IValue {
    MessageType getMessageType();
}
