/*
 * Stores a named, typed value owned by one ModuleConfiguration, with the value itself handled by
 * the inherited Value methods. The full constructor settles the type in three steps: the explicit
 * type, then ValueUtils.getValueType of the value, then INTEGER. It writes data only for a
 * non-null value. Bean validation checks the name against a set of forbidden characters, and
 * equals and hashCode look at the id only.
 */
package ru.garmebex.core.dto.entity.cfg;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.Value;

/**
 * Named value a configuration keeps for itself; the value and its type live in Value. Variables
 * have no remove date: deleting one drops it at once.
 */
public class ModuleConfigurationVariable extends Value implements IId, IDate, Serializable {

    /**
     * Null before saving; equals treats two null ids as equal.
     */
    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleConfiguration cfg;

    /**
     * The name ends a path after "::", so it may hold neither colons nor the other characters
     * rejected for setting names.
     */
    @NotBlank(message = "{error.string.empty}")
    @Pattern(regexp = "^[^.:/\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}")
    private String name;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * Only dates are set; the repository fills the rest, the value through setType and setData.
     */
    public ModuleConfigurationVariable() {
        // Separate Date objects, so version and created never share one mutable instance.
        this.version = new Date();
        this.created = new Date();
    }

    /**
     * A null type is taken from the value's class, or is INTEGER, the default of
     * ModuleConfigurationVariableBean, when the value is null or of no known class. A null value
     * is not stored; callers set it afterwards with setValueObject. Null dates become the current
     * time.
     */
    public ModuleConfigurationVariable(Long id, ModuleConfiguration cfg, String name, ValueType type, Object value,
                                       Date version, Date created) {
        this.id = id;
        this.cfg = cfg;
        this.name = name;
        // An explicit type wins even when it does not match the value: type STRING with value 5
        // keeps STRING.
        ValueType valueType = type != null ? type : ValueUtils.getValueType(value);
        if (valueType == null) {
            valueType = ValueType.INTEGER;
        }
        // With a value, type and data are written together; with none, only setType runs, so no
        // data is stored.
        if (value != null) {
            setValueObject(valueType, value);
        } else {
            setType(valueType);
        }
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Not checked here; the @Pattern and @NotBlank rules apply only when the object is
        // validated.
        this.name = name;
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

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals.
        return getId() != null ? getId().hashCode() : 0;
    }

    /**
     * Compares ids only; two variables with null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Accepts this class or a subclass of it as argument; a plain ModuleConfigurationVariable
        // argument is rejected when this object is a subclass.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) {
            return false;
        }
        final ModuleConfigurationVariable that = (ModuleConfigurationVariable) o;
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // When Object.clone succeeds, the copy shares cfg and the Date objects with the original.
        return super.clone();
    }

}
