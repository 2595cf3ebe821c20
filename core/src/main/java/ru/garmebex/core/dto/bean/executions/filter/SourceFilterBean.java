/*
 * Holds the fields every kind of source filter shares (id, owning context source id, ordering
 * position, filter type and three timestamps) for the concrete filter beans to extend. Editable
 * fields get two setters. One passes the property name, new value and current value to the
 * inherited changeProperty. The other is a Direct variant that writes the field without that call.
 * Equality and hashing rest on the id and the runtime class only.
 */
package ru.garmebex.core.dto.bean.executions.filter;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;

public abstract class SourceFilterBean extends EditableBean<SourceFilterBean> implements ISourceFilterBean {

    public static final String EDITABLE_FIELD_SOURCE_CONTEXT = "sourceContext";

    private Long id;

    private Long contextSourceId;

    private Long mainOrder;

    private SourceFilterType type;

    private Date version;

    private Date created;

    private Date remove;

    public SourceFilterBean(
            Long id, Long contextSourceId, Long mainOrder, SourceFilterType type, Date version, Date created, Date remove) {
        this.id = id;
        this.contextSourceId = contextSourceId;
        this.mainOrder = mainOrder;
        this.type = type;
        // A null version or created date is replaced by the time of construction, and neither
        // field has a setter, so both getters return non-null dates; remove stays null when
        // absent.
        this.version = (version != null) ? version : new Date();
        this.created = (created != null) ? created : new Date();
        this.remove = remove;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getContextSourceId() {
        return contextSourceId;
    }

    @Override
    public Long getMainOrder() {
        return mainOrder;
    }

    public void setMainOrder(Long mainOrder) {
        changeProperty("mainOrder", mainOrder, this.mainOrder);
    }

    public void setMainOrderDirect(Long mainOrder) {
        this.mainOrder = mainOrder;
    }

    @Override
    public SourceFilterType getType() {
        return type;
    }

    public Date getVersion() {
        return version;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public Date getRemove() {
        return remove;
    }

    @Override
    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a number filter and a position filter with the same id
        // unequal, while two beans of one class whose ids are both null compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        SourceFilterBean bean = (SourceFilterBean) o;
        return Objects.equals(getId(), bean.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
