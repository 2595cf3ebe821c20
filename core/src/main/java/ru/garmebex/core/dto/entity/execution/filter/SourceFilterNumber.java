/*
 * Number filter attached to a ContextSource: the constructor passes NUMBER as the filter type to
 * SourceFilter along with two null arguments, then stores the field name and the two bounds.
 */
package ru.garmebex.core.dto.entity.execution.filter;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;

/**
 * Passes numeric values of fieldName that lie between min and max.
 */
public class SourceFilterNumber extends SourceFilter {

    /**
     * No constraint, so it may stay null.
     */
    private String fieldName;

    @NotNull(message = "{error.value.null}")
    private Double min;

    @NotNull(message = "{error.value.null}")
    private Double max;

    public SourceFilterNumber(final Long id, final ContextSource contextSource, final Long order,
                              final String fieldName, final Double min, final Double max) {
        super(id, contextSource, order, SourceFilterType.NUMBER, null, null);
        this.fieldName = fieldName;
        // Null bounds default to 0 and 1, as in SourceFilterNumberBean. The repository writes both
        // unboxed, so they must not stay null.
        this.min = min != null ? min : 0;
        // The ternary mixes Double and int, so the defaults are stored as 0.0 and 1.0.
        this.max = max != null ? max : 1;
    }

    public SourceFilterNumber() {
        // All nulls: fieldName stays null and the bounds become 0.0 and 1.0.
        this(null, null, null, null, null, null);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(final Double min) {
        // The setters skip the defaults: a null passed here is stored as null.
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(final Double max) {
        this.max = max;
    }

}
