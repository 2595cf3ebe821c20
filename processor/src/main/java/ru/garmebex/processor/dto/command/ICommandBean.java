/*
 * Read view of a command, shared by the engine and storage: identity, type, context, results and
 * parent ids, plus the few writes that callers outside the implementing class need
 * (realTimeCreated, saved and dummy values).
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IRejectGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * A command to a configuration, identified by the configuration and its position there. Its
 * results are the process actions. The parent values name the command that caused this one.
 */
public interface ICommandBean extends IRejectGet, IDateGet {
    IModuleConfigurationBean getConfiguration();

    /**
     * Together with the configuration, this identifies the command.
     */
    Long getPosition();

    CommandType getType();

    /**
     * The execution context to run; null for a STOP command.
     */
    IExecutionContextBean getExecutionContext();

    /**
     * The results in the order they were added; an empty list rather than null in CommandBean.
     */
    List<IProcessActionBean> getProcessActions();

    /**
     * The longest run in scheduler ticks; -1 means the default.
     */
    Integer getMaxWorkInterval();

    /**
     * When the command reached storage; filled on saving if still null.
     */
    Date getRealTimeCreated();

    void setRealTimeCreated(Date realTimeCreated);

    /**
     * The parent values are ids, not objects, and are null when the command has no parent.
     */
    Long getParentCfgId();

    Long getParentEcId();

    Long getParentPosition();

    /**
     * The execution thread that runs or ran the command; null for a command read from storage.
     */
    Long getThreadId();

    /**
     * When the engine finished the command; null while it waits or runs.
     */
    Date getStop();

    /**
     * Records whether the command has been written to storage.
     */
    void setSaved(boolean saved);

    /**
     * Makes the command run on the given values instead of the values of its context sources.
     * configuration, executionContext and sourcePosition name where the values come from; the last
     * two may be null.
     */
    void setAsDummy(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, Long sourcePosition, List<Object> values);
}
