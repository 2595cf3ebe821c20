/*
 * Lookup, save and delete operations for ApplicationSetting records, including fetching every
 * setting attached to a given application id.
 */
package ru.garmebex.core.dao2.app;

import java.util.List;

import ru.garmebex.core.dto.entity.app.ApplicationSetting;

public interface ApplicationSettingRepositoryLocal {

    ApplicationSetting findOne(Long id);

    List<ApplicationSetting> findAll();

    List<ApplicationSetting> findByApplicationId(Long applicationId);

    ApplicationSetting save(ApplicationSetting entity);

    void delete(Long id);

    void delete(ApplicationSetting entity);
}
