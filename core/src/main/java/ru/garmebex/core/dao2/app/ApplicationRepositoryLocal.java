/*
 * Contract for the Application repository. It has queries by parent, container and the auto-start
 * flag, alongside save, delete, sync, stop, new-id and reopen operations. Initialization is split
 * into two steps: init takes the containers, and initEnd takes module configurations, execution
 * contexts, configuration settings and configuration variables, each keyed by id. markChanged
 * flags a single application by its id.
 */
package ru.garmebex.core.dao2.app;

import java.util.List;
import java.util.Map;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;

public interface ApplicationRepositoryLocal {

    Application findOne(Long id);

    List<Application> findAll();

    List<Application> findAllByParentIsNullAndRemoveIsNull();

    List<Application> findAllByParentIdAndRemoveIsNull(Long parentId);

    List<Application> findAllByContainerIdAndRemoveIsNull(Long containerId);

    List<Application> findAllByAutoStartUpIsTrue();

    Application save(Application entity);

    void delete(Long id);

    void delete(Application entity);

    void init(Map<Long, Container> containers);

    void initEnd(Map<Long, ModuleConfiguration> moduleConfigurations, Map<Long, ExecutionContext> executionContexts, Map<Long, ModuleConfigurationSetting> moduleConfigurationSettings, Map<Long, ModuleConfigurationVariable> moduleConfigurationVariables);

    void sync();

    void markChanged(long id);

    void stop();

    long getNewId();

    void reopenDB();
}
