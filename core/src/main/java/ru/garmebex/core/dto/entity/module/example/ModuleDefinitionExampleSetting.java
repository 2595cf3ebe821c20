/*
 * Value-backed entity that links one example to one default module setting and holds the example's
 * value for that setting. The constructor takes the value type from the default setting, parses
 * the text with ValueUtils and stamps both dates. Example and defaultSetting have no setters, so
 * they stay as constructed. Equality and hashing rest on the id alone.
 */
package ru.garmebex.core.dto.entity.module.example;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.Value;

/**
 * Value an example gives to one setting of its module. The type is the type of the default
 * setting, and the value text is parsed into it.
 */
public class ModuleDefinitionExampleSetting extends Value implements IId, IDate, Serializable {

    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionExample example;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionSetting defaultSetting;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * defaultSetting must not be null. A value that does not parse as the setting's type is
     * rethrown unchecked with the setting name, as ModuleDefinitionSetting does.
     */
    public ModuleDefinitionExampleSetting(ModuleDefinitionExample example, ModuleDefinitionSetting defaultSetting, String value) {
        // Neither reference is checked here; the @NotNull rules act only when the object is
        // validated.
        this.example = example;
        this.defaultSetting = defaultSetting;
        try {
            setValueObject(defaultSetting.getType(), ValueUtils.createObjectVariableFromString(defaultSetting.getType(), value));
        } catch (Exception e) {
            // Any exception from parsing or storing ends up here. For example, a setting named
            // step whose type is INTEGER and whose text is not a number fails with the message
            // name=step, and the original exception is kept as the cause.
            throw new RuntimeException("name=" + defaultSetting.getName(), e);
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

    public ModuleDefinitionSetting getDefaultSetting() {
        return defaultSetting;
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
     * Only the id counts; settings with null ids are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionExampleSetting that = (ModuleDefinitionExampleSetting) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so the id must not change while the setting is a
        // hash set element or a map key.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
