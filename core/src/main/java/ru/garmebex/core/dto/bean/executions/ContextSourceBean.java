/*
 * Holds one context source as a detached bean: the ids of its execution context, parent and
 * source, plus ordering, read settings and a typed value. Beans built from a ContextSource entity,
 * from another bean or from raw values all go through the full constructor, which fills defaults
 * for null settings. Each interface setter hands a key, the new value and the current field value
 * to the inherited changeProperty instead of assigning. Each matching ...Direct setter writes the
 * field at once. getCopyForChange produces an editable copy, and equality depends on id alone.
 */
package ru.garmebex.core.dto.bean.executions;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;

public class ContextSourceBean extends EditableBean<ContextSourceBean> implements IContextSourceBean {
    /**
     * Keys passed to changeProperty for relation-backed properties; each key matches the suffix of
     * a Direct setter, for example "source" and setSourceDirect, "parent" and setParentDirect.
     */
    public static final String EDITABLE_FIELD_EXECUTION_CONTEXT = "executionContext";
    public static final String EDITABLE_FIELD_SOURCE = "source";
    public static final String EDITABLE_FIELD_EXECUTION_CONTEXT_SOURCE = "executionContextSource";
    public static final String EDITABLE_FIELD_PARENT = "parent";

    //region Поля класса
    private Long id;
    private Long executionContextId;
    private Long mainOrder;
    private SourceType sourceType;
    private Long parentId;
    /**
     * One field serves two kinds of target: a module configuration id or an execution context id,
     * chosen by sourceType as in getSourceId and setSourceId.
     */
    private Long sourceId;
    private Boolean eventDriven;
    private Long lastCommandPosition;
    private SourceGetType getType;
    private Integer countLast;
    private ValueType type;
    private Object value;
    private Object additionalParam;
    private Date version;
    private Date created;
    private Date remove;
    //endregion

    //region Конструкторы
    public ContextSourceBean(
            Long id,
            Long executionContextId,
            Long mainOrder,
            SourceType sourceType,
            Long parentId,
            Long sourceId,
            Boolean eventDriven,
            Long lastCommandPosition,
            SourceGetType getType,
            Integer countLast,
            ValueType type,
            Object value,
            Object additionalParam,
            Date version,
            Date created,
            Date remove) {

        // Null arguments fall back to defaults: sourceType EXECUTION_CONTEXT, eventDriven false,
        // lastCommandPosition 0, getType NEW, countLast 1, type INTEGER and value 1. Passing null
        // for id, executionContextId, mainOrder, parentId, sourceId, additionalParam or remove
        // leaves that field null.
        this.id = id;
        this.executionContextId = executionContextId;
        this.mainOrder = mainOrder;
        this.sourceType = sourceType != null ? sourceType : SourceType.EXECUTION_CONTEXT;
        this.parentId = parentId;
        this.sourceId = sourceId;
        this.eventDriven = eventDriven != null ? eventDriven : false;
        this.lastCommandPosition = lastCommandPosition != null ? lastCommandPosition : 0;
        this.getType = getType != null ? getType : SourceGetType.NEW;
        this.countLast = countLast != null ? countLast : 1;
        this.type = type != null ? type : ValueType.INTEGER;
        // The default value is an Integer 1, which pairs with the INTEGER default on the line
        // above.
        this.value = value != null ? value : 1;
        setAdditionalParamDirect(additionalParam);
        // Missing version and created take the time of construction, so two beans built from null
        // dates get separate timestamps.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    /**
     * Copy constructor: non-null fields pass through unchanged, so value, additionalParam and the
     * Date objects are the same references, not new instances. A setting nulled earlier through a
     * Direct setter is re-defaulted here, for example eventDriven becomes false.
     */
    public ContextSourceBean(ContextSourceBean contextSource) {
        this(
                contextSource.getId(),
                contextSource.getExecutionContextId(),
                contextSource.getMainOrder(),
                contextSource.getSourceType(),
                contextSource.getParentId(),
                contextSource.getSourceId(),
                contextSource.getEventDriven(),
                contextSource.getLastCommandPosition(),
                contextSource.getGetType(),
                contextSource.getCountLast(),
                contextSource.getType(),
                contextSource.getValue(),
                contextSource.getAdditionalParam(),
                contextSource.getVersion(),
                contextSource.getCreated(),
                contextSource.getRemove()
        );
    }

    /**
     * The entity must have a non-null execution context, since its id is read without a check. A
     * missing parent gives parentId null, and sourceId is resolved by getSourceId according to
     * sourceType.
     */
    public ContextSourceBean(ContextSource contextSource) {
        this(
                contextSource.getId(),
                contextSource.getExecutionContext().getId(),
                contextSource.getMainOrder(),
                contextSource.getSourceType(),
                contextSource.getParent() != null ? contextSource.getParent().getId() : null,
                getSourceId(contextSource),
                contextSource.getEventDriven(),
                contextSource.getLastCommandPosition(),
                contextSource.getGetType(),
                contextSource.getCountLast(),
                contextSource.getType(),
                contextSource.getValue(),
                contextSource.getAdditionalParam(),
                contextSource.getVersion(),
                contextSource.getCreated(),
                contextSource.getRemove()
        );
    }
    //endregion

    //region Геттеры и сеттеры класса
    @Override
    public ContextSourceBean getCopyForChange() {
        // Only the copy is switched to accept changes, so setter calls on the returned bean act on
        // the copy rather than on this instance; value and additionalParam objects stay shared
        // between both.
        ContextSourceBean containerBean = new ContextSourceBean(this);
        containerBean.allowChanges(true);
        return containerBean;
    }

    /**
     * Picks the id that matches the entity's sourceType. MODULE_CONFIGURATION with a source gives
     * the source's id, EXECUTION_CONTEXT with an executionContextSource gives that id, and any
     * other type or a missing target gives null. Example: MODULE_CONFIGURATION with source id 12
     * yields 12 even when executionContextSource is also set.
     */
    public static Long getSourceId(ContextSource contextSource) {
        return SourceType.MODULE_CONFIGURATION.equals(contextSource.getSourceType()) && contextSource.getSource() != null ?
                contextSource.getSource().getId() :
                SourceType.EXECUTION_CONTEXT.equals(contextSource.getSourceType()) && contextSource.getExecutionContextSource() != null ?
                        contextSource.getExecutionContextSource().getId() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getExecutionContextId() {
        return executionContextId;
    }

    public void setExecutionContextId(Long executionContextId) {
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXT, executionContextId, this.executionContextId);
    }

    public void setExecutionContextDirect(Long executionContextId) {
        this.executionContextId = executionContextId;
    }

    @Override
    public Long getMainOrder() {
        return mainOrder;
    }

    @Override
    public void setMainOrder(Long mainOrder) {
        changeProperty("mainOrder", mainOrder, this.mainOrder);
    }

    public void setMainOrderDirect(Long mainOrder) {
        this.mainOrder = mainOrder;
    }

    @Override
    public SourceType getSourceType() {
        return sourceType;
    }

    @Override
    public void setSourceType(SourceType sourceType) {
        changeProperty("sourceType", sourceType, this.sourceType);
    }

    public void setSourceTypeDirect(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Long parentId) {
        changeProperty(EDITABLE_FIELD_PARENT, parentId, this.parentId);
    }

    public void setParentDirect(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public Long getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(Long sourceId) {
        // Looks sourceType up through getCachedData under the same "sourceType" key that
        // setSourceType records, with the field as fallback. When both are changed, call
        // setSourceType first so that the branch can follow the new type.
        SourceType currentValue = (SourceType)getCachedData("sourceType", this.sourceType);

        // The id goes under the key for the chosen kind and null under the other, so only one
        // relation is set. With any other sourceType nothing is recorded. Example:
        // MODULE_CONFIGURATION and id 8 record source=8 and executionContextSource=null.
        if (SourceType.EXECUTION_CONTEXT.equals(currentValue)) {
            changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXT_SOURCE, sourceId, this.sourceId);
            changeProperty(EDITABLE_FIELD_SOURCE, null, this.sourceId);
        } else if (SourceType.MODULE_CONFIGURATION.equals(currentValue)) {
            changeProperty(EDITABLE_FIELD_SOURCE, sourceId, this.sourceId);
            changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXT_SOURCE, null, this.sourceId);
        }
    }

