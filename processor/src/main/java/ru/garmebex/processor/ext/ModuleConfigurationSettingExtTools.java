/*
 * Engine-facing storage of configuration settings, each made from a module's setting definition.
 * syncSettings keeps the two in step. For example, if a module adds setting b and drops c, a
 * configuration holding a and c ends with a unchanged, b at its default and c removed; with
 * forceUpdate, a is reset to its default too.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;

/**
 * The core's storage of configuration settings.
 */
public interface ModuleConfigurationSettingExtTools {
    /**
     * Brings the settings of a configuration in line with the module's definition settings: the
     * missing ones are created with their default value, the ones the module no longer defines are
     * removed. forceUpdate resets every value to the default. A null list reads the settings from
     * storage.
     */
    void syncSettings(IModuleConfigurationBean moduleConfiguration, IModuleDefinitionBean moduleDefinition,
                      List<IModuleConfigurationSettingBean> all, boolean forceUpdate);

    /**
     * One setting for the configuration, made from one definition.
     */
    IModuleConfigurationSettingBean create(IModuleConfigurationBean moduleConfiguration, IModuleDefinitionSettingBean moduleDefinitionSetting);

    /**
     * Sets setting values by setting name; true when a value changed.
     */
    boolean changeValues(IModuleConfigurationBean moduleConfiguration, Map<String, Object> values, boolean sentUpdateConfiguration);

    List<IModuleConfigurationSettingBean> getAll();

    List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean moduleConfiguration);

    /**
     * Empty when no setting has the id.
     */
    Optional<IModuleConfigurationSettingBean> findOne(Long id);
}
