package ru.garmebex.api.enumeration;

/**
 * Type of one data packet inside a command. Stored by ordinal.
 */
public enum ActionType {
    EXECUTE
}
