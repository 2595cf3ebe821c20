/*
 * Describes one step of a command: its owning Command, its position, an action type, an ordered
 * list of ProcessActionMessage records, and version and created timestamps. Identity is the pair
 * (command, position). Both equals and hashCode use that pair, and the nested ElementPK key class
 * compares the same two fields, so a key and an entity built from the same values match. The
 * message list is exposed three ways: as the live concrete list, as the same list cast to the
 * interface element type, and as a fresh copy typed as IMessage.
 */
package ru.garmebex.core.dto.entity.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.command.IProcessAction;
import ru.garmebex.processor.dto.command.IProcessActionMessage;

public class ProcessAction implements IProcessAction, IDate, Serializable {

    /**
     * Composite key made of command and position. Fields are compared with Objects.equals, so two
     * keys whose fields are both null are equal.
     */
    public static class ElementPK implements Serializable {

        private Command command;

        private Long position;

        public ElementPK() {
        }

        public ElementPK(final Command command, final Long position) {
            this.command = command;
            this.position = position;
        }

        public Command getCommand() {
            return command;
        }

        public void setCommand(final Command command) {
            this.command = command;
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
            return Objects.equals(getCommand(), elementPK.getCommand()) && Objects.equals(getPosition(), elementPK.getPosition());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getCommand(), getPosition());
        }

    }

    @NotNull(message = "{error.value.null}")
    private Command command;

    @Min(value = 0, message = "{source.validator.position}")
    @NotNull(message = "{source.validator.position}")
    private Long position;

    @NotNull(message = "{error.enum.null}")
    private ActionType actionType;

    /**
     * Starts as an empty LinkedList, so getDataList returns null only if setDataList was given
     * null.
     */
    private List<ProcessActionMessage> dataList = new LinkedList<>();

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created = new Date();

    /**
     * The field initializer sets created and this constructor sets version, so a fresh action gets
     * both timestamps at about the same instant.
     */
    public ProcessAction() {
        version = new Date();
    }

    /**
     * Position is left null here and must be set before the NotNull and Min(0) constraints pass.
     */
    public ProcessAction(final Command command, final ActionType actionType) {
        this();
        this.command = command;
        this.actionType = actionType;
    }

    @Override
    public Command getCommand() {
        return command;
    }

    public void setCommand(final Command command) {
        this.command = command;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(final Long position) {
        this.position = position;
    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * The double cast returns the same list object as dataList, not a copy, so changes made
     * through either reference are visible through the other.
     */
    @SuppressWarnings("unchecked")
    public List<IProcessActionMessage> getDataListI() {
        return (List<IProcessActionMessage>) (List) dataList;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Returns the same field as getActionType.
     */
    public ActionType getType() {
        return actionType;
    }

    public List<ProcessActionMessage> getDataList() {
        return dataList;
    }

    public void setDataList(final List<ProcessActionMessage> dataList) {
        this.dataList = dataList;
    }

    /**
     * Copies the elements into a new ArrayList. Adding to or removing from the result leaves
     * dataList unchanged, but the message objects themselves are shared.
     */
    public List<IMessage> getMessages() {
        return new ArrayList<>(dataList);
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
     * Equality ignores actionType, dataList and the timestamps. Two actions whose command and
     * position are both null compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProcessAction that = (ProcessAction) o;
        return Objects.equals(getCommand(), that.getCommand()) && Objects.equals(getPosition(), that.getPosition());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCommand(), getPosition());
    }

    /**
     * The text includes position, action type and both dates, but not the command or the message
     * list.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProcessAction{");
        sb.append("position=").append(position);
        sb.append(", actionType=").append(actionType);
        sb.append(", version=").append(version);
        sb.append(", created=").append(created);
        sb.append('}');
        return sb.toString();
    }

}
