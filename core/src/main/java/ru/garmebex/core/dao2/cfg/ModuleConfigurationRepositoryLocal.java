/*
 * Declares the module configuration store used by ModuleConfigurationRepositoryLocalImpl: lookups
 * by id, container, module name and application, save and delete, and id allocation. That
 * implementation keeps entries in memory, and init, sync, stop and reopenDB link them to storage.
 * init takes the containers, applications and module definitions against which stored ids are
 * resolved.
 */
package ru.garmebex.core.dao2.cfg;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;

public interface ModuleConfigurationRepositoryLocal {


    ModuleConfiguration findOne(Long id);

    List<ModuleConfiguration> findAll();

    List<ModuleConfiguration> getAllSimple();

    List<ModuleConfiguration> findByContainerId(Long containerId);

    List<ModuleConfiguration> findByModuleName(String moduleName);

    List<ModuleConfiguration> findByApplicationId(Long applicationId);

    Optional<ModuleConfiguration> findById(Long id);

    List<ModuleConfiguration> findByIdsAll(List<Long> ids);

    ModuleConfiguration save(ModuleConfiguration entity);

    void delete(Long id);

    void delete(ModuleConfiguration entity);

    void init(Map<Long, Container> containers, Map<Long, Application> applications, Map<String, ModuleDefinition> moduleDefinitions);

    void sync();

    void markChanged(long id);

    void stop();

    long getNewId();

    void reopenDB();

}
