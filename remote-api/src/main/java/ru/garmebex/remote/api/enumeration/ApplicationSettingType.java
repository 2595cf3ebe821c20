/*
 * WORK_DIRECTORY, ordinal 2, is the constant that data older than format version 8 never contains.
 */
package ru.garmebex.remote.api.enumeration;

/**
 * What an application setting exposes. Stored by ordinal: new constants go at the end; data
 * older than format version 8 knows only SETTING and VARIABLE.
 */
public enum ApplicationSettingType {
    SETTING, VARIABLE, WORK_DIRECTORY
}
