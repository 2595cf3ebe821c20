/*
 * Holds a getter-only snapshot of one element of a module definition type, which may contain
 * nested element and output beans, forming a tree. The entity constructor walks that tree
 * recursively. It records the owning type's id and the parent's id instead of object references,
 * and turns description messages into ids. The copy and entity constructors both pass through the
 * main constructor, which fills defaults for count, optional and the lists. Equality uses only the
 * id.
 */
package ru.garmebex.core.dto.bean.module.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionTypeElement;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.remote.api.enumeration.ElementType;

public class ModuleDefinitionTypeElementBean implements IIdGet, IDateGet, Serializable {
    private Long id;
    /**
     * Id of the owning type, taken from the entity's getMdType().
     */
    private Long typeId;
    /**
     * Null for a top-level element, because the entity constructor passes null when the entity has
     * no parent.
     */
    private Long parentId;
    private ElementType type;
    private Integer count;
    private Integer position;
    private Boolean optional;

    private List<Long> description;

    private ValueType valueType;
    /**
     * Held as a plain Object, so serializing the bean also requires the stored object to be
     * serializable.
     */
    private Object value;

    private List<ModuleDefinitionTypeElementBean> elements;

    private Integer checkValueId;
    private String checkSetting;

    private Integer countValueId;
    private String countSetting;
    private Integer countStatic;

    private List<ModuleDefinitionTypeElementBean> output;

    private Date version;
    private Date created;

    public ModuleDefinitionTypeElementBean(Long id, Long typeId, Long parentId, ElementType type, Integer count,
                                           Integer position, Boolean optional, List<Long> description,
                                           ValueType valueType, Object value,
                                           List<ModuleDefinitionTypeElementBean> elements, Integer checkValueId,
                                           String checkSetting, Integer countValueId, String countSetting,
                                           Integer countStatic, List<ModuleDefinitionTypeElementBean> output,
                                           Date version, Date created) {
        this.id = id;
        this.typeId = typeId;
        this.parentId = parentId;
        this.type = type;
        // A missing count defaults to 1 and a missing optional flag to false, so both getters
        // return non-null values.
        this.count = count != null ? count : 1;
        this.position = position;
        this.optional = optional != null ? optional : false;
        // Kept as given when non-null, so the description list may be shared with the caller.
        // Elements and output are copied into new lists, but the child beans themselves are not
        // copied.
        this.description = description != null ? description : new ArrayList<>();
        this.valueType = valueType;
        this.value = value;
        this.elements = elements != null ? new ArrayList<>(elements) : new ArrayList<>();
        this.checkValueId = checkValueId;
        this.checkSetting = checkSetting;
        this.countValueId = countValueId;
        this.countSetting = countSetting;
        this.countStatic = countStatic;
        this.output = output != null ? new ArrayList<>(output) : new ArrayList<>();
        this.version = version;
        this.created = created;
    }

    /**
     * The result shares the description list and the child beans with the source; only the two
     * child lists themselves are new.
     */
    public ModuleDefinitionTypeElementBean(ModuleDefinitionTypeElementBean bean) {
        this(bean.getId(), bean.getTypeId(), bean.getParentId(), bean.getType(), bean.getCount(), bean.getPosition(),
                bean.getOptional(), bean.getDescription(),  bean.getValueType(), bean.getValue(), bean.getElements(),
                bean.getCheckValueId(), bean.getCheckSetting(), bean.getCountValueId(), bean.getCountSetting(),
                bean.getCountStatic(), bean.getOutput(), bean.getVersion(),bean.getCreated());
    }

    /**
     * Converts an entity and its whole subtree, because each element and output child is mapped
     * with this same constructor. getMdType, getDescription, getElements and getOutput must return
     * non-null; getParent may be null, and parentId is then null.
     */
    public ModuleDefinitionTypeElementBean(ModuleDefinitionTypeElement bean) {
        this(bean.getId(), bean.getMdType().getId(),
                bean.getParent() != null ? bean.getParent().getId() : null,
                bean.getType(), bean.getCount(), bean.getPosition(), bean.getOptional(),
                bean.getDescription().stream().map(Message::getId).collect(Collectors.toList()),
                bean.getValueType(), bean.getValue(),
                bean.getElements().stream().map(ModuleDefinitionTypeElementBean::new).collect(Collectors.toList()),
                bean.getCheckValueId(), bean.getCheckSetting(),
                bean.getCountValueId(), bean.getCountSetting(), bean.getCountStatic(),
                bean.getOutput().stream().map(ModuleDefinitionTypeElementBean::new).collect(Collectors.toList()),
                bean.getVersion(), bean.getCreated());
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Long getParentId() {
        return parentId;
    }

    public ElementType getType() {
        return type;
    }

    public List<Long> getDescription() {
        return description;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getPosition() {
        return position;
    }

    public Boolean getOptional() {
        return optional;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the internal list, so a caller adding or removing children changes this bean;
     * getOutput and getDescription behave the same way.
     */
    public List<ModuleDefinitionTypeElementBean> getElements() {
        return elements;
    }

    public Integer getCheckValueId() {
        return checkValueId;
    }

    public String getCheckSetting() {
        return checkSetting;
    }

    public Integer getCountValueId() {
        return countValueId;
    }

    public String getCountSetting() {
        return countSetting;
    }

    public Integer getCountStatic() {
        return countStatic;
    }

    public List<ModuleDefinitionTypeElementBean> getOutput() {
        return output;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    /**
     * Elements with null ids compare equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionTypeElementBean that = (ModuleDefinitionTypeElementBean) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * A successful Object.clone copies references, so the clone shares its lists with this bean.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
