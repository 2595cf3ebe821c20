/*
 * String-containment filter on a named field, with the type fixed to STRING_CONTAIN. A null
 * needContain becomes true and a null value becomes a single space.
 */
package ru.garmebex.core.dto.entity.execution.filter;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;

public class SourceFilterStringContain extends SourceFilter {

    /**
     * No constraint here, so fieldName may stay null even after validation.
     */
    private String fieldName;

    @NotNull(message = "{error.value.null}")
    private Boolean needContain;

    @NotNull(message = "{error.value.null}")
    private String value;

    public SourceFilterStringContain(final Long id, final ContextSource contextSource, final Long order,
                                     final String fieldName, final Boolean needContain, final String value) {
        super(id, contextSource, order, SourceFilterType.STRING_CONTAIN, null, null);
        this.fieldName = fieldName;
        // For example, passing (null, null, null, "name", null, null) gives needContain true and
        // value " ".
        this.needContain = needContain != null ? needContain : true;
        this.value = value != null ? value : " ";
    }

    public SourceFilterStringContain() {
        this(null, null, null, null, null, null);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public Boolean getNeedContain() {
        return needContain;
    }

    public void setNeedContain(final Boolean needContain) {
        this.needContain = needContain;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike the constructor, this setter applies no default, so null can be stored and then fails
     * the NotNull check.
     */
    public void setValue(final String value) {
        this.value = value;
    }

}
