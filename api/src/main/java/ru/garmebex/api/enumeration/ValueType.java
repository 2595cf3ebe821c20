package ru.garmebex.api.enumeration;

/**
 * Type tag of every stored value (settings, variables, source values, messages).
 * Stored by ordinal: new constants go at the end.
 */
public enum ValueType {
    STRING, INTEGER, LONG, DOUBLE, BOOLEAN, BYTES, OBJECT_ARRAY
}
