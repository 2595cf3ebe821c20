/*
 * Has a single constant, DEFAULT, so every setting carries the same sub type.
 */
package ru.garmebex.processor.enumeration;

/**
 * Sub type of a module setting value, refining its ValueType. Stored by ordinal: new constants go
 * at the end.
 */
public enum ModuleValueType {
    DEFAULT
}
