package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;

/**
 * Facade over module configuration settings. Settings can be looked up by id, by owning
 * configuration, by module definition, by name or by path. findByPath here takes the path first
 * and the root container second, the reverse of ModuleConfigurationFacade.findByPath.
 */
public interface ModuleConfigurationSettingFacade {
    /**
     * Изменить настройку
     * @param moduleConfigurationSetting - ModuleConfigurationSetting
     * @return ModuleConfigurationSettingDTO
     */
    ModuleConfigurationSettingDTO change(ModuleConfigurationSettingDTO moduleConfigurationSetting);
    /**
     * Найти настройку по id
     * @param id - id
     * @return ModuleConfigurationSettingDTO
     */
    ModuleConfigurationSettingDTO findOne(Long id);

    /**
     * Список настроек
     * @param moduleConfiguration - ModuleConfiguration
     * @return List<ModuleConfigurationSettingDTO>
     */
    List<ModuleConfigurationSettingDTO> find(ModuleConfigurationDTO moduleConfiguration);
    /**
     * Список настроек по ModuleDefinition
     * @param moduleDefinition - ModuleDefinition
     * @return List<ModuleConfigurationSettingDTO>
     */
    List<ModuleConfigurationSettingDTO> find(ModuleDefinitionDTO moduleDefinition);


    /**
     * Найти настройку
     * @param moduleConfiguration - ModuleConfiguration
     * @param settingName - Setting
     * @return ModuleConfigurationSettingDTO
     */
    ModuleConfigurationSettingDTO find(ModuleConfigurationDTO moduleConfiguration, String settingName);

    /**
     * путь к настройке
     * @param moduleConfigurationSetting - ModuleConfigurationSetting
     * @param rootContainer - ContainerDTO
     * @return путь
     */
    String getPathName (ModuleConfigurationSettingDTO moduleConfigurationSetting, ContainerDTO rootContainer);

    /**
     * найти настройку по пути
     * @param rootContainer - ContainerDTO
     * @param fullPath fullPath
     * @return ModuleConfigurationSetting
     */
    ModuleConfigurationSettingDTO findByPath(String fullPath, ContainerDTO rootContainer);
}
