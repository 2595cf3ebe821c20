package ru.garmebex.processor.dto;

/**
 * A stored object that is usable only while enabled and not removed.
 */
public interface ITools extends IEnableGet, IRemoveGet {
}
