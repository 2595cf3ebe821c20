/*
 * Write side of the version date that IDateGet reads.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * A stored entity whose version date is refreshed on every saved change.
 */
public interface IDate {
    void setVersion(Date version);
}
