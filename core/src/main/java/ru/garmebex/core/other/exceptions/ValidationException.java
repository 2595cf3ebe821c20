/*
 * Unchecked validation error that keeps the Bean Validation violations when there are any and
 * always has a readable message. The set constructor builds the message from the violations. The
 * text constructor keeps the given message and stores an empty set.
 */
package ru.garmebex.core.other.exceptions;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

/**
 * Bean Validation failure, or a failed business restriction given as plain text. The message
 * lists every violation as "Class.property: message", joined with "; ".
 */
public class ValidationException extends RuntimeException {

    /**
     * Transient: violations hold the validated beans, which need not be serializable, while the
     * exception may be sent to a remote client. The message keeps their text.
     */
    private final transient Set<ConstraintViolation<Object>> violations;

    public ValidationException(Set<ConstraintViolation<Object>> violations) {
        super(buildMessage(violations));
        // A null set is stored as empty, so getViolations has a set to return on this instance.
        this.violations = violations != null ? violations : Collections.emptySet();
    }

    public ValidationException(String message) {
        super(message);
        this.violations = Collections.emptySet();
    }

    /**
     * Empty when the exception was built from a text, or after it was deserialized.
     */
    public Set<ConstraintViolation<Object>> getViolations() {
        return violations != null ? violations : Collections.emptySet();
    }

    /**
     * Example: violations on A.y with message "empty" and on B.x with message "bad" give "A.y:
     * empty; B.x: bad", whatever order the set iterates in.
     */
    private static String buildMessage(Set<ConstraintViolation<Object>> violations) {
        // Null and empty sets both give the fixed text, so this constructor never passes a null
        // message to super.
        if (violations == null || violations.isEmpty()) {
            return "validation error";
        }
        // Sorted, so the same violations always give the same text.
        return violations.stream()
                .map(v -> v.getRootBeanClass().getSimpleName() + "." + v.getPropertyPath() + ": " + v.getMessage())
                .sorted()
                .collect(Collectors.joining("; "));
    }

}
