/*
 * Declares storage for context sources, looked up by execution context, parent source, source
 * configuration, container, or event-driven use per configuration or execution context. init
 * receives containers, configurations and execution contexts keyed by id, and getNewId issues ids
 * for new sources.
 */
package ru.garmebex.core.dao2.execution;

import java.util.List;
import java.util.Map;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;

public interface ContextSourceRepositoryLocal {

    ContextSource findOne(Long id);

    List<ContextSource> findAll();

    List<ContextSource> findByExecutionContextId(Long executionContextId);

    /**
     * Takes the id of a parent context source and returns the sources under it.
     */
    List<ContextSource> findByParentId(Long contextSourceId);

    List<ContextSource> findBySource(Long cfgId);

    List<ContextSource> findByExecutionContextSource(Long executionContextId);

    List<ContextSource> findByContainerId(Long containerId);

    List<ContextSource> findByCfgEventDriven(Long cfgId);

    List<ContextSource> findByExecutionContextEventDriven(Long executionContextId);

    ContextSource save(ContextSource entity);

    void delete(Long id);

    void delete(ContextSource entity);

    void init(Map<Long, Container> containers, Map<Long, ModuleConfiguration> cfgs, Map<Long, ExecutionContext> executionContexts);

    /**
     * Unlike sync on the command repository, this one takes no arguments.
     */
    void sync();

    void stop();

    long getNewId();

    void reopenDB();

}
