package ru.garmebex.processor.ext;

/**
 * The core's handlers of processor events.
 */
public interface EventExtTools {
    /**
     * Handles an event; events the core has no handler for are ignored.
     */
    void publishEvent(Object event);
}
