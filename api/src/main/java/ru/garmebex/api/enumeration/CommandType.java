package ru.garmebex.api.enumeration;

/**
 * Command sent to a configuration: EXECUTE runs an execution context, STOP ends the process.
 * Stored by ordinal.
 */
public enum CommandType {
    EXECUTE, STOP
}
