/*
 * Declares settings lookups beside the shared tools interface: init loads them, and the DAO
 * methods fetch stored settings by owning configuration id or by their own id.
 */
package ru.garmebex.core.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;

public interface ModuleConfigurationSettingService extends ModuleConfigurationSettingExtTools {

    void init();

    List<ModuleConfigurationSetting> getAllDAO();

    List<ModuleConfigurationSetting> findDAO(Long moduleConfigurationId);

    Optional<ModuleConfigurationSetting> findOneDAO(Long id);

}
