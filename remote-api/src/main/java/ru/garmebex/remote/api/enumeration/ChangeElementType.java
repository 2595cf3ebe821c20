/*
 * There are eight constants; because ordinals are stored, reordering or inserting here changes
 * what stored data means.
 */
package ru.garmebex.remote.api.enumeration;

/**
 * Kind of element an application change element edits. Stored by ordinal: new constants go at
 * the end.
 */
public enum ChangeElementType {
    MANAGED_EXECUTION_CONTEXTS, MANAGED_CONFIGURATIONS, SOURCES, SOURCE_VALUE, SOURCE_CALLER, SETTINGS, FILE,
    FILE_DOWNLOADER
}
