/*
 * Carries an execution context as a detached bean: its configuration id, name and type, three
 * lists of related ids, and trigger, timing, logging and enable settings. Entity, copy and
 * raw-value constructors all end in the full constructor, which copies each list into a fresh
 * ArrayList and defaults null settings. As in ContextSourceBean, every interface setter passes a
 * key, the new value and the current field to changeProperty, while ...Direct setters assign the
 * field at once. getCopyForChange yields an editable copy, and equality depends on id alone.
 */
package ru.garmebex.core.dto.bean.executions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

public class ExecutionContextBean extends EditableBean<ExecutionContextBean> implements IExecutionContextBean {
    /**
     * Type assigned when a bean is built with a null type.
     */
    public static final String DEFAULT_TYPE = "default";

    /**
     * Keys for relation-backed properties; each matches the suffix of a Direct setter, for example
     * "configuration" and setConfigurationDirect.
     */
    public final static String EDITABLE_FIELD_CONFIGURATION = "configuration";
    public final static String EDITABLE_FIELD_EXECUTION_CONTEXT_LIST = "executionContextList";
    public final static String EDITABLE_FIELD_MANAGED_CONFIGURATION_LIST = "managedConfigurationList";
    public final static String EDITABLE_FIELD_NEXT_EXECUTION_CONTEXT_LIST = "nextExecutionContextList";

    //region Поля класса
    private Long id;
    private Long configurationId;
    private String name;
    private String type;
    /**
     * The three lists hold ids, not entities; building from an entity drops related entries whose
     * remove date is set.
     */
    private List<Long> executionContextList;
    private List<Long> managedConfigurationList;
    private List<Long> nextExecutionContextList;
    private Integer maxWorkInterval;
    private TriggerType triggerType;
    private Integer systemTriggerInterval;
    private LoggerType loggerType;
    private Boolean enable;
    private Date remove;
    private Date version;
    private Date created;
    //endregion

