/*
 * Read side of an entity's dates, paired with IDate's version setter.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * An object with a creation date and a version date (the moment of its last change).
 */
public interface IDateGet {
    Date getVersion();

    Date getCreated();
}