    /**
     * Both relation kinds share the single sourceId field, so this setter and
     * setExecutionContextSourceDirect write the same value.
     */
    public void setSourceDirect(Long sourceId) {
        this.sourceId = sourceId;
    }

    public void setExecutionContextSourceDirect(Long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public Boolean getEventDriven() {
        return eventDriven;
    }

    @Override
    public void setEventDriven(Boolean eventDriven) {
        changeProperty("eventDriven", eventDriven, this.eventDriven);
    }

    public void setEventDrivenDirect(Boolean eventDriven) {
        this.eventDriven = eventDriven;
    }

    @Override
    public Long getLastCommandPosition() {
        return lastCommandPosition;
    }

    @Override
    public void setLastCommandPosition(Long lastCommandPosition) {
        changeProperty("lastCommandPosition", lastCommandPosition, this.lastCommandPosition);
    }

    public void setLastCommandPositionDirect(Long lastCommandPosition) {
        this.lastCommandPosition = lastCommandPosition;
    }

    @Override
    public SourceGetType getGetType() {
        return getType;
    }

    @Override
    public void setGetType(SourceGetType getType) {
        changeProperty("getType", getType, this.getType);
    }

    public void setGetTypeDirect(SourceGetType getType) {
        this.getType = getType;
    }

    @Override
    public Integer getCountLast() {
        return countLast;
    }

    @Override
    public void setCountLast(Integer countLast) {
        changeProperty("countLast", countLast, this.countLast);
    }

    public void setCountLastDirect(Integer countLast) {
        this.countLast = countLast;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public void setType(ValueType type) {
        changeProperty("type", type, this.type);
    }

    public void setTypeDirect(ValueType type) {
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // The key is "valueObject", pairing with setValueObjectDirect rather than with the field
        // name.
        changeProperty("valueObject", value, this.value);
    }

    public void setValueObjectDirect(Object value) {
        this.value = value;
    }


    @Override
    public Object getAdditionalParam() {
        return additionalParam;
    }

    @Override
    public void setAdditionalParam(Object additionalParam) {
        changeProperty("additionalParam", additionalParam, this.additionalParam);
    }

    public void setAdditionalParamDirect(Object additionalParam) {
        this.additionalParam = additionalParam;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }
    //endregion

    //region equals, hashCode
    @Override
    public boolean equals(Object o) {
        // Identity rests on id alone: beans with different settings but equal ids are equal, and
        // any two beans with null id are equal too. hashCode agrees and gives Objects.hash(null) =
        // 31 for those.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContextSourceBean that = (ContextSourceBean) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
    //endregion
}
