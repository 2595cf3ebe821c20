/*
 * String-equals filter bean under the STRING_EQUAL type: a field name, a needEquals flag and the
 * value to compare against. Whether it starts from explicit values, the SourceFilterStringEquals
 * entity or another bean, construction ends in the main constructor and its defaults.
 * getCopyForChange returns such a copy after calling allowChanges(true) on it. Each field pairs a
 * changeProperty setter with a Direct setter that writes the field without that call.
 */
package ru.garmebex.core.dto.bean.executions.filter;

import java.util.Date;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterStringEquals;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;

public class SourceFilterStringEqualsBean extends SourceFilterBean implements ISourceFilterStringEqualsBean {

    private String fieldName;

    private Boolean needEquals;

    private String value;

    public SourceFilterStringEqualsBean(
            Long id,
            Long contextSourceId,
            Long mainOrder,
            Date version,
            Date created,
            Date remove,
            String fieldName,
            Boolean needEquals,
            String value
    ) {
        super(id, contextSourceId, mainOrder, SourceFilterType.STRING_EQUAL, version, created, remove);
        this.fieldName = fieldName;
        // needEquals falls back to true and value to a single space character, so an entity with
        // both unset yields true and one space, while a null fieldName is kept as null.
        this.needEquals = (needEquals != null) ? needEquals : true;
        this.value = (value != null) ? value : " ";
    }

    public SourceFilterStringEqualsBean(SourceFilterStringEquals obj) {
        // Only the id of the entity's context source is kept, and it is null when there is no
        // context source.
        this(
                obj.getId(),
                (obj.getContextSource() != null) ? obj.getContextSource().getId() : null,
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getFieldName(),
                obj.getNeedEquals(),
                obj.getValue()
        );
    }

    public SourceFilterStringEqualsBean(SourceFilterStringEqualsBean obj) {
        this(
                obj.getId(),
                obj.getContextSourceId(),
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getFieldName(),
                obj.getNeedEquals(),
                obj.getValue()
        );
    }

    @Override
    public SourceFilterStringEqualsBean getCopyForChange() {
        // Building the copy through the copy constructor reapplies the defaults. If needEquals was
        // set to null with setNeedEqualsDirect, for example, the copy reads true.
        SourceFilterStringEqualsBean copy = new SourceFilterStringEqualsBean(this);
        copy.allowChanges(true);
        return copy;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        changeProperty("fieldName", fieldName, this.fieldName);
    }

    public void setFieldNameDirect(String fieldName) {
        this.fieldName = fieldName;
    }

    public Boolean getNeedEquals() {
        return needEquals;
    }

    public void setNeedEquals(Boolean needEquals) {
        changeProperty("needEquals", needEquals, this.needEquals);
    }

    public void setNeedEqualsDirect(Boolean needEquals) {
        this.needEquals = needEquals;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        changeProperty("value", value, this.value);
    }

    public void setValueDirect(String value) {
        this.value = value;
    }
}
