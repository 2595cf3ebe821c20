package ru.garmebex.api.enumeration;

/**
 * Filters applied to the values of a context source. Stored by ordinal.
 */
public enum SourceFilterType {
    POSITION, NUMBER, STRING_EQUAL, STRING_CONTAIN, OBJECT_PATHS
}