    //region Конструкторы
    public ExecutionContextBean(
            Long id,
            Long configurationId,
            String name,
            String type,
            List<Long> executionContextList,
            List<Long> managedConfigurationList,
            List<Long> nextExecutionContextList,
            Integer maxWorkInterval,
            TriggerType triggerType,
            Integer systemTriggerInterval,
            LoggerType loggerType,
            Boolean enable,
            Date remove,
            Date version,
            Date created
    ) {
        // Null lists become empty lists, never null, and non-null lists are copied, so later
        // changes to the caller's lists do not reach this bean. Null settings default to type
        // "default", maxWorkInterval -1, triggerType ON_DEMAND, systemTriggerInterval 1,
        // loggerType INHERITED and enable true.
        this.id = id;
        this.configurationId = configurationId;
        this.name = name;
        this.type = type != null ? type : DEFAULT_TYPE;
        this.executionContextList = executionContextList != null ? new ArrayList<>(executionContextList) : new ArrayList<>();
        this.managedConfigurationList = managedConfigurationList != null ? new ArrayList<>(managedConfigurationList) : new ArrayList<>();
        this.nextExecutionContextList = nextExecutionContextList != null ? new ArrayList<>(nextExecutionContextList) : new ArrayList<>();
        this.maxWorkInterval = maxWorkInterval != null ? maxWorkInterval : -1;
        this.triggerType = triggerType != null ? triggerType : TriggerType.ON_DEMAND;
        this.systemTriggerInterval = systemTriggerInterval != null ? systemTriggerInterval : 1;
        this.loggerType = loggerType != null ? loggerType : LoggerType.INHERITED;
        this.enable = enable != null ? enable : true;
        // Missing version and created take the time of construction.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    /**
     * The copy gets its own three list instances, while the name, enums and Date objects are
     * shared references. The argument order here ends remove, version, created, unlike
     * ContextSourceBean, whose constructor ends version, created, remove. All three are Date, so a
     * swapped order would still compile.
     */
    public ExecutionContextBean(ExecutionContextBean executionContextBean) {
        this(
                executionContextBean.getId(),
                executionContextBean.getConfigurationId(),
                executionContextBean.getName(),
                executionContextBean.getType(),
                executionContextBean.getExecutionContextList(),
                executionContextBean.getManagedConfigurationList(),
                executionContextBean.getNextExecutionContextList(),
                executionContextBean.getMaxWorkInterval(),
                executionContextBean.getTriggerType(),
                executionContextBean.getSystemTriggerInterval(),
                executionContextBean.getLoggerType(),
                executionContextBean.getEnable(),
                executionContextBean.getRemove(),
                executionContextBean.getVersion(),
                executionContextBean.getCreated()
        );
    }

    /**
     * The entity must have a non-null configuration and non-null related lists, as they are read
     * without checks. Each list keeps only entries with remove == null, mapped to their ids in
     * list order. Example: child contexts 5 (not removed) and 7 (removed) give
     * executionContextList [5].
     */
    public ExecutionContextBean(ExecutionContext executionContextBean) {
        this(
                executionContextBean.getId(),
                executionContextBean.getConfiguration().getId(),
                executionContextBean.getName(),
                executionContextBean.getType(),
                executionContextBean.getExecutionContextList().stream()
                        .filter(ec -> ec.getRemove() == null)
                        .map(ExecutionContext::getId)
                        .collect(Collectors.toList()),
                executionContextBean.getManagedConfigurationList().stream()
                        .filter(c -> c.getRemove() == null)
                        .map(ModuleConfiguration::getId)
                        .collect(Collectors.toList()),
                executionContextBean.getNextExecutionContextList().stream()
                        .filter(ec -> ec.getRemove() == null)
                        .map(ExecutionContext::getId)
                        .collect(Collectors.toList()),
                executionContextBean.getMaxWorkInterval(),
                executionContextBean.getTriggerType(),
                executionContextBean.getSystemTriggerInterval(),
                executionContextBean.getLoggerType(),
                executionContextBean.getEnable(),
                executionContextBean.getRemove(),
                executionContextBean.getVersion(),
                executionContextBean.getCreated()
        );
    }
    //endregion

    //region Геттеры и сеттеры класса
    @Override
    public ExecutionContextBean getCopyForChange() {
        // Only the copy is opened for changes. Its lists are fresh copies, so adding to or
        // removing from them leaves this bean's lists intact.
        ExecutionContextBean copy = new ExecutionContextBean(this);
        copy.allowChanges(true);
        return copy;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(Long configurationId) {
        changeProperty(EDITABLE_FIELD_CONFIGURATION, configurationId, this.configurationId);
    }

    public void setConfigurationDirect(Long configurationId) {
        this.configurationId = configurationId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        changeProperty("name", name, this.name);
    }

    public void setNameDirect(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        changeProperty("type", type, this.type);
    }

    public void setTypeDirect(String type) {
        this.type = type;
    }

    @Override
    public List<Long> getExecutionContextList() {
        // Returns the internal list itself, so a caller who adds or removes ids changes this bean
        // directly, without going through changeProperty.
        return executionContextList;
    }

    @Override
    public void setExecutionContextList(List<Long> executionContextList) {
        // The given list is handed to changeProperty as it is, with no copy made first.
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXT_LIST, executionContextList, this.executionContextList);
    }

    public void setExecutionContextListDirect(List<Long> executionContextList) {
        // Stores the given reference without copying, unlike the constructor; a null argument
        // leaves the field null.
        this.executionContextList = executionContextList;
    }

    @Override
    public List<Long> getManagedConfigurationList() {
        return managedConfigurationList;
    }

    @Override
    public void setManagedConfigurationList(List<Long> managedConfigurationList) {
        changeProperty(EDITABLE_FIELD_MANAGED_CONFIGURATION_LIST, managedConfigurationList, this.managedConfigurationList);
    }

    public void setManagedConfigurationListDirect(List<Long> managedConfigurationList) {
        this.managedConfigurationList = managedConfigurationList;
    }

    @Override
    public List<Long> getNextExecutionContextList() {
        return nextExecutionContextList;
    }

    @Override
    public void setNextExecutionContextList(List<Long> nextExecutionContextList) {
        changeProperty(EDITABLE_FIELD_NEXT_EXECUTION_CONTEXT_LIST, nextExecutionContextList, this.nextExecutionContextList);
    }

    public void setNextExecutionContextListDirect(List<Long> nextExecutionContextId) {
        this.nextExecutionContextList = nextExecutionContextId;
    }

    @Override
    public Integer getMaxWorkInterval() {
        return maxWorkInterval;
    }

    @Override
    public void setMaxWorkInterval(Integer maxWorkInterval) {
        changeProperty("maxWorkInterval", maxWorkInterval, this.maxWorkInterval);
    }

    public void setMaxWorkIntervalDirect(Integer maxWorkInterval) {
        this.maxWorkInterval = maxWorkInterval;
    }

    @Override
    public TriggerType getTriggerType() {
        return triggerType;
    }

    @Override
    public void setTriggerType(TriggerType triggerType) {
        changeProperty("triggerType", triggerType, this.triggerType);
    }

    public void setTriggerTypeDirect(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    @Override
    public Integer getSystemTriggerInterval() {
        return systemTriggerInterval;
    }

    @Override
    public void setSystemTriggerInterval(Integer systemTriggerInterval) {
        changeProperty("systemTriggerInterval", systemTriggerInterval, this.systemTriggerInterval);
    }

    public void setSystemTriggerIntervalDirect(Integer systemTriggerInterval) {
        this.systemTriggerInterval = systemTriggerInterval;
    }

    @Override
    public LoggerType getLoggerType() {
        return loggerType;
    }

    @Override
    public void setLoggerType(LoggerType loggerType) {
        changeProperty("loggerType", loggerType, this.loggerType);
    }

    public void setLoggerTypeDirect(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    @Override
    public Boolean getEnable() {
        return enable;
    }

    @Override
    public void setEnable(Boolean enable) {
        changeProperty("enable", enable, this.enable);
    }

    public void setEnableDirect(Boolean enable) {
        this.enable = enable;
    }

    @Override
    public Date getRemove() {
        return remove;
    }

    @Override
    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }
    //endregion

    //region equals, hashCode
    @Override
    public boolean equals(Object o) {
        // Equality and hash use id alone, so a copy from getCopyForChange still equals its source
        // after edits, and any two beans without an id are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExecutionContextBean that = (ExecutionContextBean) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
    //endregion
}
