/*
 * Describes how one module definition is configured inside a container and, optionally, an
 * application: its name, save period, buffer sizes, logging options, enabled state, removal date
 * and version and created timestamps. The three shorter constructors all delegate to the full one
 * with nulls, and the full one replaces each missing value with a default, so every path yields
 * the same defaults. Validation annotations state the rules a populated instance must meet. A set
 * of @XmlTransient holder fields carries ids and collections beside the object references.
 * Equality and hashing use only the id.
 */
package ru.garmebex.core.dto.entity.cfg;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.ITools;
import ru.garmebex.processor.dto.cfg.IModuleConfiguration;
import ru.garmebex.processor.enumeration.LoggerType;

public class ModuleConfiguration implements IId, ITools, IModuleConfiguration, Serializable {

    private Long id;
    @NotNull(message = "{error.enum.null}")
    private Container container;
    private Application application;
    @NotNull(message = "{error.field.null}")
    private ModuleDefinition module;
    /**
     * Besides being non-blank, the name must avoid each character in the first class: dot, slash,
     * backslash, line breaks, tab, NUL, form feed, backtick, question mark, asterisk, angle
     * brackets, pipe and double quote. The second and third patterns in effect reject any doubled
     * underscore or doubled colon. For example, 'a_b' and 'a:b' pass, while 'a__b' and 'a::b'
     * fail.
     */
    @NotBlank(message = "{error.string.empty}")
    @Pattern.List({
        @Pattern(regexp = "^[^./\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}"),
        @Pattern(regexp = "^[^_]?(?!.*__.*).*[^_]?$", message = "{error.string.pattern.simple}"),
        @Pattern(regexp = "^[^:]?(?!.*::.*).*[^:]?$", message = "{error.string.pattern.simple}")
    })
    private String name;
    private String description;
    @NotNull(message = "{error.field.null}")
    private Long dataSavePeriod;
    @NotNull(message = "{error.field.null}")
    @Min(value = 0, message = "{error.integer.min}")
    private Long bufferSize;
    @NotNull(message = "{error.field.null}")
    @Min(value = 0, message = "{error.integer.min}")
    private Long threadBufferSize;
    @NotNull(message = "{error.field.null}")
    private Boolean generateSystemData;
    @NotNull(message = "{error.field.null}")
    private LoggerType loggerType;
    @NotNull(message = "{error.field.null}")
    private Boolean logErrors;
    @NotNull(message = "{error.field.null}")
    private Boolean enable;
    private Date remove;
    @NotNull(message = "{error.date.null}")
    private Date version;
    @NotNull(message = "{error.date.null}")
    private Date created;

    @XmlTransient
    private Long initDataContainerId = null;
    @XmlTransient
    private Long initDataApplicationId = null;
    @XmlTransient
    private String initDataModuleDefinitionId = null;
    @XmlTransient
    private Map<String, ModuleConfigurationSetting> initDataSettings = null;
    @XmlTransient
    private List<ModuleConfigurationVariable> initDataVariables = null;

    public ModuleConfiguration(
            Long id, Container container, Application application, ModuleDefinition module, String name, String description,
            Long dataSavePeriod, Long bufferSize, Long threadBufferSize, Boolean generateSystemData, LoggerType loggerType,
            Boolean logErrors, Boolean enable, Date version, Date created
    ) {
        this.id = id;
        this.container = container;
        this.application = application;
        this.module = module;
        this.name = name;
        this.description = description;
        // Each null argument is replaced here: dataSavePeriod and bufferSize become 0,
        // threadBufferSize becomes 1, generateSystemData becomes false, loggerType becomes INFO,
        // and logErrors and enable become true. A no-argument instance therefore already meets the
        // @NotNull rules on these fields.
        this.dataSavePeriod = dataSavePeriod == null ? 0l : dataSavePeriod;
        this.bufferSize = bufferSize == null ? 0l : bufferSize;
        this.threadBufferSize = threadBufferSize == null ? 1l : threadBufferSize;
        this.generateSystemData = generateSystemData == null ? false : generateSystemData;
        this.loggerType = loggerType == null ? LoggerType.INFO : loggerType;
        this.logErrors = logErrors == null ? true : logErrors;
        this.enable = enable == null ? true : enable;
        // The removal date never comes from an argument; every constructor leaves it null, and
        // only setRemove changes it.
        this.remove = null;
        // Missing timestamps become the moment of construction. Each comes from its own new Date
        // call, so version and created may differ by a millisecond.
        this.version = version == null ? new Date() : version;
        this.created = created == null ? new Date() : created;
    }
    
