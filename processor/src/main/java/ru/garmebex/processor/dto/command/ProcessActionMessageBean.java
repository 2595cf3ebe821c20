/*
 * Holds one message of an action as an immutable value: a typed value, its position, its message
 * kind and two timestamps. The main constructor fills gaps with defaults. The copying constructor
 * routes a stored message through the main one, so a copy gets the same defaults for any null kind
 * or date.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;

/**
 * One typed message of an action.
 */
public class ProcessActionMessageBean implements IProcessActionMessageBean {
    private static final long serialVersionUID = 1L;

    private final ValueType type;
    /**
     * Held as given; the constructor does not check its class against type.
     */
    private final Object value;
    /**
     * Kept as given, null included; no default is applied here.
     */
    private final Long position;
    private final MessageType messageType;
    private final Date created;
    private final Date version;

    /**
     * A null message type becomes DATA and null dates become the current time.
     */
    public ProcessActionMessageBean(ValueType type, Object value, Long position, MessageType messageType, Date created, Date version) {
        this.type = type;
        this.value = value;
        this.position = position;
        this.messageType = messageType != null ? messageType : MessageType.DATA;
        // One shared instant, so a message built with both dates null gets equal created and
        // version times.
        Date now = new Date();
        this.created = created != null ? created : now;
        this.version = version != null ? version : now;
    }

    /**
     * Copies a stored message.
     */
    public ProcessActionMessageBean(IProcessActionMessage message) {
        this(message.getType(), message.getValue(), message.getPosition(), message.getMessageType(),
                message.getCreated(), message.getVersion());
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Long getPosition() {
        return position;
    }

    @Override
    public MessageType getMessageType() {
        return messageType;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getVersion() {
        return version;
    }
}
