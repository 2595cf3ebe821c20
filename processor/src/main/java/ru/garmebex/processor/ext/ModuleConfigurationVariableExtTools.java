/*
 * Engine-facing storage of a configuration's named variables, set in bulk from a name-to-value map
 * and removed by a list of names.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;

/**
 * The core's storage of configuration variables.
 */
public interface ModuleConfigurationVariableExtTools {
    /**
     * Sets variables by name, creating the missing ones.
     */
    void createOrChange(IModuleConfigurationBean moduleConfiguration, Map<String, Object> values);

    /**
     * Removes the named variables of this configuration only.
     */
    void remove(IModuleConfigurationBean moduleConfiguration, List<String> names);

    List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean moduleConfiguration);

    List<IModuleConfigurationVariableBean> getAll();

    /**
     * Empty when no variable has the id.
     */
    Optional<IModuleConfigurationVariableBean> findOne(Long id);
}
