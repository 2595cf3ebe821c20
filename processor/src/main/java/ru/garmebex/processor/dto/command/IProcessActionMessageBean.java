/*
 * Bean-side message; unlike the stored message, it has no link back to its action.
 */
package ru.garmebex.processor.dto.command;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.processor.dto.IDateGet;

/**
 * One typed message of an action, at a position inside it.
 */
public interface IProcessActionMessageBean extends IMessage, IDateGet {
    Long getPosition();
}
