/*
 * Lists the kinds a module definition can have; MODULE is the only one.
 */
package ru.garmebex.core.other.enumeration.module;

/**
 * Kind of a module definition. Converted to the remote-api ModuleType of the same name.
 */
public enum ModuleType {
    MODULE
}
