/*
 * Value-backed entity for one message of a module example. The constructor fills in defaults for
 * the message type and the value type, parses the value text into that type and stamps both dates.
 * Equality and hashing rest on the id alone, and the id is only ever set through setId.
 */
package ru.garmebex.core.dto.entity.module.example;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.Value;

/**
 * Message of a module example, either in an example's output or in a source action. The value is
 * given as text, as written in the module's properties.xml, and parsed into its type. Example
 * parts are never given ids, so the id usually stays null.
 */
public class ModuleDefinitionExampleMessage extends Value implements IId, IDate, Serializable {

    private Long id;

    @NotNull(message = "{error.enum.null}")
    private MessageType messageType;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * A null message type becomes DATA, as in ProcessActionMessage, and a null type STRING.
     */
    public ModuleDefinitionExampleMessage(MessageType messageType, ValueType type, String value) {
        this.messageType = messageType != null ? messageType : MessageType.DATA;
        // The fallback type is chosen before parsing, so the same type is used both to parse the
        // text and to tag the stored value. For example, a null type with text 5 stores the string
        // 5 as STRING.
        ValueType valueType = type != null ? type : ValueType.STRING;
        // A parse failure is not caught here, unlike in the setting and variable classes, so it
        // reaches the caller exactly as ValueUtils throws it.
        setValueObject(valueType, ValueUtils.createObjectVariableFromString(valueType, value));
        this.version = new Date();
        this.created = new Date();
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Only the id counts; messages with null ids are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionExampleMessage that = (ModuleDefinitionExampleMessage) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals. Changing the id while the message is in a hash set
        // or used as a map key makes it unfindable there.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
