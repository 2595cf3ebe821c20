/*
 * Holds one named setting of a module definition. It keeps the owning definition, a name limited
 * by a character pattern, allowed values, a localized description, a sub-type, and a typed value
 * passed to the Value superclass through setValueObject. An instance can be built empty, copied
 * from another setting, or parsed from a value type plus a string. Every path stamps version and
 * created with the current time, and equals and hashCode depend on the id alone.
 */
package ru.garmebex.core.dto.entity.module;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.enumeration.ModuleValueType;

public class ModuleDefinitionSetting extends Value implements IId, IDate, IRemove, Serializable {

    private Long id;
    @NotNull(message = "{error.field.empty}")
    private ModuleDefinition moduleDefinition;
    @Pattern(regexp = "^[^.:/\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}")
    private String name;
    private List<String> validValues;
    private List<Message> description;
    @NotNull(message = "{error.enum.null}")
    private ModuleValueType subType = ModuleValueType.DEFAULT;

    @NotNull(message = "{error.date.null}")
    private Date version;
    @NotNull(message = "{error.date.null}")
    private Date created = new Date();
    private Date remove;

    /**
     * Both dates get the construction time: created from its field initializer and version from
     * this body, which is why the other constructors call this() first.
     */
    public ModuleDefinitionSetting() {
        version = new Date();
    }

    /**
     * Copies everything except id and remove, and version and created are fresh rather than
     * copied. validValues and description end up as the same list objects as in cfg, so changing
     * one setting's list also changes the other's.
     */
    public ModuleDefinitionSetting(ModuleDefinitionSetting cfg) {
        this();
        this.moduleDefinition = cfg.getModuleDefinition();
        this.name = cfg.getName();
        this.validValues = cfg.getValidValues();
        this.description = cfg.getDescription();
        this.setValueObject(cfg);
        this.subType = cfg.getSubType();
    }

    public ModuleDefinitionSetting(ModuleDefinition moduleDefinition,
                                   String name,
                                   List<String> validValues,
                                   List<Message> description,
                                   ValueType type, String value,
                                   ModuleValueType subType) {
        this();
        this.moduleDefinition = moduleDefinition;
        this.name = name;
        this.validValues = validValues;
        this.description = description;
        // Any failure while converting the string is rethrown unchecked with the setting name in
        // the message, so a bad value can be traced to the setting that holds it.
        try {
            this.setValueObject(type, ValueUtils.createObjectVariableFromString(type, value));
        } catch (Exception e) {
            throw new RuntimeException("name=" + name, e);
        }

        this.subType = subType != null ? subType : ModuleValueType.DEFAULT;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ModuleDefinition getModuleDefinition() {
        return moduleDefinition;
    }

    public void setModuleDefinition(ModuleDefinition moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public List<String> getValidValues() {
        return validValues;
    }

    public void setValidValues(List<String> validValues) {
        this.validValues = validValues;
    }

    public List<Message> getDescription() {
        return description;
    }

    public void setDescription(final List<Message> description) {
        this.description = description;
    }

    public ModuleValueType getSubType() {
        return subType;
    }

    public void setSubType(ModuleValueType subType) {
        this.subType = subType;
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

    public void setRemove(Date delete) {
        this.remove = delete;
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Accepts o when its class is this class or a subclass of it. Two settings whose ids are
        // both null compare equal, which matches hashCode returning 0 for a null id.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) {
            return false;
        }

        final ModuleDefinitionSetting that = (ModuleDefinitionSetting) o;
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
