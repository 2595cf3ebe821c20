/*
 * Two trigger kinds; only SYSTEM contexts are returned by findAllSystem in the execution context
 * storage.
 */
package ru.garmebex.processor.enumeration;

/**
 * What starts an execution context: ON_DEMAND runs only when asked (by a caller, an application,
 * a preceding context or an event), SYSTEM also every systemTriggerInterval scheduler ticks while
 * enabled. Stored by ordinal: new constants go at the end.
 */
public enum TriggerType {
    ON_DEMAND, SYSTEM
}
