/*
 * Position filter holding a forObject flag, a ranges list, and period, countPeriods and
 * startOffset counts; the type is fixed to POSITION. The constructor turns a null ranges argument
 * into an empty list and null counts into 0. A null forObject is kept as null, so the NotNull
 * check on it fails until it is set.
 */
package ru.garmebex.core.dto.entity.execution.filter;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;

public class SourceFilterPosition extends SourceFilter {

    @NotNull(message = "{error.value.null}")
    private Boolean forObject;

    /**
     * The no-arg constructor produces an empty list, which fails NotEmpty until ranges are
     * supplied.
     */
    @NotEmpty
    private List<Integer> ranges;

    /**
     * period, countPeriods and startOffset all require values of 0 or more, so their default of 0
     * passes validation.
     */
    @Min(value = 0, message = "{source.validator.positive}")
    @NotNull(message = "{error.value.null}")
    private Integer period;

    @Min(value = 0, message = "{source.validator.positive}")
    @NotNull(message = "{error.value.null}")
    private Integer countPeriods;

    @Min(value = 0, message = "{source.validator.positive}")
    @NotNull(message = "{error.value.null}")
    private Integer startOffset;

    /**
     * For example, passing (null, ctx, 1L, true, null, 10, null, null) yields ranges [], period
     * 10, countPeriods 0 and startOffset 0.
     */
    public SourceFilterPosition(final Long id, final ContextSource contextSource, final Long order, final Boolean forObject,
                               final List<Integer> ranges, final Integer period, final Integer countPeriods, final Integer startOffset) {
        super(id, contextSource, order, SourceFilterType.POSITION, null, null);
        this.forObject = forObject;
        this.ranges = ranges != null ? new ArrayList<>(ranges) : new ArrayList<>();
        this.period = period != null ? period : 0;
        this.countPeriods = countPeriods != null ? countPeriods : 0;
        this.startOffset = startOffset != null ? startOffset : 0;
    }

    public SourceFilterPosition() {
        this(null, null, null, null, null, null, null, null);
    }

    public Boolean getForObject() {
        return forObject;
    }

    public void setForObject(final Boolean forObject) {
        this.forObject = forObject;
    }

    public List<Integer> getRanges() {
        return ranges;
    }

    /**
     * Unlike the constructor, this keeps a reference to the caller's list instead of copying it.
     */
    public void setRanges(final List<Integer> ranges) {
        this.ranges = ranges;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(final Integer period) {
        this.period = period;
    }

    public Integer getCountPeriods() {
        return countPeriods;
    }

    public void setCountPeriods(final Integer countPeriods) {
        this.countPeriods = countPeriods;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(final Integer startOffset) {
        this.startOffset = startOffset;
    }

}
