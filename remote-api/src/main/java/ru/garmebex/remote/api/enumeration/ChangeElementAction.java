/*
 * There are three constants; their ordinals 0, 1 and 2 follow the declaration order.
 */
package ru.garmebex.remote.api.enumeration;

/**
 * What an application change element does with its target. Stored by ordinal: new constants go at
 * the end.
 */
public enum ChangeElementAction {
    INSERT, UPDATE, DELETE
}
