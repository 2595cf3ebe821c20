/*
 * Conversion by name requires these three names to equal the processor's.
 */
package ru.garmebex.remote.api.dto.enumeration;

/**
 * State of a running module instance. Mirrors the processor's ProcessState constant for
 * constant, converted by name.
 */
public enum ProcessState {
    START, WORK, STOP
}
