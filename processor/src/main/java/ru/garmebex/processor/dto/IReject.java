/*
 * The write side of IRejectGet, so a stored object can be marked refused.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * A stored object whose reject date and reason can be set.
 */
public interface IReject extends IRejectGet {
    void setReject(Date reject);

    void setRejectText(String rejectText);
}
