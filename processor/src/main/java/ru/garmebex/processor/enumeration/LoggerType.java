/*
 * After INHERITED, the levels run from least to most verbose, from OFF through TRACE.
 */
package ru.garmebex.processor.enumeration;

/**
 * Log level of a configuration or an execution context, from OFF to TRACE; INHERITED takes the
 * level of the configuration. Stored by ordinal: new constants go at the end.
 */
public enum LoggerType {
    INHERITED, OFF, ERROR, WARN, INFO, DEBUG, TRACE
}
