/*
 * The write side of IRemoveGet, so a stored object can be soft-deleted.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * A soft-deleted object whose removal date can be set.
 */
public interface IRemove extends IRemoveGet {
    void setRemove(Date remove);
}
