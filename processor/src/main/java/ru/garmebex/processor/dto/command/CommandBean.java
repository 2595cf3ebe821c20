/*
 * Holds one command's identity (configuration, position, type, context) in final fields and its
 * run-time state in volatile fields that the engine updates while it runs, so other threads read
 * the latest results, thread, stop request and stop date without locking. Parent values are copied
 * as ids, either at construction or through setParentValues from a stored command. setAsDummy
 * makes the command run on given values, and isDummy reports it. Equality and hashing use only the
 * configuration's id and the position, so two beans for the same stored command match whatever
 * their state.
 */
package ru.garmebex.processor.dto.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * A command to a configuration. The engine fills its results (process actions), thread, stop date
 * and stop request while it runs; equality is the configuration id plus the position.
 */
public class CommandBean implements ICommandBean {

    private final IModuleConfigurationBean configuration;
    private final Long position;
    private final CommandType type;
    private final IExecutionContextBean executionContext;
    /**
     * Replaced as a whole through setProcessActions and never null.
     */
    private volatile List<IProcessActionBean> processActions;
    /**
     * The parent is kept as ids only; all three stay null when there is no parent.
     */
    private Long parentCfgId;
    private Long parentEcId;
    private Long parentPosition;
    private volatile Date reject;
    private volatile String rejectText;
    private final Integer maxWorkInterval;
    private volatile Date version;
    private final Date created;
    private volatile Date realTimeCreated;
    private volatile Long threadId;
    private volatile Long needStop;
    private volatile Date stop;
    private volatile boolean saved;
    /**
     * Non-null exactly when setAsDummy has run; isDummy tests this field.
     */
    private volatile List<Object> dummyValues;
    /**
     * Where the dummy values come from; this and the two fields below stay null before setAsDummy.
     */
    private IModuleConfigurationBean dummyConfiguration;
    private IExecutionContextBean dummyExecutionContext;
    private Long dummySourcePosition;

    /**
     * A null action list becomes an empty one; a null maxWorkInterval becomes -1 and null dates
     * become the current time. A parent, when given, fills the parent values.
     */
    public CommandBean(IModuleConfigurationBean configuration, Long position, CommandType type,
                       IExecutionContextBean executionContext, List<IProcessActionBean> processActions,
                       ICommandBean parent, Date reject, String rejectText, Integer maxWorkInterval,
                       Date version, Date created, Date realTimeCreated, Long threadId, Long needStop,
                       boolean saved) {
        this.configuration = configuration;
        this.position = position;
        this.type = type;
        this.executionContext = executionContext;
        // Callers can add results to getProcessActions without a null check.
        this.processActions = processActions != null ? processActions : new ArrayList<>();
        if (parent != null) {
            // A parent without a configuration or context leaves that id null while its position
            // is still copied, e.g. a parent at position 7 with no context gives parentEcId null
            // and parentPosition 7.
            this.parentCfgId = parent.getConfiguration() != null ? parent.getConfiguration().getId() : null;
            this.parentEcId = parent.getExecutionContext() != null ? parent.getExecutionContext().getId() : null;
            this.parentPosition = parent.getPosition();
        }
        this.reject = reject;
        this.rejectText = rejectText;
        // -1 is the marker for the default work interval.
        this.maxWorkInterval = maxWorkInterval != null ? maxWorkInterval : -1;
        // One timestamp serves both defaults, so a command built with neither date has version
        // equal to created.
        Date now = new Date();
        this.version = version != null ? version : now;
        this.created = created != null ? created : now;
        // No default here: realTimeCreated stays null until something sets it.
        this.realTimeCreated = realTimeCreated;
        this.threadId = threadId;
        this.needStop = needStop;
        this.saved = saved;
    }

    @Override
    public IModuleConfigurationBean getConfiguration() {
        return configuration;
    }

    @Override
    public Long getPosition() {
        return position;
    }

    @Override
    public CommandType getType() {
        return type;
    }

