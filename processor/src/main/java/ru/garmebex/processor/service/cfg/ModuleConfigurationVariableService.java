/*
 * Declares access to a module configuration's variables in the same shape as the settings, adding
 * create-or-change and removal by name; ConfigurationToolImpl passes a one-entry map or a one-name
 * list, each only after checking that the module uses variables.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;

/**
 * Configuration variables: the core's storage plus paths. Paths follow NameUtils.
 */
public interface ModuleConfigurationVariableService {
    Optional<IModuleConfigurationVariableBean> findOne(Long id);

    Optional<IModuleConfigurationVariableBean> findOne(IModuleConfigurationBean moduleConfiguration, String name);

    List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean moduleConfiguration);

    Optional<IModuleConfigurationVariableBean> findByPath(String path, IContainerBean root);

    String genPath(IModuleConfigurationVariableBean variable, IContainerBean root);

    /**
     * Sets variables by name, creating the missing ones.
     */
    void createOrChange(IModuleConfigurationBean moduleConfiguration, Map<String, Object> values);

    /**
     * Takes names rather than beans, so a caller can remove a variable without looking it up
     * first.
     */
    void remove(IModuleConfigurationBean moduleConfiguration, List<String> names);
}
