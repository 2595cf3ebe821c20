/*
 * Declares the service for the settings of an application, with the same layout as the
 * change-element service: findOne and find in cached bean form, DAO methods that return entities,
 * and create, update and remove.
 */
package ru.garmebex.core.service.app;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.entity.app.ApplicationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;

public interface ApplicationSettingsService {

    /**
     * Key names for a cache keyed by setting id and by application, following the same pattern as
     * ApplicationChangeElementsService.
     */
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_find = "find";

    void init();

    Optional<ApplicationSettingBean> findOne(Long id);
    Optional<ApplicationSetting> findOneDAO(Long id);

    List<ApplicationSettingBean> find(ApplicationBean application);
    List<ApplicationSetting> findDAO(Long applicationId);

    /**
     * A setting is identified by its key and type and can point to a module configuration setting,
     * a variable, a module and an execution context. The visible, editable and inherited flags are
     * passed as Boolean objects.
     */
    ApplicationSettingBean create(ApplicationBean application, String key, ApplicationSettingType type, ModuleConfigurationSetting setting, ModuleConfigurationVariable variable, ModuleConfiguration module, Boolean visible, Boolean editable, ExecutionContext executionContext, Boolean inherited);
    ApplicationSettingBean update(ApplicationSettingBean applicationSetting);
    ApplicationSettingBean remove(ApplicationSettingBean applicationSetting);


}
