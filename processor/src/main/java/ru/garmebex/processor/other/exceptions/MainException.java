/*
 * Root unchecked exception of the processor; catching it covers ArgumentException and
 * NotFindException, and the second constructor wraps a lower-level cause.
 */
package ru.garmebex.processor.other.exceptions;

/**
 * Base of the processor's exceptions. Unchecked, since it is thrown from lambdas and from methods
 * without throws clauses.
 */
public class MainException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MainException(String message) {
        super(message);
    }

    public MainException(String message, Throwable cause) {
        super(message, cause);
    }
}
