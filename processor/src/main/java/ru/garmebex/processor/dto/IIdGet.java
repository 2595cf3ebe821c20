/*
 * Read-only numeric identity shared by every stored object here.
 */
package ru.garmebex.processor.dto;

/**
 * An object with a numeric identifier; a null id means the object is not stored yet.
 */
public interface IIdGet {
    Long getId();
}
