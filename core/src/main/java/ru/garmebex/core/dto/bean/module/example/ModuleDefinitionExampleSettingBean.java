/*
 * Holds an example's value for one module definition setting and refers to that setting by id
 * only. The constructors all delegate to the six-argument one, which defaults a null type to
 * STRING and null stamps to the current time. The entity constructor takes the referenced id from
 * the entity's default setting. Equality uses only the id and also accepts subclass instances, and
 * the hash is null-safe.
 */
package ru.garmebex.core.dto.bean.module.example;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleSetting;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public class ModuleDefinitionExampleSettingBean implements IIdGet, IDateGet, IValue {

    private Long id;
    /**
     * Only the id of the referenced setting is held, not the setting object, so a
     * ModuleDefinitionSettingBean must be looked up by this id.
     */
    private Long moduleDefinitionSettingId;
    private ValueType type;
    private Object value;
    private Date version;
    private Date created;

    public ModuleDefinitionExampleSettingBean(Long id, Long moduleDefinitionSettingId, ValueType type, Object value, Date version, Date created) {
        this.id = id;
        this.moduleDefinitionSettingId = moduleDefinitionSettingId;
        // A null type falls back to STRING, and null stamps fall back to the current time, while
        // the value is stored even when null.
        this.type = type != null ? type : ValueType.STRING;
        this.value = value;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    public ModuleDefinitionExampleSettingBean(ModuleDefinitionExampleSettingBean moduleDefinitionExampleSetting) {
        this(moduleDefinitionExampleSetting.getId(),
                moduleDefinitionExampleSetting.getModuleDefinitionSettingId(),
                moduleDefinitionExampleSetting.getType(),
                moduleDefinitionExampleSetting.getValue(),
                moduleDefinitionExampleSetting.getVersion(),
                moduleDefinitionExampleSetting.getCreated());
    }

    public ModuleDefinitionExampleSettingBean(ModuleDefinitionExampleSetting moduleDefinitionExampleSetting) {
        // The default setting is dereferenced without a check, so an entity without one throws a
        // NullPointerException here.
        this(moduleDefinitionExampleSetting.getId(),
                moduleDefinitionExampleSetting.getDefaultSetting().getId(),
                moduleDefinitionExampleSetting.getType(),
                moduleDefinitionExampleSetting.getValue(),
                moduleDefinitionExampleSetting.getVersion(),
                moduleDefinitionExampleSetting.getCreated());
    }

    public Long getModuleDefinitionSettingId() {
        return moduleDefinitionSettingId;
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
    public Long getId() {
        return id;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and any other id uses Long's hash, so id 7 gives 7.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any object whose class is this class or a subclass of it passes this check.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) return false;

        ModuleDefinitionExampleSettingBean that = (ModuleDefinitionExampleSettingBean) o;

        // Two settings with null ids count as equal.
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }
}
