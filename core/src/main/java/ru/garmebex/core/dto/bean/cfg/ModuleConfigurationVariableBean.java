/*
 * Holds one module configuration variable as an editable bean, built from raw values, from another
 * bean or from the ModuleConfigurationVariable entity through one primary constructor. Only type
 * has a setter that goes through changeProperty. Name and value change only through their Direct
 * setters, and the bean carries no remove date.
 */
package ru.garmebex.core.dto.bean.cfg;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;

public class ModuleConfigurationVariableBean extends EditableBean<ModuleConfigurationVariableBean> implements IModuleConfigurationVariableBean {
    private Long id;
    private Long cfgId;
    private String name;
    private ValueType type;
    private Object value;
    private Date version;
    private Date created;

    /**
     * A null type defaults to ValueType.INTEGER, unlike the STRING default of the setting bean,
     * and null dates default to the current time; value is kept as given.
     */
    public ModuleConfigurationVariableBean(
            Long id,
            Long cfgId,
            String name,
            ValueType type,
            Object value,
            Date version,
            Date created
    ) {
        this.id = id;
        this.cfgId = cfgId;
        this.name = name;
        this.type = type != null ? type : ValueType.INTEGER;
        this.value = value;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }


    public ModuleConfigurationVariableBean(
            ModuleConfigurationVariableBean moduleConfigurationSetting
    ) {
        this(
                moduleConfigurationSetting.getId(),
                moduleConfigurationSetting.getCfgId(),
                moduleConfigurationSetting.getName(),
                moduleConfigurationSetting.getType(),
                moduleConfigurationSetting.getValue(),
                moduleConfigurationSetting.getVersion(),
                moduleConfigurationSetting.getCreated()
        );
    }


    /**
     * The entity's cfg must be non-null or a NullPointerException is thrown; name comes from the
     * entity itself.
     */
    public ModuleConfigurationVariableBean(
            ModuleConfigurationVariable moduleConfigurationSetting
    ) {
        this(
                moduleConfigurationSetting.getId(),
                moduleConfigurationSetting.getCfg().getId(),
                moduleConfigurationSetting.getName(),
                moduleConfigurationSetting.getType(),
                moduleConfigurationSetting.getValue(),
                moduleConfigurationSetting.getVersion(),
                moduleConfigurationSetting.getCreated()
        );
    }

    /**
     * Copies through the primary constructor, so defaults apply again, and enables changes on the
     * copy only.
     */
    @Override
    public ModuleConfigurationVariableBean getCopyForChange() {
        ModuleConfigurationVariableBean containerBean = new ModuleConfigurationVariableBean(this);
        containerBean.allowChanges(true);
        return containerBean;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getCfgId() {
        return cfgId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Assigns name directly; no setter in this class routes name through changeProperty.
     */
    public void setNameDirect(String name) {
        this.name = name;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    /**
     * Passes the key "type" with the new and current values to changeProperty; setTypeDirect skips
     * that call.
     */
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

    /**
     * Stores the object as given; nothing here checks it against type.
     */
    public void setValueDirect(Object value) {
        this.value = value;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }


    /**
     * Equal when ids match by Objects.equals, including when both are null; hashCode agrees with
     * this through Objects.hash of the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleConfigurationVariableBean that = (ModuleConfigurationVariableBean) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
