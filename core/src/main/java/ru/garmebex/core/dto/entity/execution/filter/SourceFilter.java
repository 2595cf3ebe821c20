/*
 * Abstract base for filters attached to a ContextSource and ordered among their siblings by
 * mainOrder. Each subclass passes its own SourceFilterType to the main constructor, so the type
 * comes from the subclass. Equality and hash use only id and the exact runtime class. The remove
 * date starts as null, and initDataSourceId is excluded from XML binding.
 */
package ru.garmebex.core.dto.entity.execution.filter;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;

public abstract class SourceFilter implements IId, IDate, IRemove, Serializable {

    private Long id;

    @NotNull(message = "{error.value.null}")
    private ContextSource contextSource;

    /**
     * Must be at least 1, whereas the action and message positions allow 0.
     */
    @Min(value = 1, message = "{source.validator.order}")
    @NotNull(message = "{source.validator.order}")
    private Long mainOrder;

    @NotNull(message = "{error.enum.null}")
    private SourceFilterType type;

    private Date remove;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * XmlTransient makes JAXB skip this field when mapping the filter to or from XML.
     */
    @XmlTransient
    private Long initDataSourceId = null;

    /**
     * A null version or created is replaced with the current time. The remove date is cleared, so
     * a newly built filter carries no removal date.
     */
    public SourceFilter(final Long id, final ContextSource contextSource, final Long order, final SourceFilterType type, final Date version, final Date created) {
        this.id = id;
        this.contextSource = contextSource;
        this.mainOrder = order;
        this.type = type;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = null;
    }

    /**
     * Leaves id, contextSource, mainOrder and type null, so the NotNull checks fail until a
     * subclass constructor or a setter fills them.
     */
    public SourceFilter() {
        this(null, null, null, null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public ContextSource getContextSource() {
        return contextSource;
    }

    public void setContextSource(final ContextSource contextSource) {
        this.contextSource = contextSource;
    }

    public Long getMainOrder() {
        return mainOrder;
    }

    public void setMainOrder(Long order) {
        this.mainOrder = order;
    }

    public SourceFilterType getType() {
        return type;
    }

    public void setType(final SourceFilterType type) {
        this.type = type;
    }

    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date remove) {
        this.remove = remove;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(final Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public Long getInitDataSourceId() {
        return initDataSourceId;
    }

    public void setInitDataSourceId(final Long initDataSourceId) {
        this.initDataSourceId = initDataSourceId;
    }

    /**
     * Because getClass() must match, filters of two subclasses with the same id are not equal. Two
     * unsaved filters of one class, both with null ids, are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SourceFilter that = (SourceFilter) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    /**
     * Object.clone makes a shallow copy, so the context source, the Date objects and any subclass
     * lists are shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
