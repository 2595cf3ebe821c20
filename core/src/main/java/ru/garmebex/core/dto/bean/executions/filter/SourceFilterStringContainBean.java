/*
 * String-contain filter bean under the STRING_CONTAIN type: a field name, a needContain flag and
 * the value to look for. It is built from explicit values, from the SourceFilterStringContain
 * entity or from another bean. Each route reaches the main constructor, where the defaults apply.
 * getCopyForChange returns that kind of copy with allowChanges(true) called on it. Each field has
 * a setter through changeProperty and a Direct setter that assigns it straight away.
 */
package ru.garmebex.core.dto.bean.executions.filter;

import java.util.Date;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterStringContain;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;

public class SourceFilterStringContainBean extends SourceFilterBean implements ISourceFilterStringContainBean {

    private String fieldName;

    private Boolean needContain;

    private String value;

    public SourceFilterStringContainBean(
            Long id,
            Long contextSourceId,
            Long mainOrder,
            Date version,
            Date created,
            Date remove,
            String fieldName,
            Boolean needContain,
            String value
    ) {
        super(id, contextSourceId, mainOrder, SourceFilterType.STRING_CONTAIN, version, created, remove);
        this.fieldName = fieldName;
        // needContain defaults to true and value to a single space character, so an entity with
        // both unset gives a bean reading true and one space. fieldName has no default and may
        // stay null.
        this.needContain = (needContain != null) ? needContain : true;
        this.value = (value != null) ? value : " ";
    }

    public SourceFilterStringContainBean(SourceFilterStringContain obj) {
        // The entity's context source is reduced to its id, or to null when the entity has none.
        this(
                obj.getId(),
                (obj.getContextSource() != null) ? obj.getContextSource().getId() : null,
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getFieldName(),
                obj.getNeedContain(),
                obj.getValue()
        );
    }

    public SourceFilterStringContainBean(SourceFilterStringContainBean obj) {
        this(
                obj.getId(),
                obj.getContextSourceId(),
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getFieldName(),
                obj.getNeedContain(),
                obj.getValue()
        );
    }

    @Override
    public SourceFilterStringContainBean getCopyForChange() {
        // Goes through the copy constructor, which reapplies the constructor defaults. A value set
        // to null with setValueDirect on this bean therefore reads back as a single space in the
        // copy.
        SourceFilterStringContainBean copy = new SourceFilterStringContainBean(this);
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

    public Boolean getNeedContain() {
        return needContain;
    }

    public void setNeedContain(Boolean needContain) {
        changeProperty("needContain", needContain, this.needContain);
    }

    public void setNeedContainDirect(Boolean needContain) {
        this.needContain = needContain;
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
