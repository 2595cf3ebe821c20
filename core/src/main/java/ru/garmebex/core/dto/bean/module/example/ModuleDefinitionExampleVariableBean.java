/*
 * Holds one named, typed variable of a module definition example, with an id and stamps. The
 * constructors all delegate to the six-argument one, which defaults a null type to STRING and null
 * stamps to the current time. Equality and hashing use only the id and also accept subclass
 * instances.
 */
package ru.garmebex.core.dto.bean.module.example;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleVariable;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public class ModuleDefinitionExampleVariableBean implements IIdGet, IDateGet, IValue {

    private Long id;
    private String name;
    private ValueType type;
    private Object value;
    private Date version;
    private Date created;

    public ModuleDefinitionExampleVariableBean(Long id, String name, ValueType type, Object value, Date version, Date created) {
        this.id = id;
        // The name is stored as given, may be null, and plays no part in equality.
        this.name = name;
        // A missing type becomes STRING, while a null value is stored unchanged.
        this.type = type != null ? type : ValueType.STRING;
        this.value = value;
        // Only null stamps are replaced, so a copy of a variable with set dates keeps the same
        // Date objects.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    public ModuleDefinitionExampleVariableBean(ModuleDefinitionExampleVariableBean moduleDefinitionExampleVariable) {
        // Copying is field by field, and the copy shares its value and Date objects with the
        // source.
        this(moduleDefinitionExampleVariable.getId(),
                moduleDefinitionExampleVariable.getName(),
                moduleDefinitionExampleVariable.getType(),
                moduleDefinitionExampleVariable.getValue(),
                moduleDefinitionExampleVariable.getVersion(),
                moduleDefinitionExampleVariable.getCreated());
    }

    public ModuleDefinitionExampleVariableBean(ModuleDefinitionExampleVariable moduleDefinitionExampleVariable) {
        this(moduleDefinitionExampleVariable.getId(),
                moduleDefinitionExampleVariable.getName(),
                moduleDefinitionExampleVariable.getType(),
                moduleDefinitionExampleVariable.getValue(),
                moduleDefinitionExampleVariable.getVersion(),
                moduleDefinitionExampleVariable.getCreated());
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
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
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and any other id uses Long's hash, which agrees with equals.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any object of this class or a subclass passes this check, unlike the exact class check
        // in the source and action beans.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) return false;

        ModuleDefinitionExampleVariableBean that = (ModuleDefinitionExampleVariableBean) o;

        // Two variables with the same id are equal even when their names or values differ, and two
        // with null ids are also equal.
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }
}
