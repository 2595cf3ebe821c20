/*
 * A substring filter that fixes its type to STRING_CONTAIN and carries the field name, the search
 * text and the pass condition.
 */
package ru.garmebex.remote.api.dto.execution.filter;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;

/**
 * Filter of type STRING_CONTAIN: the value or its field fieldName searched for value; needContain
 * tells whether containing or not containing ones pass.
 */
@Getter
@Setter
public class SourceFilterStringContainDTO extends SourceFilterDTO {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private Boolean needContain;
    private String value;

    public SourceFilterStringContainDTO(Long id, ContextSourceDTO contextSource, Long mainOrder, String fieldName,
                                        Boolean needContain, String value) {
        // Stores the three values unchecked: needContain is a boxed Boolean, so a null one must be
        // caught before it is unboxed in a condition.
        super(id, contextSource, mainOrder, SourceFilterType.STRING_CONTAIN);
        this.fieldName = fieldName;
        this.needContain = needContain;
        this.value = value;
    }
}
