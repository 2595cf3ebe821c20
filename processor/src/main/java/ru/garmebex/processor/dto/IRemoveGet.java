/*
 * Read-only access to the soft-deletion date of a stored object.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * A soft-deleted object: a non-null removal date means it is removed.
 */
public interface IRemoveGet {
    Date getRemove();
}
