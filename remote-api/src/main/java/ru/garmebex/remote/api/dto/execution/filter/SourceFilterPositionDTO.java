/*
 * A position filter that fixes its type to POSITION and carries the ranges and period settings,
 * all boxed and stored as given without range checks.
 */
package ru.garmebex.remote.api.dto.execution.filter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;

/**
 * Filter of type POSITION: selects values by position (ranges, period, countPeriods,
 * startOffset), applied to the elements of an object value when forObject is set.
 */
@Getter
@Setter
public class SourceFilterPositionDTO extends SourceFilterDTO {
    private static final long serialVersionUID = 1L;

    private Boolean forObject;
    private List<Integer> ranges;
    private Integer period;
    private Integer countPeriods;
    private Integer startOffset;

    public SourceFilterPositionDTO(Long id, ContextSourceDTO contextSource, Long mainOrder, Boolean forObject,
                                   List<Integer> ranges, Integer period, Integer countPeriods, Integer startOffset) {
        super(id, contextSource, mainOrder, SourceFilterType.POSITION);
        this.forObject = forObject;
        // ranges is kept as the caller's list, not copied; null arguments stay null, and nothing
        // checks that period, countPeriods or startOffset are non-negative.
        this.ranges = ranges;
        this.period = period;
        this.countPeriods = countPeriods;
        this.startOffset = startOffset;
    }
}
