/*
 * Single publishing entry point; an event is a plain object of any type.
 */
package ru.garmebex.processor.service;

/**
 * The event bus of the processor. Every event also reaches the core's handlers.
 */
public interface EventService {
    void publishEvent(Object event);
}