    @Override
    public IExecutionContextBean getExecutionContext() {
        return executionContext;
    }

    @Override
    public List<IProcessActionBean> getProcessActions() {
        return processActions;
    }

    public void setProcessActions(List<IProcessActionBean> processActions) {
        // Same null rule as the constructor; the given list is kept, not copied.
        this.processActions = processActions != null ? processActions : new ArrayList<>();
    }

    /**
     * Takes the parent values of a stored command. A stored command keeps only the parent's
     * configuration and position when the parent command itself is not stored.
     */
    public void setParentValues(ICommandPrivate command) {
        Long cfgId = command.getParentCfgId();
        // The parent command's configuration id wins, and the parent module configuration is the
        // fallback, e.g. getParentCfgId null and a parent configuration with id 42 gives 42.
        if (cfgId == null && command.getParentModuleConfiguration() != null) {
            cfgId = command.getParentModuleConfiguration().getId();
        }
        // All three fields are overwritten, so a stored command without a parent clears any parent
        // values set before.
        this.parentCfgId = cfgId;
        this.parentEcId = command.getParentEcId();
        this.parentPosition = command.getParentPosition();
    }

    @Override
    public Long getParentCfgId() {
        return parentCfgId;
    }

    @Override
    public Long getParentEcId() {
        return parentEcId;
    }

    @Override
    public Long getParentPosition() {
        return parentPosition;
    }

    @Override
    public Date getReject() {
        return reject;
    }

    /**
     * Marks the command as refused or failed.
     */
    public void setReject(Date reject, String rejectText) {
        this.reject = reject;
        this.rejectText = rejectText;
    }

    @Override
    public String getRejectText() {
        return rejectText;
    }

    @Override
    public Integer getMaxWorkInterval() {
        return maxWorkInterval;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    public void setVersion(Date version) {
        this.version = version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getRealTimeCreated() {
        return realTimeCreated;
    }

    @Override
    public void setRealTimeCreated(Date realTimeCreated) {
        this.realTimeCreated = realTimeCreated;
    }

    @Override
    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    /**
     * The time in milliseconds a stop was requested; null while none is.
     */
    public Long getNeedStop() {
        return needStop;
    }

    public void setNeedStop(Long needStop) {
        this.needStop = needStop;
    }

    @Override
    public Date getStop() {
        return stop;
    }

    public void setStop(Date stop) {
        this.stop = stop;
    }

    /**
     * Whether the command has been written to storage.
     */
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public void setAsDummy(IModuleConfigurationBean configuration, IExecutionContextBean executionContext, Long sourcePosition, List<Object> values) {
        this.dummyConfiguration = configuration;
        this.dummyExecutionContext = executionContext;
        this.dummySourcePosition = sourcePosition;
        // The list is copied, so later changes to the caller's list are not seen here; a null list
        // still marks the command as dummy, with no values.
        this.dummyValues = values != null ? new ArrayList<>(values) : new ArrayList<>();
    }

    /**
     * Whether setAsDummy was called.
     */
    public boolean isDummy() {
        return dummyValues != null;
    }

    public List<Object> getDummyValues() {
        return dummyValues;
    }

    public IModuleConfigurationBean getDummyConfiguration() {
        return dummyConfiguration;
    }

    public IExecutionContextBean getDummyExecutionContext() {
        return dummyExecutionContext;
    }

    public Long getDummySourcePosition() {
        return dummySourcePosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommandBean)) return false;
        CommandBean that = (CommandBean) o;
        // Only another CommandBean can be equal, and type, state and dummy values are ignored,
        // e.g. configuration 5 at position 12 equals any other bean for 5 and 12. Two beans with
        // no configuration match on position alone.
        return Objects.equals(configurationId(), that.configurationId()) && Objects.equals(position, that.position);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal beans share a hash.
        return Objects.hash(configurationId(), position);
    }

    private Long configurationId() {
        // The id is read on each call, not kept from construction.
        return configuration != null ? configuration.getId() : null;
    }
}
