/*
 * Number filter bean: names a field with a min and a max bound and fixes the filter type to
 * NUMBER. It can be built from explicit values, from the persisted SourceFilterNumber entity or by
 * copying another bean. All three paths end in the same constructor, where the defaults are
 * applied. getCopyForChange returns such a copy with allowChanges(true) called on it, and reads
 * the source bean only through its getters.
 */
package ru.garmebex.core.dto.bean.executions.filter;

import java.util.Date;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterNumber;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;

public class SourceFilterNumberBean extends SourceFilterBean implements ISourceFilterNumberBean {

    private String fieldName;

    private Double min;

    private Double max;

    public SourceFilterNumberBean(
            Long id, Long contextSourceId, Long mainOrder, Date version, Date created, Date remove, String fieldName, Double min, Double max) {
        super(id, contextSourceId, mainOrder, SourceFilterType.NUMBER, version, created, remove);
        this.fieldName = fieldName;
        // Each bound defaults on its own. Nulls for both give 0.0 and 1.0, while min 5.0 with a
        // null max gives 5.0 and 1.0, since the constructor does not compare the two bounds.
        this.min = (min != null) ? min : 0;
        this.max = (max != null) ? max : 1;
    }

    public SourceFilterNumberBean(SourceFilterNumber obj) {
        // The entity's context source object is reduced to its id, and an entity with no context
        // source yields a null contextSourceId.
        this(
                obj.getId(),
                (obj.getContextSource() != null) ? obj.getContextSource().getId() : null,
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getFieldName(),
                obj.getMin(),
                obj.getMax()
        );
    }

    public SourceFilterNumberBean(SourceFilterNumberBean obj) {
        this(
                obj.getId(),
                obj.getContextSourceId(),
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getFieldName(),
                obj.getMin(),
                obj.getMax()
        );
    }

    @Override
    public SourceFilterNumberBean getCopyForChange() {
        SourceFilterNumberBean copy = new SourceFilterNumberBean(this);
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

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        changeProperty("min", min, this.min);
    }

    public void setMinDirect(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        changeProperty("max", max, this.max);
    }

    public void setMaxDirect(Double max) {
        this.max = max;
    }
}
