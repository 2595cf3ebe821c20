/*
 * Contract for a source-filter repository that is driven the same way as the execution-context
 * one: lookups and saves, an init that takes context sources by id, then sync, stop, id allocation
 * and reopening the store.
 */
package ru.garmebex.core.dao2.execution;

import java.util.List;
import java.util.Map;

import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilter;

public interface SourceFilterRepositoryLocal {

    SourceFilter findOne(Long id);

    List<SourceFilter> findAll();

    List<SourceFilter> findByContextSourceId(Long contextSourceId);

    SourceFilter save(SourceFilter entity);

    void delete(Long id);

    void delete(SourceFilter entity);

    void init(Map<Long, ContextSource> mapContextSource);

    void sync();

    void stop();

    long getNewId();

    void reopenDB();
}