    public ModuleConfiguration() {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Passes null for version and created, so the full constructor stamps both with the current
     * time.
     */
    public ModuleConfiguration(Long id, Container container, Application parentApplication, ModuleDefinition module, String name, String description, Long dataSavePeriod, Long bufferSize, Long threadBufferSize, Boolean generateSystemData, LoggerType loggerType, Boolean logErrors, Boolean enable) {
        this(id, container, parentApplication, module, name, description, dataSavePeriod, bufferSize, threadBufferSize, generateSystemData, loggerType, logErrors, enable, null, null);
    }
    
    /**
     * Builds an instance carrying only an id, with every other field at its default. Because
     * equals compares ids only, it equals any fully loaded instance with the same id.
     */
    public ModuleConfiguration(Long id) {
        this(id, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    @Override
    public ModuleDefinition getModule() {
        return module;
    }

    public void setModule(ModuleDefinition moduleDefinition) {
        this.module = moduleDefinition;
    }

    public Date getVersion() {
        return version;
    }

    public void setVersion(Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getDataSavePeriod() {
        return dataSavePeriod;
    }

    public void setDataSavePeriod(Long dataSavePeriod) {
        this.dataSavePeriod = dataSavePeriod;
    }

    public Long getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(Long bufferSize) {
        this.bufferSize = bufferSize;
    }

    public Long getThreadBufferSize() {
        return threadBufferSize;
    }

    public void setThreadBufferSize(Long threadBufferSize) {
        this.threadBufferSize = threadBufferSize;
    }

    public Boolean getGenerateSystemData() {
        return generateSystemData;
    }

    public void setGenerateSystemData(Boolean generateSystemData) {
        this.generateSystemData = generateSystemData;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public Boolean getLogErrors() {
        return logErrors;
    }

    public void setLogErrors(Boolean logErrors) {
        this.logErrors = logErrors;
    }

    @Override
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    @Override
    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date delete) {
        this.remove = delete;
    }

    public Long getInitDataContainerId() {
        return initDataContainerId;
    }

    public void setInitDataContainerId(Long initDataContainerId) {
        this.initDataContainerId = initDataContainerId;
    }

    public Long getInitDataApplicationId() {
        return initDataApplicationId;
    }

    public void setInitDataApplicationId(Long initDataApplicationId) {
        this.initDataApplicationId = initDataApplicationId;
    }

    public String getInitDataModuleDefinitionId() {
        return initDataModuleDefinitionId;
    }

    public void setInitDataModuleDefinitionId(String initDataModuleDefinitionId) {
        this.initDataModuleDefinitionId = initDataModuleDefinitionId;
    }

    public Map<String, ModuleConfigurationSetting> getInitDataSettings() {
        return initDataSettings;
    }

    public void setInitDataSettings(Map<String, ModuleConfigurationSetting> initDataSettings) {
        this.initDataSettings = initDataSettings;
    }

    public List<ModuleConfigurationVariable> getInitDataVariables() {
        return initDataVariables;
    }

    public void setInitDataVariables(List<ModuleConfigurationVariable> initDataVariables) {
        this.initDataVariables = initDataVariables;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ModuleConfiguration moduleCfg = (ModuleConfiguration) o;

        // A null id equals only another null id, so two new ModuleConfiguration() objects are
        // equal. A non-null id is compared with Long.equals. The getClass check keeps subclass
        // instances from equaling this class.
        return getId() != null ? getId().equals(moduleCfg.getId()) : moduleCfg.getId() == null;

    }

    @Override
    public int hashCode() {
        // Returns 0 for a null id and the id's hash otherwise, matching equals so that equal
        // objects hash alike.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one by one, so a clone shares the container, module, dates
        // and holder collections with the original, and mutating a shared Date affects both.
        return super.clone();
    }

}
