/*
 * String-equality filter on a named field, with the type fixed to STRING_EQUAL. A null needEquals
 * becomes true and a null value becomes a single space.
 */
package ru.garmebex.core.dto.entity.execution.filter;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;

public class SourceFilterStringEquals extends SourceFilter {

    /**
     * No constraint here, so fieldName may stay null even after validation.
     */
    private String fieldName;

    @NotNull(message = "{error.value.null}")
    private Boolean needEquals;

    @NotNull(message = "{error.value.null}")
    private String value;

    public SourceFilterStringEquals(final Long id, final ContextSource contextSource, final Long order,
                                    final String fieldName, final Boolean needEquals, final String value) {
        super(id, contextSource, order, SourceFilterType.STRING_EQUAL, null, null);
        this.fieldName = fieldName;
        // For example, passing (null, null, null, "code", null, null) gives needEquals true and
        // value " ".
        this.needEquals = needEquals != null ? needEquals : true;
        this.value = value != null ? value : " ";
    }

    public SourceFilterStringEquals() {
        this(null, null, null, null, null, null);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public Boolean getNeedEquals() {
        return needEquals;
    }

    public void setNeedEquals(final Boolean needEquals) {
        this.needEquals = needEquals;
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
