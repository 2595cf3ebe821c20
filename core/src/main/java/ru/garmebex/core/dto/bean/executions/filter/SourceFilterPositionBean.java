/*
 * Position filter bean under the POSITION type: a forObject flag, a list of integer ranges, and
 * period, countPeriods and startOffset counts. The entity constructor and the copy constructor
 * both delegate to the main constructor, so the same defaults apply whichever way a bean is built.
 * getCopyForChange returns a copy with allowChanges(true) called on it. Every editable field has a
 * setter through changeProperty and a Direct setter.
 */
package ru.garmebex.core.dto.bean.executions.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterPosition;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;

public class SourceFilterPositionBean extends SourceFilterBean implements ISourceFilterPositionBean {

    private Boolean forObject;

    private List<Integer> ranges;

    private Integer period;

    private Integer countPeriods;

    private Integer startOffset;

    public SourceFilterPositionBean(
            Long id,
            Long contextSourceId,
            Long mainOrder,
            Date version,
            Date created,
            Date remove,
            Boolean forObject,
            List<Integer> ranges,
            Integer period,
            Integer countPeriods,
            Integer startOffset
    ) {
        super(id, contextSourceId, mainOrder, SourceFilterType.POSITION, version, created, remove);
        // Null inputs fall back to fixed values: forObject false, ranges an empty list, and
        // period, countPeriods and startOffset 0. A bean built from an entity with all of these
        // unset therefore reads false, [], 0, 0, 0.
        this.forObject = (forObject != null) ? forObject : false;
        // The ranges list is copied, so the bean holds its own list rather than the caller's. With
        // ranges [1, 5], a later change to the caller's list leaves this bean at [1, 5].
        this.ranges = (ranges != null) ? new ArrayList<>(ranges) : new ArrayList<>();
        this.period = (period != null) ? period : 0;
        this.countPeriods = (countPeriods != null) ? countPeriods : 0;
        this.startOffset = (startOffset != null) ? startOffset : 0;
    }

    public SourceFilterPositionBean(SourceFilterPosition obj) {
        // contextSourceId is taken from the entity's context source object, or is null when the
        // entity has none.
        this(
                obj.getId(),
                (obj.getContextSource() != null) ? obj.getContextSource().getId() : null,
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getForObject(),
                obj.getRanges(),
                obj.getPeriod(),
                obj.getCountPeriods(),
                obj.getStartOffset()
        );
    }

    public SourceFilterPositionBean(SourceFilterPositionBean obj) {
        this(
                obj.getId(),
                obj.getContextSourceId(),
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getForObject(),
                obj.getRanges(),
                obj.getPeriod(),
                obj.getCountPeriods(),
                obj.getStartOffset()
        );
    }

    @Override
    public SourceFilterPositionBean getCopyForChange() {
        SourceFilterPositionBean copy = new SourceFilterPositionBean(this);
        copy.allowChanges(true);
        return copy;
    }

    public Boolean getForObject() {
        return forObject;
    }

    public void setForObject(Boolean forObject) {
        changeProperty("forObject", forObject, this.forObject);
    }

    public void setForObjectDirect(Boolean forObject) {
        this.forObject = forObject;
    }

    /**
     * Returns the bean's own list, so changes made through it do not pass through changeProperty.
     */
    public List<Integer> getRanges() {
        return ranges;
    }

    public void setRanges(List<Integer> ranges) {
        changeProperty("ranges", ranges, this.ranges);
    }

    /**
     * Stores the given list as is, without the copy the constructor makes.
     */
    public void setRangesDirect(List<Integer> ranges) {
        this.ranges = ranges;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        changeProperty("period", period, this.period);
    }

    public void setPeriodDirect(Integer period) {
        this.period = period;
    }

    public Integer getCountPeriods() {
        return countPeriods;
    }

    public void setCountPeriods(Integer countPeriods) {
        changeProperty("countPeriods", countPeriods, this.countPeriods);
    }

    public void setCountPeriodsDirect(Integer countPeriods) {
        this.countPeriods = countPeriods;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(Integer startOffset) {
        changeProperty("startOffset", startOffset, this.startOffset);
    }

    public void setStartOffsetDirect(Integer startOffset) {
        this.startOffset = startOffset;
    }
}
