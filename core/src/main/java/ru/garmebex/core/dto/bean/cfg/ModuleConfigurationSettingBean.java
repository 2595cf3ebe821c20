/*
 * Holds one module configuration setting as an editable bean, filled from raw values, from another
 * bean or from the ModuleConfigurationSetting entity, with each route going through the primary
 * constructor. Only type and remove can change, either through changeProperty or directly. Id,
 * links, name, value and dates are fixed once the bean is built.
 */
package ru.garmebex.core.dto.bean.cfg;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;

public class ModuleConfigurationSettingBean extends EditableBean<ModuleConfigurationSettingBean> implements IModuleConfigurationSettingBean {
    private Long id;
    private Long cfgId;
    private Long defaultSettingId;
    private String name;
    private ValueType type;
    private Object value;
    private Date version;
    private Date created;
    private Date remove;

    /**
     * A null type falls back to ValueType.STRING and null dates to the current time; value and
     * remove are kept as given, including null.
     */
    public ModuleConfigurationSettingBean(
            Long id,
            Long cfgId,
            Long defaultSettingId,
            String name,
            ValueType type,
            Object value,
            Date version,
            Date created,
            Date remove
    ) {
        this.id = id;
        this.cfgId = cfgId;
        this.defaultSettingId = defaultSettingId;
        this.name = name;
        this.type = type != null ? type : ValueType.STRING;
        this.value = value;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }


    /**
     * Copying runs the defaults again, and the copy shares the source's value object and Date
     * objects instead of duplicating them.
     */
    public ModuleConfigurationSettingBean(
            ModuleConfigurationSettingBean moduleConfigurationSetting
    ) {
        this(
                moduleConfigurationSetting.getId(),
                moduleConfigurationSetting.getCfgId(),
                moduleConfigurationSetting.getDefaultSettingId(),
                moduleConfigurationSetting.getName(),
                moduleConfigurationSetting.getType(),
                moduleConfigurationSetting.getValue(),
                moduleConfigurationSetting.getVersion(),
                moduleConfigurationSetting.getCreated(),
                moduleConfigurationSetting.getRemove()
        );
    }


    /**
     * Takes the name from the linked default setting, not from the entity itself. cfg and
     * defaultSetting must be non-null or a NullPointerException is thrown.
     */
    public ModuleConfigurationSettingBean(
            ModuleConfigurationSetting moduleConfigurationSetting
    ) {
        this(
                moduleConfigurationSetting.getId(),
                moduleConfigurationSetting.getCfg().getId(),
                moduleConfigurationSetting.getDefaultSetting().getId(),
                moduleConfigurationSetting.getDefaultSetting().getName(),
                moduleConfigurationSetting.getType(),
                moduleConfigurationSetting.getValue(),
                moduleConfigurationSetting.getVersion(),
                moduleConfigurationSetting.getCreated(),
                moduleConfigurationSetting.getRemove()
        );
    }

    /**
     * Returns a fresh copy with allowChanges(true) called on it; this instance is not modified.
     */
    @Override
    public ModuleConfigurationSettingBean getCopyForChange() {
        ModuleConfigurationSettingBean containerBean = new ModuleConfigurationSettingBean(this);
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
    public Long getDefaultSettingId() {
        return defaultSettingId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    /**
     * Routes the change through changeProperty with the key "type"; setTypeDirect assigns without
     * that call and without the STRING default.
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

    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }


    /**
     * Equality is by id only, through Objects.equals, so two beans whose ids are both null are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleConfigurationSettingBean that = (ModuleConfigurationSettingBean) o;
        return Objects.equals(getId(), that.getId());
    }

    /**
     * Objects.hash wraps id in an array, so a null id gives 31 rather than 0; equal ids still give
     * equal hashes, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
