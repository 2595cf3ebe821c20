/*
 * Storage-side action of a stored command; ProcessActionBean copies one into a bean, taking its
 * messages from getDataListI.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.enumeration.ActionType;

/**
 * A stored action of a stored command.
 */
public interface IProcessAction extends IAction {
    ICommandPrivate getCommand();

    /**
     * The position ProcessActionBean copies into its bean.
     */
    Long getPosition();

    ActionType getActionType();

    List<IProcessActionMessage> getDataListI();

    Date getCreated();

    Date getVersion();
}
