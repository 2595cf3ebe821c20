/*
 * Holds one change entry owned by an Application: a type and action from the remote API
 * enumerations, the target id, a position, a value and an optional previous value. Both
 * constructors pass position and value through their setters, so neither field can be null after
 * construction or after any setter call. Type and action get defaults only at construction. equals
 * and hashCode both read the id, and clone copies the object shallowly.
 */
package ru.garmebex.core.dto.entity.app;

import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.processor.dto.IId;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

/**
 * One change an application makes to an object of the system when it is installed: the kind of
 * change, the target object id, a position and the value. previousValue keeps what the change
 * replaced, so it can be undone. The elements are stored inside their application's record.
 */
public class ApplicationChangeElement implements IId, Serializable {

    /**
     * Null until the element is saved. equals and hashCode read it, so setting it after the
     * element was put in a hash-based set leaves it in the wrong bucket.
     */
    private Long id;

    @NotNull(message = "{error.field.empty}")
    private Application application;

    @NotNull(message = "{error.enum.null}")
    private ChangeElementType type;

    @NotNull(message = "{error.enum.null}")
    private ChangeElementAction action;

    @NotNull(message = "{error.value.null}")
    private Long targetId;

    @NotNull(message = "{error.value.null}")
    private Integer position;

    @NotNull(message = "{error.value.null}")
    private String value;

    /**
     * No constraint and no default: null is stored and returned unchanged, unlike value.
     */
    private String previousValue;

    /**
     * Defaults follow ApplicationChangeElementBean: type MANAGED_EXECUTION_CONTEXTS, action INSERT,
     * position -1. A null value becomes empty text, which every reader treats as no value. The
     * application record writes position and value unchecked, so neither may ever be null; the
     * setters apply the same defaults.
     */
    public ApplicationChangeElement(Long id, Application application, ChangeElementType type, ChangeElementAction action,
                                    Long targetId, Integer position, String value, String previousValue) {
        this.id = id;
        this.application = application;
        // The fallbacks for type and action live only in the constructor; setType and setAction
        // below store null as given, which @NotNull validation then reports.
        this.type = type != null ? type : ChangeElementType.MANAGED_EXECUTION_CONTEXTS;
        this.action = action != null ? action : ChangeElementAction.INSERT;
        this.targetId = targetId;
        // Calling the setters instead of assigning directly keeps the null rules for position and
        // value in one place, so the constructor and later setter calls behave alike.
        setPosition(position);
        setValue(value);
        this.previousValue = previousValue;
    }

    public ApplicationChangeElement() {
        this(null, null, null, null, null, null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public ChangeElementType getType() {
        return type;
    }

    public void setType(ChangeElementType type) {
        this.type = type;
    }

    public ChangeElementAction getAction() {
        return action;
    }

    public void setAction(ChangeElementAction action) {
        this.action = action;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position != null ? position : -1;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Empty text replaces null here, so getValue never returns null.
        this.value = value != null ? value : "";
    }

    public String getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(String previousValue) {
        this.previousValue = previousValue;
    }

    /**
     * Identity is the id alone, as in ApplicationSetting.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain
        // ApplicationChangeElement with the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApplicationChangeElement that = (ApplicationChangeElement) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Matches equals: all elements with a null id hash alike.
        return Objects.hash(id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // When Object.clone succeeds, the copy shares the same Application and String references
        // as the original.
        return super.clone();
    }

}
