/*
 * Bean-side action that links back to its ICommandBean; ProcessActionBean implements it.
 */
package ru.garmebex.processor.dto.command;

import java.util.List;

import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.IDateGet;

/**
 * One data packet of a command: an action type and its ordered messages.
 */
public interface IProcessActionBean extends IDateGet {
    ICommandBean getCommand();

    Long getPosition();

    ActionType getActionType();

    List<IProcessActionMessageBean> getDataList();
}
