/*
 * Engine-facing storage of commands, kept per configuration or per execution context. It offers
 * paged newest-first listings, reads and counts over position ranges, and reads over creation
 * dates.
 */
package ru.garmebex.processor.ext;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * The core's storage of commands. create only queues a command; it is written on the next sync.
 * Position ranges are (start, end]: greater than start, up to and including end.
 */
public interface CommandExtTools {
    ICommandBean create(ICommandBean command);

    /**
     * Queues the deletion of all stored commands of a configuration.
     */
    void deleteFor(IModuleConfigurationBean configuration);

    /**
     * Newest first; pageNumber and pageSize choose the page.
     */
    List<ICommandBean> findByConfigurationIdOrderByPositionDesc(IModuleConfigurationBean configuration, int pageNumber, int pageSize);

    /**
     * For example, start 10 and end 13 returns the commands at positions 11, 12 and 13, oldest
     * first.
     */
    List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long startPosition, long endPosition);

    /**
     * The same range, narrowed by firstPageId and count.
     */
    List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long startPosition, long endPosition, int firstPageId, int count);

    List<ICommandBean> findByExecutionContextIdOrderByPositionDesc(IExecutionContextBean executionContext, int pageNumber, int pageSize);

    /**
     * Per execution context and paged; the range rule (start, end] is the same.
     */
    List<ICommandBean> findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IExecutionContextBean executionContext, long startPosition, long endPosition, int pageNumber, int pageSize);

    /**
     * Counts positions in (start, end]; start 0 and end 5 counts positions 1 to 5.
     */
    int countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(IExecutionContextBean executionContext, long startPosition, long endPosition);

    /**
     * The same counting rule, per configuration.
     */
    int countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(IModuleConfigurationBean configuration, long startPosition, long endPosition);

    /**
     * All stored commands of the configuration, with no range applied.
     */
    long count(IModuleConfigurationBean configuration);

    /**
     * Commands created between the two dates, ordered by position, not by creation time.
     */
    List<ICommandBean> findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(IExecutionContextBean executionContext, Date startDate, Date endDate);

    List<ICommandBean> findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(IModuleConfigurationBean configuration, Date startDate, Date endDate);
}
