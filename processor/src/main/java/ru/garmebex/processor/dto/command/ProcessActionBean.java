/*
 * An immutable bean for one action of a command. It is built either from its parts or by copying a
 * stored IProcessAction together with its messages. It is the kind of element a command's
 * getProcessActions list holds.
 */
package ru.garmebex.processor.dto.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.ActionType;

/**
 * One data packet of a command with its messages.
 */
public class ProcessActionBean implements IProcessActionBean {

    /**
     * The owning command, passed in by the caller rather than taken from a stored action.
     */
    private final ICommandBean command;
    private final Long position;
    private final ActionType actionType;
    private final List<IProcessActionMessageBean> dataList;
    private final Date created;
    private final Date version;

    /**
     * A null message list becomes an empty one and null dates become the current time.
     */
    public ProcessActionBean(ICommandBean command, Long position, ActionType actionType,
                             List<IProcessActionMessageBean> dataList, Date created, Date version) {
        this.command = command;
        this.position = position;
        this.actionType = actionType;
        // The given list is kept as it is, not copied, so getDataList returns the caller's list.
        this.dataList = dataList != null ? dataList : new ArrayList<>();
        // One timestamp serves both defaults, so an action built without dates has created equal
        // to version.
        Date now = new Date();
        this.created = created != null ? created : now;
        this.version = version != null ? version : now;
    }

    /**
     * Copies a stored action, with its messages, into a bean of the given command.
     */
    public ProcessActionBean(ICommandBean command, IProcessAction action) {
        // Each stored message becomes a ProcessActionMessageBean in the same order; the stored
        // action's own command is not used, only the bean command passed in.
        this(command, action.getPosition(), action.getActionType(),
                action.getDataListI().stream().map(ProcessActionMessageBean::new).collect(Collectors.toList()),
                action.getCreated(), action.getVersion());
    }

    @Override
    public ICommandBean getCommand() {
        return command;
    }

    @Override
    public Long getPosition() {
        return position;
    }

    @Override
    public ActionType getActionType() {
        return actionType;
    }

    @Override
    public List<IProcessActionMessageBean> getDataList() {
        return dataList;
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
