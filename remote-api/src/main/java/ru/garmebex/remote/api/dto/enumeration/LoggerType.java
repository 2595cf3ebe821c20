/*
 * Constants run from INHERITED and OFF to ever more detail at TRACE; names must match the
 * processor's exactly.
 */
package ru.garmebex.remote.api.dto.enumeration;

/**
 * Log level of a module configuration or an execution context; INHERITED takes the level of
 * the configuration. Mirrors the processor's LoggerType constant for constant, converted by name.
 */
public enum LoggerType {
    INHERITED, OFF, ERROR, WARN, INFO, DEBUG, TRACE
}
