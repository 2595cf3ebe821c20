package ru.garmebex.api.enumeration;

/**
 * Element type of an ObjectArray and type tag of an ObjectField: one per scalar ValueType, plus
 * OBJECT_ELEMENT for a record of named fields.
 */
public enum ObjectType {
    STRING, INTEGER, LONG, DOUBLE, BOOLEAN, BYTES, OBJECT_ARRAY, OBJECT_ELEMENT
}
