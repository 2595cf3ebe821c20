/*
 * Unchecked MainException for lookups of a missing or removed object; it carries a message but no
 * cause.
 */
package ru.garmebex.processor.other.exceptions;

/**
 * An object that was asked for does not exist (or is removed). The message names what was not
 * found.
 */
public class NotFindException extends MainException {
    private static final long serialVersionUID = 1L;

    public NotFindException(String message) {
        super(message);
    }
}
