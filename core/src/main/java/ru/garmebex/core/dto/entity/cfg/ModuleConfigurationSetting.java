/*
 * Links one ModuleConfiguration to one ModuleDefinitionSetting and carries the setting's typed
 * value through the inherited Value methods. The no-argument constructor stamps only version and
 * created, leaving the links, the id and the value for later setters. The full constructor fixes a
 * non-null type before it stores the value. version is set through the IDate override and remove
 * through setRemove, while equals and hashCode look at the id only.
 */
package ru.garmebex.core.dto.entity.cfg;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;
import ru.garmebex.processor.dto.Value;

/**
 * Value of one module definition setting in one configuration. The name is the name of the
 * default setting; the value and its type live in Value. Removal is soft: a removed setting keeps
 * its remove date and is revived when its definition setting comes back.
 */
public class ModuleConfigurationSetting extends Value implements IId, IDate, IRemove, Serializable {

    /**
     * Null before saving; equals treats two null ids as equal, so unsaved settings are
     * interchangeable in sets and maps.
     */
    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleConfiguration cfg;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionSetting defaultSetting;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * Not validated, so null passes; neither constructor sets it to anything but null.
     */
    private Date remove;

    /**
     * Only dates are set; the repository fills the rest, the value through setType and setData.
     */
    public ModuleConfigurationSetting() {
        // Two separate Date objects are created, so version and created may differ by a
        // millisecond and never share one mutable instance.
        this.version = new Date();
        this.created = new Date();
    }

    /**
     * A null type falls back to STRING, as in ModuleConfigurationSettingBean, and null dates to
     * the current time. remove always starts null.
     */
    public ModuleConfigurationSetting(Long id, ModuleConfiguration cfg, ModuleDefinitionSetting defaultSetting,
                                      ValueType type, Object value, Date version, Date created) {
        this.id = id;
        this.cfg = cfg;
        this.defaultSetting = defaultSetting;
        // STRING is chosen only when type is null; setValueObject then receives that type together
        // with the value, which may itself be null.
        setValueObject(type != null ? type : ValueType.STRING, value);
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ModuleConfiguration getCfg() {
        return cfg;
    }

    public void setCfg(ModuleConfiguration cfg) {
        this.cfg = cfg;
    }

    public ModuleDefinitionSetting getDefaultSetting() {
        return defaultSetting;
    }

    public void setDefaultSetting(ModuleDefinitionSetting defaultSetting) {
        this.defaultSetting = defaultSetting;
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

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date remove) {
        this.remove = remove;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, in step with equals treating two null ids as equal.
        return getId() != null ? getId().hashCode() : 0;
    }

    /**
     * Compares ids only, as ModuleDefinitionSetting does; two settings with null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // isAssignableFrom accepts an argument of this class or of a subclass; when this object is
        // a subclass, a plain ModuleConfigurationSetting argument is rejected.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) {
            return false;
        }
        final ModuleConfigurationSetting that = (ModuleConfigurationSetting) o;
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // When Object.clone succeeds, the copy shares cfg, defaultSetting and the Date objects
        // with the original, so mutating a shared Date through one shows in the other.
        return super.clone();
    }

}
