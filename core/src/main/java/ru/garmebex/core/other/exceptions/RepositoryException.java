/*
 * Unchecked storage error that carries a message and the I/O error that caused it.
 */
package ru.garmebex.core.other.exceptions;

/**
 * Storage failure of a repository, wrapping the I/O error of the underlying store. Unchecked, so
 * repository methods keep their plain signatures.
 */
public class RepositoryException extends RuntimeException {

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

}
