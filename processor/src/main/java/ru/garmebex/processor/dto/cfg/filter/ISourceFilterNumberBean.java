/*
 * A number-range filter, optionally reading the number from a named field.
 */
package ru.garmebex.processor.dto.cfg.filter;

/**
 * A filter by a number (or the number in field fieldName) between min and max.
 */
public interface ISourceFilterNumberBean extends ISourceFilterBean {
    String getFieldName();

    Double getMin();

    Double getMax();
}
