/*
 * Models one entry in a ProcessAction's message list. It extends Value, whose setType and
 * setDataObjectCache carry the entry's value type and payload. An entry is identified by its
 * owning action plus its position, and ElementPK mirrors that pair. Each shorter constructor
 * chains into the five-argument one, except the copy constructor, which builds the entry one
 * position after a given entry. prepareForSaveInDB turns the current value into bytes through
 * ValueUtils and passes them to setData, so it must be called again if the value changes
 * afterwards.
 */
package ru.garmebex.core.dto.entity.execution;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.dto.command.IProcessActionMessage;

public class ProcessActionMessage extends Value implements IProcessActionMessage, IDate, Serializable {

    /**
     * Because equality includes the ProcessAction, and ProcessAction compares command and
     * position, key equality effectively depends on command, action position and message position.
     */
    public static class ElementPK implements Serializable {

        private ProcessAction processAction;

        private Long position;

        public ElementPK() {
        }

        public ElementPK(final ProcessAction processAction, final Long position) {
            this.processAction = processAction;
            this.position = position;
        }

        public ProcessAction getProcessAction() {
            return processAction;
        }

        public void setProcessAction(final ProcessAction processAction) {
            this.processAction = processAction;
        }

        public Long getPosition() {
            return position;
        }

        public void setPosition(final Long position) {
            this.position = position;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final ElementPK elementPK = (ElementPK) o;
            return Objects.equals(getProcessAction(), elementPK.getProcessAction()) && Objects.equals(getPosition(), elementPK.getPosition());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getProcessAction(), getPosition());
        }

    }

    @NotNull(message = "{error.id.null}")
    private ProcessAction processAction;

    @Min(value = 0, message = "{source.validator.position}")
    @NotNull(message = "{source.validator.position}")
    private Long position;

    /**
     * Defaults to DATA; the two-argument constructor passes DATA explicitly as well.
     */
    @NotNull(message = "{error.enum.null}")
    private MessageType messageType = MessageType.DATA;

    /**
     * Both dates are set when the object is built, and the copy constructor replaces them with
     * copies of the source's dates.
     */
    @NotNull(message = "{error.date.null}")
    private Date version = new Date();

    @NotNull(message = "{error.date.null}")
    private Date created = new Date();

    public ProcessActionMessage() {
    }

    /**
     * The type is set before the value is cached. The shorter constructors pass null for
     * processAction and position, so those must be assigned before the NotNull constraints hold.
     */
    public ProcessActionMessage(final ProcessAction processAction, final Long position, final MessageType messageType, final ValueType type, final Object value) {
        this();
        this.processAction = processAction;
        this.position = position;
        this.messageType = messageType;
        this.setType(type);
        this.setDataObjectCache(value);
    }

    public ProcessActionMessage(final MessageType messageType, final ValueType type, final Object value) {
        this(null, null, messageType, type, value);
    }

    public ProcessActionMessage(ValueType type, Object value) {
        this(MessageType.DATA, type, value);
    }

    /**
     * Builds the entry that follows the given one: the same action, position plus one, the same
     * type and value. For example, copying the entry at position 3 gives position 4. The dates
     * become new Date objects, so mutating one entry's Date does not affect the other. Any null
     * field in the source keeps this object's default instead (DATA, or the current time).
     */
    public ProcessActionMessage(final ProcessActionMessage data) {
        this();
        if (data.processAction != null)
            this.processAction = data.processAction;

        if (data.position != null)
            this.position = data.position + 1;

        if (data.messageType != null)
            this.messageType = data.messageType;

        if (data.version != null)
            this.version = new Date(data.version.getTime());

        if (data.created != null)
            this.created = new Date(data.created.getTime());

        this.setType(data.getType());
        this.setDataObjectCache(data.getValue());
    }

    /**
     * With a null value it returns early and leaves whatever data was set before untouched.
     */
    public void prepareForSaveInDB() {
        Object value = getValue();
        if (value == null)
            return;
        setData(ValueUtils.valueToBytes(getType(), value));
    }

    @Override
    public ProcessAction getProcessAction() {
        return processAction;
    }

    public void setProcessAction(final ProcessAction processAction) {
        this.processAction = processAction;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(final Long packetInIterationCounter) {
        this.position = packetInIterationCounter;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType type) {
        this.messageType = type;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(final Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    /**
     * Returns the version date, not the created date.
     */
    public Date getDate() {
        return getVersion();
    }

    /**
     * Message type, value and dates play no part in equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProcessActionMessage message = (ProcessActionMessage) o;
        return Objects.equals(getProcessAction(), message.getProcessAction()) && Objects.equals(getPosition(), message.getPosition());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getProcessAction(), getPosition());
    }

    /**
     * If position is null, the %d conversion prints "null" instead of throwing.
     */
    @Override
    public String toString() {
        return String.format("ProcessActionMessage{ %d, %s, %s, %s, %s, %s }",
                getPosition(), getMessageType(), getType(), getValue(), getVersion(), getCreated());
    }

}
