/*
 * Models one node in an element tree of a ModuleDefinitionType. It points to its type and an
 * optional parent and carries child elements and output elements. It also holds a kind, a count, a
 * position, an optional flag, a typed value, and check and count fields made of value ids, setting
 * names and a static count. The main constructor fills in defaults (kind VALUE, count 1, optional
 * false), copies the given lists and stamps both dates, and the no-argument constructor goes
 * through it with nulls. Unlike the setting, example and type classes, it has no remove date and
 * does not implement IRemove; equality and hashing use only the id.
 */
package ru.garmebex.core.dto.entity.module.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.remote.api.enumeration.ElementType;

public class ModuleDefinitionTypeElement implements IId, IDate, Serializable {

    private Long id;
    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionType mdType;
    /**
     * Null for a root element. Setting parent does not add this element to the parent's elements
     * list, and adding to that list does not set parent, so the caller must keep both sides in
     * step.
     */
    private ModuleDefinitionTypeElement parent;
    @NotNull(message = "{error.field.empty}")
    private ElementType type;
    private Integer count;
    /**
     * The constructor gives no default here, so position is null after the no-argument constructor
     * and validation fails until it is set.
     */
    @NotNull(message = "{error.field.empty}")
    private Integer position;
    @NotNull(message = "{error.field.empty}")
    private Boolean optional;
    private List<Message> description;
    @NotNull(message = "{error.field.empty}")
    private List<ModuleDefinitionTypeElement> elements;
    /**
     * valueType and value are stored side by side, with no check that the object matches the type.
     */
    private ValueType valueType;
    private Object value;

    /**
     * These five fields are stored exactly as passed; the constructor gives none of them a
     * default.
     */
    private Integer checkValueId;
    private String checkSetting;

    private Integer countValueId;
    private String countSetting;
    private Integer countStatic;

    @NotNull(message = "{error.field.empty}")
    private List<ModuleDefinitionTypeElement> output;

    @NotNull(message = "{error.date.null}")
    private Date version;
    @NotNull(message = "{error.date.null}")
    private Date created;

    public ModuleDefinitionTypeElement(ModuleDefinitionType mdType,
                                       ModuleDefinitionTypeElement parent,
                                       ElementType type, Integer count,
                                       Integer position, Boolean optional,
                                       List<Message> description,
                                       List<ModuleDefinitionTypeElement> elements,
                                       ValueType valueType, Object value, Integer checkValueId, String checkSetting,
                                       Integer countValueId, String countSetting, Integer countStatic,
                                       List<ModuleDefinitionTypeElement> output) {
        this.mdType = mdType;
        this.parent = parent;
        // Only type, count and optional fall back to defaults. For example, new
        // ModuleDefinitionTypeElement() yields type VALUE, count 1, optional false and position
        // null.
        this.type = type != null ? type : ElementType.VALUE;
        this.count = count != null ? count : 1;
        this.position = position;
        this.optional = optional != null ? optional : false;
        // Lists are copied, so later changes to the caller's list do not reach this element. The
        // child elements themselves are shared, not cloned.
        this.description = description != null ? new ArrayList<>(description) : new ArrayList<>();
        this.elements = elements != null ? new ArrayList<>(elements) : new ArrayList<>();
        this.valueType = valueType;
        this.value = value;
        this.checkValueId = checkValueId;
        this.checkSetting = checkSetting;
        this.countValueId = countValueId;
        this.countSetting = countSetting;
        this.countStatic = countStatic;
        this.version = new Date();
        this.created = new Date();

        // output is filled last, but like elements it is never left null by the constructor, which
        // satisfies its @NotNull until a setter passes null.
        this.output = output != null ? new ArrayList<>(output) : new ArrayList<>();
    }

    public ModuleDefinitionTypeElement() {
        this(null, null,
                null, null,
                null, null,
                null, null,
                null, null, null, null,
                null, null, null,
                null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ModuleDefinitionType getMdType() {
        return mdType;
    }

    public void setMdType(ModuleDefinitionType mdType) {
        this.mdType = mdType;
    }

    public ModuleDefinitionTypeElement getParent() {
        return parent;
    }

    public void setParent(ModuleDefinitionTypeElement parent) {
        this.parent = parent;
    }

    public ElementType getType() {
        return type;
    }

    public void setType(ElementType type) {
        this.type = type;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(final Boolean optional) {
        this.optional = optional;
    }

    public List<Message> getDescription() {
        return description;
    }

    public void setDescription(final List<Message> description) {
        this.description = description;
    }

    public List<ModuleDefinitionTypeElement> getElements() {
        return elements;
    }

    /**
     * Stores the list itself, with no copy and no null replacement.
     */
    public void setElements(List<ModuleDefinitionTypeElement> elements) {
        this.elements = elements;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Integer getCheckValueId() {
        return checkValueId;
    }

    public void setCheckValueId(Integer checkValueId) {
        this.checkValueId = checkValueId;
    }

    public String getCheckSetting() {
        return checkSetting;
    }

    public void setCheckSetting(String checkSetting) {
        this.checkSetting = checkSetting;
    }

    public Integer getCountValueId() {
        return countValueId;
    }

    public void setCountValueId(Integer countValueId) {
        this.countValueId = countValueId;
    }

    public String getCountSetting() {
        return countSetting;
    }

    public void setCountSetting(String countSetting) {
        this.countSetting = countSetting;
    }

    public Integer getCountStatic() {
        return countStatic;
    }

    public void setCountStatic(Integer countStatic) {
        this.countStatic = countStatic;
    }

    public List<ModuleDefinitionTypeElement> getOutput() {
        return output;
    }

    public void setOutput(List<ModuleDefinitionTypeElement> output) {
        this.output = output;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match. Two unsaved elements with null ids compare equal, so a
        // HashSet of new elements keeps only one of them.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModuleDefinitionTypeElement that = (ModuleDefinitionTypeElement) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy that shares parent, children, output and value with
        // the original and keeps its id.
        return super.clone();
    }
}
