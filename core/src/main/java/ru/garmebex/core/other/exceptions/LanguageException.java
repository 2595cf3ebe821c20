/*
 * Unchecked error of the configuration language that carries a message and its underlying cause.
 */
package ru.garmebex.core.other.exceptions;

/**
 * Error while parsing or applying configuration-language code. Unchecked, so the parser can keep
 * it as its last error and the language service can throw it from lambdas.
 */
public class LanguageException extends RuntimeException {

    public LanguageException(String message, Throwable cause) {
        super(message, cause);
    }

}
