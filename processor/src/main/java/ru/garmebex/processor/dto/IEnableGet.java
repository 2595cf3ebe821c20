/*
 * Read-only access to an enable flag that may also be null.
 */
package ru.garmebex.processor.dto;

/**
 * An object that can be switched off; only Boolean.TRUE counts as enabled.
 */
public interface IEnableGet {
    Boolean getEnable();
}
