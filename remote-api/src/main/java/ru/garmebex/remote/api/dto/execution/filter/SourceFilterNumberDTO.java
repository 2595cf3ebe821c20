/*
 * A number-range filter that fixes its type to NUMBER through the base constructor and adds a
 * field name and two bounds.
 */
package ru.garmebex.remote.api.dto.execution.filter;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;

/**
 * Filter of type NUMBER: a numeric range min..max on the value or its field fieldName.
 */
@Getter
@Setter
public class SourceFilterNumberDTO extends SourceFilterDTO {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    /**
     * Both bounds are boxed and unchecked, so either may be null and min may exceed max; the
     * reader decides how to treat that.
     */
    private Double min;
    private Double max;

    public SourceFilterNumberDTO(Long id, ContextSourceDTO contextSource, Long mainOrder, String fieldName, Double min,
                                 Double max) {
        super(id, contextSource, mainOrder, SourceFilterType.NUMBER);
        this.fieldName = fieldName;
        this.min = min;
        this.max = max;
    }
}
