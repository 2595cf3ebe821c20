package ru.garmebex.api.enumeration;

/**
 * Type of a message inside an action. Stored by ordinal.
 */
public enum MessageType {
    DATA, INFO
}
