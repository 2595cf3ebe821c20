/*
 * One constant, MODULE, is the only module kind declared.
 */
package ru.garmebex.remote.api.enumeration;

/**
 * Kind of a module definition.
 */
public enum ModuleType {
    MODULE
}
