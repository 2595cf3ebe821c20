/*
 * Holds one message of a process action: a value with its ValueType tag, its position and its
 * MessageType, as a mutable Lombok bean set by one constructor.
 */
package ru.garmebex.remote.api.dto.execution;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;

/**
 * One typed message of a process action.
 */
@Getter
@Setter
public class ProcessActionMessageDTO implements IMessage {
    private static final long serialVersionUID = 1L;

    private ValueType type;
    /**
     * Typed as Object, so nothing here ties value to type; a reader casts it according to type.
     */
    private Object value;
    private Long position;
    private MessageType messageType;
    private Date created;

    public ProcessActionMessageDTO(ValueType type, Object value, Long position, MessageType messageType,
                                   Date created) {
        this.type = type;
        this.value = value;
        this.position = position;
        this.messageType = messageType;
        this.created = created;
    }
}
