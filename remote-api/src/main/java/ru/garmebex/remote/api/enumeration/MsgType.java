/*
 * There are three message kinds, each used with an owner id by the message methods of RmiFacade.
 */
package ru.garmebex.remote.api.enumeration;

/**
 * Kind of a stored message a remote client edits by owner id.
 */
public enum MsgType {
    APPLICATION_DESCRIPTION, APPLICATION_LICENSE, APPLICATION_SETTING_DESCRIPTION
}
