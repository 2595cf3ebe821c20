/*
 * Holds one editable change entry linked to an application by id, with a type, an action, a target
 * id, a position and a text value. Plain setters report through changeProperty, Direct setters
 * assign the field at once, and getCopyForChange returns a copy with allowChanges(true) applied.
 * The main constructor takes no previousValue, so every construction path, the copy included,
 * starts it at null.
 */
package ru.garmebex.core.dto.bean.app;

import java.util.Objects;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.app.ApplicationChangeElement;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

public class ApplicationChangeElementBean extends EditableBean<ApplicationChangeElementBean> implements IIdGet {

    private Long id;

    private Long applicationId;

    private ChangeElementType type;

    private ChangeElementAction action;

    private Long targetId;

    private Integer position;

    private String value;

    private String previousValue;

    /**
     * A null type becomes MANAGED_EXECUTION_CONTEXTS, a null action becomes INSERT and a null
     * position becomes -1. id, applicationId, targetId and value are kept as given.
     */
    public ApplicationChangeElementBean(
        Long id,
        Long applicationId,
        ChangeElementType type,
        ChangeElementAction action,
        Long targetId,
        Integer position,
        String value
    ) {
        this.id = id;
        this.applicationId = applicationId;
        this.type = type != null ? type : ChangeElementType.MANAGED_EXECUTION_CONTEXTS;
        this.action = action != null ? action : ChangeElementAction.INSERT;
        this.targetId = targetId;
        this.position = position != null ? position : -1;
        this.value = value;
        this.previousValue = null;
    }

    /**
     * Copies every field except previousValue, which the main constructor resets to null. A copy
     * made after setPreviousValueDirect("x") therefore reads null, not "x".
     */
    public ApplicationChangeElementBean(ApplicationChangeElementBean applicationChangeElementBean) {
        this(
            applicationChangeElementBean.getId(),
            applicationChangeElementBean.getApplicationId(),
            applicationChangeElementBean.getType(),
            applicationChangeElementBean.getAction(),
            applicationChangeElementBean.getTargetId(),
            applicationChangeElementBean.getPosition(),
            applicationChangeElementBean.getValue()
        );
    }

    /**
     * The application id is read without a null check, so the entity must have its application
     * set.
     */
    public ApplicationChangeElementBean(ApplicationChangeElement applicationChangeElement) {
        this(
            applicationChangeElement.getId(),
            applicationChangeElement.getApplication().getId(),
            applicationChangeElement.getType(),
            applicationChangeElement.getAction(),
            applicationChangeElement.getTargetId(),
            applicationChangeElement.getPosition(),
            applicationChangeElement.getValue()
        );
    }

    @Override
    public ApplicationChangeElementBean getCopyForChange() {
        ApplicationChangeElementBean copy = new ApplicationChangeElementBean(this);
        copy.allowChanges(true);
        return copy;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * applicationId has no setter, so it is fixed at construction.
     */
    public Long getApplicationId() {
        return applicationId;
    }

    public ChangeElementType getType() {
        return type;
    }

    public void setType(ChangeElementType type) {
        changeProperty("type", type, this.type);
    }

    public void setTypeDirect(ChangeElementType type) {
        this.type = type;
    }

    public ChangeElementAction getAction() {
        return action;
    }

    public void setAction(ChangeElementAction action) {
        changeProperty("action", action, this.action);
    }

    public void setActionDirect(ChangeElementAction action) {
        this.action = action;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        changeProperty("targetId", targetId, this.targetId);
    }

    public void setTargetIdDirect(Long targetId) {
        this.targetId = targetId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        changeProperty("position", position, this.position);
    }

    public void setPositionDirect(Integer position) {
        this.position = position;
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

    public String getPreviousValue() {
        return previousValue;
    }

    /**
     * Calls changeProperty with the key "previousValue", the new value and the current one; the
     * field is not assigned in this method.
     */
    public void setPreviousValue(String previousValue) {
        changeProperty("previousValue", previousValue, this.previousValue);
    }

    public void setPreviousValueDirect(String previousValue) {
        this.previousValue = previousValue;
    }

    /**
     * Two beans are equal only when they have exactly the same class and the same id. Two beans
     * whose ids are both null compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationChangeElementBean that = (ApplicationChangeElementBean) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
