/*
 * A filter on value positions, described either by a list of ranges or by period settings.
 */
package ru.garmebex.processor.dto.cfg.filter;

import java.util.List;

/**
 * A filter by the positions of values: ranges, or a period with a count of periods and a start
 * offset; forObject applies it to the elements inside object values.
 */
public interface ISourceFilterPositionBean extends ISourceFilterBean {
    /**
     * True to apply the positions to elements inside each object value rather than to the values
     * themselves.
     */
    Boolean getForObject();

    List<Integer> getRanges();

    Integer getPeriod();

    Integer getCountPeriods();

    Integer getStartOffset();
}
