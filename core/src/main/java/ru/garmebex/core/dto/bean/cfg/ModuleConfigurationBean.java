/*
 * Holds the editable state of one module configuration as a detached bean. It can be built from
 * raw values, from another bean or from the ModuleConfiguration entity, and all three routes pass
 * through the primary constructor, so the same null defaults apply. Each editable property has two
 * setters: the plain one passes a field key, the new value and the current value to changeProperty
 * from EditableBean, while the Direct one assigns the field itself. getCopyForChange returns a
 * copy with allowChanges(true) already called, and equals and hashCode depend on id alone.
 */
package ru.garmebex.core.dto.bean.cfg;

import java.util.Date;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModule;
import ru.garmebex.processor.enumeration.LoggerType;

public class ModuleConfigurationBean extends EditableBean<ModuleConfigurationBean> implements IModuleConfigurationBean {
    /**
     * Keys passed to changeProperty for the three reference properties; the other setters pass
     * string literals that match their field names.
     */
    public static final String EDITABLE_FIELD_CONTAINER = "container";
    public static final String EDITABLE_FIELD_APPLICATION = "application";
    public static final String EDITABLE_FIELD_MODULE = "module";
    //fields
    private Long id;
    private Long containerId;
    private Long applicationId;
    private String moduleName;
    private String name;
    private String description;
    private Long dataSavePeriod;
    private Long bufferSize;
    private Long threadBufferSize;
    private Boolean generateSystemData;
    private LoggerType loggerType;
    private Boolean logErrors;
    private Boolean enable;
    /**
     * The only date that gets no default in the constructor, so it stays null unless a value is
     * supplied.
     */
    private Date remove;
    private Date version;
    private Date created;


