/*
 * Declares storage for module definition settings keyed by Long id. It adds a query for one module
 * definition name that skips entries with a remove mark, and removeAll.
 */
package ru.garmebex.core.dao2.module;

import java.util.List;

import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;

public interface ModuleDefinitionSettingRepositoryLocal {

    ModuleDefinitionSetting findOne(Long id);

    List<ModuleDefinitionSetting> findAll();

    List<ModuleDefinitionSetting> findAllByModuleDefinitionNameAndRemoveIsNull(String moduleDefinitionName);

    ModuleDefinitionSetting save(ModuleDefinitionSetting entity);

    void delete(Long id);

    void delete(ModuleDefinitionSetting entity);

    void removeAll();
}
