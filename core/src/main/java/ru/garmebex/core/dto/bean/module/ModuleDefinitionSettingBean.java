/*
 * Holds one module definition setting as a standalone bean, built from explicit values, from
 * another bean, or from a ModuleDefinitionSetting entity. Both copy constructors delegate to the
 * eleven-argument constructor, so every instance gets the same defaults there: empty lists, STRING
 * type, DEFAULT subtype, and the construction time for missing version and created stamps.
 * Equality and hashing depend only on the id, so two beans with the same id match even when their
 * values differ.
 */
package ru.garmebex.core.dto.bean.module;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.enumeration.ModuleValueType;

public class ModuleDefinitionSettingBean implements IModuleDefinitionSettingBean {

    private Long id;
    private String moduleDefinitionName;
    private String name;
    private List<String> validValues;
    private List<Long> description;
    private ValueType type;
    private Object value;
    private ModuleValueType subType;
    private Date version;
    private Date created;
    private Date remove;

    public ModuleDefinitionSettingBean(Long id,
                                       String moduleDefinitionName,
                                       String name,
                                       List<String> validValues,
                                       List<Long> description,
                                       ValueType type,
                                       Object value,
                                       ModuleValueType subType,
                                       Date version,
                                       Date created,
                                       Date remove) {
        this.id = id;
        this.moduleDefinitionName = moduleDefinitionName;
        this.name = name;
        // The valid values are copied into a new list, so later edits to the caller's list do not
        // reach this bean.
        this.validValues = validValues != null ? new ArrayList<>(validValues) : new ArrayList<>();
        // The description list itself is stored, not a copy, so the caller and this bean see each
        // other's changes to it.
        this.description = description != null ? description : new ArrayList<>();
        // A missing type falls back to STRING, and a missing subtype below falls back to DEFAULT.
        this.type = type != null ? type : ValueType.STRING;
        this.value = value;
        this.subType = subType != null ? subType : ModuleValueType.DEFAULT;
        // Only null stamps are replaced by the current time; given dates are kept as they are. The
        // remove date has no default and stays null when not given.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    /**
     * The source's lists, value and Date objects are passed through unchanged. Only validValues
     * ends up in a new list, so the copy shares its description list with the source.
     */
    public ModuleDefinitionSettingBean(ModuleDefinitionSettingBean moduleDefinitionSetting) {
        this(moduleDefinitionSetting.getId(),
                moduleDefinitionSetting.getModuleDefinitionName(),
                moduleDefinitionSetting.getName(),
                moduleDefinitionSetting.getValidValues(),
                moduleDefinitionSetting.getDescription(),
                moduleDefinitionSetting.getType(),
                moduleDefinitionSetting.getValue(),
                moduleDefinitionSetting.getSubType(),
                moduleDefinitionSetting.getVersion(),
                moduleDefinitionSetting.getCreated(),
                moduleDefinitionSetting.getRemove());
    }

    /**
     * A setting without a module definition gets a null module definition name instead of failing.
     * The entity's description messages are reduced to their ids, which builds a new list. The
     * entity's description must not be null, because stream() is called on it.
     */
    public ModuleDefinitionSettingBean(ModuleDefinitionSetting moduleDefinitionSetting) {
        this(moduleDefinitionSetting.getId(),
                moduleDefinitionSetting.getModuleDefinition() != null ? moduleDefinitionSetting.getModuleDefinition().getName() : null,
                moduleDefinitionSetting.getName(),
                moduleDefinitionSetting.getValidValues(),
                moduleDefinitionSetting.getDescription().stream().map(Message::getId).collect(Collectors.toList()),
                moduleDefinitionSetting.getType(),
                moduleDefinitionSetting.getValue(),
                moduleDefinitionSetting.getSubType(),
                moduleDefinitionSetting.getVersion(),
                moduleDefinitionSetting.getCreated(),
                moduleDefinitionSetting.getRemove());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getModuleDefinitionName() {
        return moduleDefinitionName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getValidValues() {
        return validValues;
    }

    @Override
    public List<Long> getDescription() {
        return description;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public ModuleValueType getSubType() {
        return subType;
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

    @Override
    public int hashCode() {
        // A null id hashes to 0, so beans without ids all land in one bucket, which agrees with
        // equals treating two null ids as equal.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The argument is accepted when its class is this bean's class or a subclass of it. When
        // this is a subclass instance, a plain bean of the base class is therefore rejected.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) return false;

        ModuleDefinitionSettingBean that = (ModuleDefinitionSettingBean) o;

        // Two beans whose ids are both null are equal, so two unsaved settings count as the same
        // element in a set.
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }
}
