/*
 * Declares access to a module configuration's settings: lookups by id, by configuration and name,
 * all settings of one configuration, or by a path relative to a root container, plus building that
 * path and changing values by name.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;

/**
 * Configuration settings: the core's storage plus paths. Paths follow NameUtils.
 */
public interface ModuleConfigurationSettingService {
    Optional<IModuleConfigurationSettingBean> findOne(Long id);

    Optional<IModuleConfigurationSettingBean> findOne(IModuleConfigurationBean moduleConfiguration, String name);

    /**
     * ConfigurationToolImpl.getSettings puts this list into a LinkedHashMap keyed by name, so the
     * list order becomes the map order, and a repeated name keeps its first position but holds the
     * last bean.
     */
    List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean moduleConfiguration);

    Optional<IModuleConfigurationSettingBean> findByPath(String path, IContainerBean root);

    String genPath(IModuleConfigurationSettingBean setting, IContainerBean root);

    /**
     * Sets setting values by name; true when a value changed. sentUpdateConfiguration asks for the
     * new values to reach the running module.
     */
    boolean changeValues(IModuleConfigurationBean moduleConfiguration, Map<String, Object> values, boolean sentUpdateConfiguration);
}
