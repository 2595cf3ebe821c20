/*
 * A string-equality filter that fixes its type to STRING_EQUAL and carries the field name, the
 * compared text and the pass condition.
 */
package ru.garmebex.remote.api.dto.execution.filter;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;

/**
 * Filter of type STRING_EQUAL: the value or its field fieldName compared with value; needEquals
 * tells whether equal or unequal ones pass.
 */
@Getter
@Setter
public class SourceFilterStringEqualsDTO extends SourceFilterDTO {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private Boolean needEquals;
    private String value;

    public SourceFilterStringEqualsDTO(Long id, ContextSourceDTO contextSource, Long mainOrder, String fieldName,
                                       Boolean needEquals, String value) {
        // needEquals is a boxed Boolean stored unchecked, so a reader must handle null before
        // unboxing it in a condition.
        super(id, contextSource, mainOrder, SourceFilterType.STRING_EQUAL);
        this.fieldName = fieldName;
        this.needEquals = needEquals;
        this.value = value;
    }
}
