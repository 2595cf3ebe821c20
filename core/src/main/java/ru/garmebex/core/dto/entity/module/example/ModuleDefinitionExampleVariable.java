/*
 * Value-backed entity for one named variable of a module example. The constructor falls back to
 * STRING when no type is given, parses the value text into that type with ValueUtils and stamps
 * both dates. Example and name have no setters, so they stay as constructed. Equality and hashing
 * rest on the id alone.
 */
package ru.garmebex.core.dto.entity.module.example;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.Value;

/**
 * Variable an example configuration holds: a name and a value given as text, parsed into its
 * type.
 */
public class ModuleDefinitionExampleVariable extends Value implements IId, IDate, Serializable {

    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionExample example;

    @NotNull(message = "{error.field.null}")
    private String name;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * A null type becomes STRING. A value that does not parse is rethrown unchecked with the
     * variable name.
     */
    public ModuleDefinitionExampleVariable(ModuleDefinitionExample example, String name, ValueType type, String value) {
        this.example = example;
        this.name = name;
        // The fallback is picked before parsing, so text such as 12 with a null type stays the
        // string 12 rather than becoming a number.
        ValueType valueType = type != null ? type : ValueType.STRING;
        try {
            setValueObject(valueType, ValueUtils.createObjectVariableFromString(valueType, value));
        } catch (Exception e) {
            // Wraps any failure from parsing or storing. A variable named limit with unparsable
            // text fails with the message name=limit and keeps the original exception as the
            // cause; a null name gives name=null.
            throw new RuntimeException("name=" + name, e);
        }
        this.version = new Date();
        this.created = new Date();
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ModuleDefinitionExample getExample() {
        return example;
    }

    public String getName() {
        return name;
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

    /**
     * Only the id counts; variables with null ids are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionExampleVariable that = (ModuleDefinitionExampleVariable) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so the id must not change while the variable is in
        // a hash set or used as a map key.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
