/*
 * Declares the store for per-configuration settings. ModuleConfigurationRepositoryLocalImpl passes
 * the settings it unpacks during init to save. In sync it reads each configuration's current
 * settings through findByConfigurationId and stores them inside that configuration's record.
 */
package ru.garmebex.core.dao2.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;

public interface ModuleConfigurationSettingRepositoryLocal {


    ModuleConfigurationSetting findOne(Long id);

    List<ModuleConfigurationSetting> findAll();

    List<ModuleConfigurationSetting> findByConfigurationId(Long configurationId);

    List<ModuleConfigurationSetting> findByConfigurationSimple(ModuleConfiguration configuration);

    Optional<ModuleConfigurationSetting> findByConfigurationAndNameAll(ModuleConfiguration configuration, String name);

    List<ModuleConfigurationSetting> findByConfigurationSimple(Long configurationId, List<String> names);

    ModuleConfigurationSetting save(ModuleConfigurationSetting entity);

    void delete(Long id);

    void delete(ModuleConfigurationSetting entity);

    long getNewId();

}
