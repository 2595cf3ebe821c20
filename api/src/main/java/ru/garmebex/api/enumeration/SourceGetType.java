package ru.garmebex.api.enumeration;

/**
 * How a context source takes the commands of its source: NEW and NEW_ALL the ones after the last
 * taken position, LAST the last countLast values. Stored by ordinal.
 */
public enum SourceGetType {
    NEW, NEW_ALL, LAST
}
