/*
 * Unchecked MainException for bad or missing input, built with a generic message, one message, or
 * several message parts.
 */
package ru.garmebex.processor.other.exceptions;

/**
 * A wrong or missing argument. The message names the argument or the broken rule.
 */
public class ArgumentException extends MainException {
    private static final long serialVersionUID = 1L;

    public ArgumentException() {
        super("wrong argument");
    }

    public ArgumentException(String message) {
        super(message);
    }

    /**
     * The parts are joined with ", " into the message.
     */
    public ArgumentException(String[] messages) {
        // For example {"url", "name"} gives "url, name", and an empty array gives an empty
        // message.
        super(String.join(", ", messages));
    }
}
