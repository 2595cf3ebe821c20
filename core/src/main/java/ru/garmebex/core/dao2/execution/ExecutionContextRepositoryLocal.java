/*
 * Declares the repository contract for ExecutionContext records, mirroring the context source
 * repository: id and relation lookups, save and delete, a startup init from already loaded
 * containers and module configurations, periodic sync, stop, id allocation and reopening of the
 * backing store.
 */
package ru.garmebex.core.dao2.execution;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.processor.enumeration.TriggerType;

public interface ExecutionContextRepositoryLocal {

    ExecutionContext findOne(Long id);

    List<ExecutionContext> findAll();

    Optional<ExecutionContext> findById(Long id);

    List<ExecutionContext> findByConfigurationId(Long configurationId);

    List<ExecutionContext> findByTriggerTypeAndRemoveIsNull(TriggerType triggerType);

    List<ExecutionContext> findByMemberOfManagedConfigurationListSimple(ModuleConfiguration moduleConfiguration);

    List<ExecutionContext> findByMemberOfExecutionContextListSimple(ExecutionContext memberOfExecutionContext);

    List<ExecutionContext> findByMemberOfNextExecutionContextListSimple(ExecutionContext executionContext);

    List<ExecutionContext> findByContainerId(Long containerId);

    List<ExecutionContext> findCallers(ExecutionContext executionContext);

    List<ExecutionContext> findByIdsAll(List<Long> ids);

    ExecutionContext save(ExecutionContext entity);

    void delete(Long id);

    void delete(ExecutionContext entity);

    /**
     * ContextSourceRepositoryLocalImpl.init resolves its records against a map of execution
     * contexts by id, so that map has to exist before context sources are initialized.
     */
    void init(Map<Long, Container> containers, Map<Long, ModuleConfiguration> moduleConfigurations);

    void sync();

    void stop();

    long getNewId();

    void reopenDB();
}
