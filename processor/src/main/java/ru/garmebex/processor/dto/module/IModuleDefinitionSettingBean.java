/*
 * Read view of a setting definition: its owning module by name, its value type and sub type, its
 * default value, its allowed values and its description message ids.
 */
package ru.garmebex.processor.dto.module;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.enumeration.ModuleValueType;

/**
 * A setting a module defines, with its default value. Each configuration of the module gets its
 * own setting created from it.
 */
public interface IModuleDefinitionSettingBean extends IIdGet {
    String getModuleDefinitionName();

    String getName();

    /**
     * The allowed values as text; empty when any value of the type is allowed.
     */
    List<String> getValidValues();

    List<Long> getDescription();

    ValueType getType();

    /**
     * The default that each configuration's own setting starts from.
     */
    Object getValue();

    ModuleValueType getSubType();

    Date getCreated();

    Date getRemove();
}
