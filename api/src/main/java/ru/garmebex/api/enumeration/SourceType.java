package ru.garmebex.api.enumeration;

/**
 * Kind of an execution context input. Stored by ordinal: new constants go at the end.
 */
public enum SourceType {
    MODULE_CONFIGURATION, EXECUTION_CONTEXT, STATIC_VALUE, CALLER, CALLER_RELATIVE_NAME, OBJECT_ARRAY, MULTIPART
}
