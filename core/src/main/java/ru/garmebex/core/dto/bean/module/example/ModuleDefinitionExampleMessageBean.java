/*
 * Carries one example message: its message type plus a typed value, with an id and date stamps.
 * The copy and entity constructors both pass straight to the six-argument constructor, which
 * applies the defaults in one place. Equality and hashing use only the id, with an exact class
 * match.
 */
package ru.garmebex.core.dto.bean.module.example;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleMessage;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public class ModuleDefinitionExampleMessageBean implements IIdGet, IDateGet, IValue {

    private Long id;
    private MessageType messageType;
    private ValueType type;
    private Object value;
    private Date version;
    private Date created;

    public ModuleDefinitionExampleMessageBean(Long id, MessageType messageType, ValueType type, Object value, Date version, Date created) {
        this.id = id;
        // The message type and the value are stored even when null, because only the type and the
        // stamps get defaults.
        this.messageType = messageType;
        // A null value type becomes STRING.
        this.type = type != null ? type : ValueType.STRING;
        this.value = value;
        // A null stamp is replaced by the current time, so copying a message whose version is null
        // gives the copy a version that the source does not have.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    /**
     * The copy shares its value object and its Date instances with the source message, because the
     * constructor copies nothing deeper than the references.
     */
    public ModuleDefinitionExampleMessageBean(ModuleDefinitionExampleMessageBean moduleDefinitionExampleMessage) {
        this(moduleDefinitionExampleMessage.getId(),
                moduleDefinitionExampleMessage.getMessageType(),
                moduleDefinitionExampleMessage.getType(),
                moduleDefinitionExampleMessage.getValue(),
                moduleDefinitionExampleMessage.getVersion(),
                moduleDefinitionExampleMessage.getCreated());
    }

    public ModuleDefinitionExampleMessageBean(ModuleDefinitionExampleMessage moduleDefinitionExampleMessage) {
        this(moduleDefinitionExampleMessage.getId(),
                moduleDefinitionExampleMessage.getMessageType(),
                moduleDefinitionExampleMessage.getType(),
                moduleDefinitionExampleMessage.getValue(),
                moduleDefinitionExampleMessage.getVersion(),
                moduleDefinitionExampleMessage.getCreated());
    }

    @Override
    public Long getId() {
        return id;
    }

    public MessageType getMessageType() {
        return messageType;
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
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        ModuleDefinitionExampleMessageBean that = (ModuleDefinitionExampleMessageBean) o;

        // Two messages with null ids are equal, and both then hash to 31 through Objects.hash.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
