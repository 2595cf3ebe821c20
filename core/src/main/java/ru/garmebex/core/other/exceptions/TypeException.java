/*
 * Unchecked exception that holds only a message, with no cause attached.
 */
package ru.garmebex.core.other.exceptions;

/**
 * A value whose type does not match the type of the setting it is meant for.
 */
public class TypeException extends RuntimeException {

    public TypeException(String message) {
        super(message);
    }

}
