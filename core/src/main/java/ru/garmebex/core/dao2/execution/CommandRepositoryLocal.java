/*
 * Declares storage for commands, identified by a composite ElementPK and queried by configuration
 * id or execution context id. Listing methods come with count methods for the same filters, and
 * several take offset and limit for paging. Position windows run above positionFrom up to and
 * including positionTo. Lifecycle methods take configurations keyed by id and commands grouped per
 * configuration.
 */
package ru.garmebex.core.dao2.execution;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.Command;

public interface CommandRepositoryLocal {

    /**
     * Commands are identified by the key type nested in Command, not by a plain Long.
     */
    Command findOne(Command.ElementPK id);

    /**
     * Highest positions come first, paged by offset and limit; countByConfigurationId gives the
     * total for the same filter.
     */
    List<Command> findByConfigurationIdOrderByPositionDesc(Long cfgId, int offset, int limit);

    int countByConfigurationId(Long cfgId);

    List<Command> findByExecutionContextIdOrderByPositionDesc(Long executionContextId, int offset, int limit);

    int countByExecutionContextId(Long executionContextId);

    List<Command> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long cfgId, Long positionFrom, Long positionTo);

    /**
     * Same window as the neighbouring method, but returns only ids, in ascending position order.
     */
    List<Long> findIdsByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long cfgId, Long positionFrom, Long positionTo);

    List<Command> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long cfgId, Long positionFrom, Long positionTo, int offset, int limit);

    List<Command> findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long executionContextId, Long positionFrom, Long positionTo, int offset, int limit);

    /**
     * The window is on creation date, yet results stay ordered by position.
     */
    List<Command> findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(Long cfgId, Date from, Date to);

    List<Command> findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(Long executionContextId, Date from, Date to);

    int countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(Long cfgId, Long positionFrom, Long positionTo);

    int countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(Long executionContextId, Long positionFrom, Long positionTo);

    long count(long id);

    void delete(Command.ElementPK id);

    void delete(Command entity);

    /**
     * Bulk purge by configuration, bounded by creation date here and by position in the next
     * method, both inclusive.
     */
    void deleteAllByConfigurationIdAndCreatedLessThanEqual(Long cfgId, Date created);

    void deleteAllByConfigurationIdAndPositionLessThanEqual(Long cfgId, Long position);

    /**
     * Receives the known configurations keyed by id, while sync receives commands grouped per
     * configuration object.
     */
    void init(Map<Long, ModuleConfiguration> cfgs);

    void sync(Map<ModuleConfiguration, List<Command>> commands);

    void stop();

    void reopenDB();

}
