/*
 * There are four element kinds, with ordinals following declaration order: SOURCE is 0 and
 * VALUE_ANY is 3.
 */
package ru.garmebex.remote.api.enumeration;

/**
 * Kind of an element of a module definition type: a source, an execution context, a value of a
 * given type, or a value of any type.
 */
public enum ElementType {
    SOURCE, EC, VALUE, VALUE_ANY
}
