/*
 * Declares the command service that the execution threads work with: build takes the next position
 * from the configuration's counter, addToAutoExecutingList hands commands to the scheduler, and
 * the find, findLast and count overloads query by configuration, context or container.
 * ExecutionThreadServiceImpl also calls register, finished, trimAll and a build that takes a
 * parent command, all on CommandServiceImpl itself rather than through this interface.
 */
package ru.garmebex.processor.service.command;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * Commands: numbering, the engine's command queue, and queries over the commands in memory and in
 * storage. A command is identified by its configuration and its position there; positions of a
 * configuration grow by one from 1. Query results are in ascending position order, and position
 * ranges are (from, to]. A threadId of null in a query means commands of any thread.
 */
public interface CommandService {
    /**
     * A new command with the configuration's next position; the context is null for STOP.
     */
    ICommandBean build(IModuleConfigurationBean moduleConfiguration, CommandType type, IExecutionContextBean executionContext);

    /**
     * Queues commands for the scheduler, to run after the given number of ticks.
     */
    void addToAutoExecutingList(List<ICommandBean> commands, int delay);

    /**
     * The last count commands.
     */
    List<ICommandBean> findLast(IModuleConfigurationBean moduleConfiguration, int count);

    /**
     * By context: the last count commands of that context, still returned in ascending position
     * order.
     */
    List<ICommandBean> findLast(IExecutionContextBean executionContext, int count);

    List<ICommandBean> findLast(IContainerBean container, int count);

    List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Date from, Date to);

    List<ICommandBean> find(IExecutionContextBean executionContext, Date from, Date to);

    /**
     * Here from and to are positions, not times: from 3 and to 5 gives positions 4 and 5, and
     * equal bounds give nothing.
     */
    List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Long from, Long to);

    List<ICommandBean> find(IExecutionContextBean executionContext, Long from, Long to);

    /**
     * threadId keeps only the commands run on that execution thread;
     * ExecutionThreadServiceImpl.add stamps each command with its thread's id before registering
     * it.
     */
    List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Long from, Long to, Long threadId);

    List<ICommandBean> find(IExecutionContextBean executionContext, Long from, Long to, Long threadId);

    List<ICommandBean> find(IContainerBean container, Long from, Long to, Long threadId);

    /**
     * Commands created between the dates with a message value that matches: the text
     * stringValue when isStringSearch, otherwise a number between min and max; path names a field
     * inside object values.
     */
    List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Date from, Date to, boolean isStringSearch,
                            String stringValue, Double min, Double max, String path);

    List<ICommandBean> find(IExecutionContextBean executionContext, Date from, Date to, boolean isStringSearch,
                            String stringValue, Double min, Double max, String path);

    /**
     * With threadId null, every thread's commands are counted; ExecutionThreadServiceImpl numbers
     * its threads from 1, because its counter is incremented before use.
     */
    int count(IModuleConfigurationBean moduleConfiguration, Long threadId);

    int count(IContainerBean container, Long threadId);

    /**
     * The position of the configuration's last command that still exists.
     */
    Long getLastExistCommandPosition(IModuleConfigurationBean moduleConfiguration);

    /**
     * The configuration's last given position.
     */
    Long getLastCommandPosition(IModuleConfigurationBean moduleConfiguration);

    /**
     * The position counter of a configuration; get() is its last given position.
     */
    AtomicLong getPositionCounter(Long moduleConfigurationId);

    /**
     * Drops the commands kept in memory.
     */
    void cleanCache();
}
