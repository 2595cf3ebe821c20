/*
 * Read-only access to when a running object ended, null until then.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * A running object (thread, process); a non-null stop date means it has ended.
 */
public interface IStop {
    Date getStop();
}
