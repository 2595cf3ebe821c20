/*
 * Holds a single constant; adding one needs the same name on the processor side.
 */
package ru.garmebex.remote.api.dto.enumeration;

/**
 * Subtype of a module setting value. Mirrors the processor's ModuleValueType constant for
 * constant, converted by name.
 */
public enum ModuleValueType {
    DEFAULT
}
