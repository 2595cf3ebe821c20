/*
 * Conversion by name means ON_DEMAND and SYSTEM must keep the processor's exact spelling.
 */
package ru.garmebex.remote.api.dto.enumeration;

/**
 * What starts an execution context: ON_DEMAND a command, SYSTEM the engine's own ticking. Mirrors
 * the processor's TriggerType constant for constant, converted by name.
 */
public enum TriggerType {
    ON_DEMAND, SYSTEM
}