    /**
     * Primary constructor; null arguments fall back to defaults. A bean built with only ids and
     * names gets dataSavePeriod 0, bufferSize 0, threadBufferSize 1, generateSystemData false,
     * loggerType INFO, logErrors true, enable true, and version and created set to the current
     * time.
     */
    public ModuleConfigurationBean(
            Long id,
            Long containerId,
            Long applicationId,
            String moduleName,
            String name,
            String description,
            Long dataSavePeriod,
            Long bufferSize,
            Long threadBufferSize,
            Boolean generateSystemData,
            LoggerType loggerType,
            Boolean logErrors,
            Boolean enable,
            Date remove,
            Date version,
            Date created
    ) {
        this.id = id;
        this.containerId = containerId;
        this.applicationId = applicationId;
        this.moduleName = moduleName;
        this.name = name;
        this.description = description;
        this.dataSavePeriod = dataSavePeriod != null ? dataSavePeriod : 0L;
        this.bufferSize = bufferSize != null ? bufferSize : 0L;
        this.threadBufferSize = threadBufferSize != null ? threadBufferSize : 1L;
        this.generateSystemData = generateSystemData != null ? generateSystemData : false;
        this.loggerType = loggerType != null ? loggerType : LoggerType.INFO;
        this.logErrors = logErrors != null ? logErrors : true;
        this.enable = enable != null ? enable : true;
        // Each missing date gets its own new Date(), so version and created can differ slightly
        // when both are null.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    /**
     * Copies through the primary constructor, so a null left in the source by a Direct setter
     * comes back as the default: after setBufferSizeDirect(null), the copy has bufferSize 0. The
     * copy shares the source's Date objects because the fields are assigned by reference.
     */
    public ModuleConfigurationBean(
            ModuleConfigurationBean cfg
    ) {
        this(
                cfg.getId(),
                cfg.getContainerId(),
                cfg.getApplicationId(),
                cfg.getModuleName(),
                cfg.getName(),
                cfg.getDescription(),
                cfg.getDataSavePeriod(),
                cfg.getBufferSize(),
                cfg.getThreadBufferSize(),
                cfg.getGenerateSystemData(),
                cfg.getLoggerType(),
                cfg.getLogErrors(),
                cfg.getEnable(),
                cfg.getRemove(),
                cfg.getVersion(),
                cfg.getCreated()
        );
    }

    /**
     * Flattens the entity into ids and the module name. Container and module must be non-null or a
     * NullPointerException is thrown, while a missing application gives a null applicationId.
     */
    public ModuleConfigurationBean(
            ModuleConfiguration cfg
    ) {
        this(
                cfg.getId(),
                cfg.getContainer().getId(),
                cfg.getApplication() != null ? cfg.getApplication().getId() : null,
                cfg.getModule().getName(),
                cfg.getName(),
                cfg.getDescription(),
                cfg.getDataSavePeriod(),
                cfg.getBufferSize(),
                cfg.getThreadBufferSize(),
                cfg.getGenerateSystemData(),
                cfg.getLoggerType(),
                cfg.getLogErrors(),
                cfg.getEnable(),
                cfg.getRemove(),
                cfg.getVersion(),
                cfg.getCreated()
        );
    }

    /**
     * Builds a new bean from this one and calls allowChanges(true) on that copy, leaving this
     * instance unchanged; callers edit the returned copy.
     */
    @Override
    public ModuleConfigurationBean getCopyForChange() {
        ModuleConfigurationBean containerBean = new ModuleConfigurationBean(this);
        containerBean.allowChanges(true);
        return containerBean;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getContainerId() {
        return containerId;
    }

    /**
     * Hands the key, the new value and the current value to changeProperty rather than assigning
     * the field here; setContainerDirect is the path that writes the field itself.
     */
    @Override
    public void setContainerId(Long containerId) {
        changeProperty(EDITABLE_FIELD_CONTAINER, containerId, this.containerId);
    }

    /**
     * Assigns without changeProperty and, unlike the constructor, keeps a null as given instead of
     * applying a default.
     */
    public void setContainerDirect(Long containerId) {
        this.containerId = containerId;
    }

    @Override
    public Long getApplicationId() {
        return applicationId;
    }

    @Override
    public void setApplicationId(Long applicationId) {
        changeProperty(EDITABLE_FIELD_APPLICATION, applicationId, this.applicationId);
    }

    public void setApplicationDirect(Long applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public void setModuleName(String moduleName) {
        changeProperty(EDITABLE_FIELD_MODULE, moduleName, this.moduleName);
    }

    public void setModuleDirect(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Returns a method reference bound to this bean, so the IModule reads moduleName on every call
     * and reflects later changes rather than a snapshot.
     */
    public IModule getModule() {
        return this::getModuleName;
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
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        changeProperty("description", description, this.description);
    }

    public void setDescriptionDirect(String description) {
        this.description = description;
    }

    @Override
    public Long getDataSavePeriod() {
        return dataSavePeriod;
    }

    @Override
    public void setDataSavePeriod(Long dataSavePeriod) {
        changeProperty("dataSavePeriod", dataSavePeriod, this.dataSavePeriod);
    }

    public void setDataSavePeriodDirect(Long dataSavePeriod) {
        this.dataSavePeriod = dataSavePeriod;
    }

    @Override
    public Long getBufferSize() {
        return bufferSize;
    }

    @Override
    public void setBufferSize(Long bufferSize) {
        changeProperty("bufferSize", bufferSize, this.bufferSize);
    }

    public void setBufferSizeDirect(Long bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public Long getThreadBufferSize() {
        return threadBufferSize;
    }

    @Override
    public void setThreadBufferSize(Long threadBufferSize) {
        changeProperty("threadBufferSize", threadBufferSize, this.threadBufferSize);
    }

    public void setThreadBufferSizeDirect(Long threadBufferSize) {
        this.threadBufferSize = threadBufferSize;
    }

    @Override
    public Boolean getGenerateSystemData() {
        return generateSystemData;
    }

    @Override
    public void setGenerateSystemData(Boolean generateSystemData) {
        changeProperty("generateSystemData", generateSystemData, this.generateSystemData);
    }

    public void setGenerateSystemDataDirect(Boolean generateSystemData) {
        this.generateSystemData = generateSystemData;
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
    public Boolean getLogErrors() {
        return logErrors;
    }

    @Override
    public void setLogErrors(Boolean logErrors) {
        changeProperty("logErrors", logErrors, this.logErrors);
    }

    public void setLogErrorsDirect(Boolean logErrors) {
        this.logErrors = logErrors;
    }

    /**
     * version and created have only getters; they are fixed at construction, either from the
     * source or from the current time.
     */
    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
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

    /**
     * The key "remove" goes to changeProperty like the other editable properties, but remove is
     * the one with no constructor default.
     */
    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }

    /**
     * Identity rests on id alone and every other field is ignored; two beans whose ids are both
     * null compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModuleConfigurationBean moduleCfg = (ModuleConfigurationBean) o;

        return getId() != null ? getId().equals(moduleCfg.getId()) : moduleCfg.getId() == null;
    }

    /**
     * Agrees with equals: the hash is the id's hash, or 0 when id is null, so all beans without an
     * id share one hash.
     */
    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }
}
