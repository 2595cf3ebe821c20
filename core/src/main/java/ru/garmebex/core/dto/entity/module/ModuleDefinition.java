/*
 * Holds the metadata of a loadable module: identity and version strings, target OS and
 * architecture, limits on sources and managed contexts, usage flags, localized texts, examples and
 * execution contexts. It also holds runtime-only handles: a class loader, two file references, a
 * loader provider and license text, all kept out of XML binding. The constructor fills every list
 * field with an empty ArrayList and gives every Boolean flag a value, so list getters and the
 * filtering *Work methods can be called on a fresh instance. Bean Validation annotations mark what
 * must be present, and equals and hashCode depend only on the name.
 */
package ru.garmebex.core.dto.entity.module;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.enumeration.module.ModuleType;
import ru.garmebex.processor.dto.ITools;
import ru.garmebex.processor.dto.module.IModule;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.spi.ModuleLoaderProvider;

/**
 * Описание модуля.
 */
public class ModuleDefinition implements IModule, ITools, Serializable {

    @Pattern.List({@Pattern(regexp = "^[^/\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}"), @Pattern(regexp = "^[^_]?(?!.*__.*).*[^_]?$", message = "{error.string.pattern.simple}"), @Pattern(regexp = "^[^:]?(?!.*::.*).*[^:]?$", message = "{error.string.pattern.simple}")})
    private String name;

    @NotNull(message = "{error.enum.empty}")
    private ModuleType type;

    /**
     * Although provider is a String, it is reported with the enum-empty message when null; an
     * empty string passes.
     */
    @NotNull(message = "{error.enum.empty}")
    private String provider;

    @NotBlank(message = "{error.string.empty}")
    private String ver;

    @NotBlank(message = "{error.string.empty}")
    private String apiVer;

    @NotNull(message = "{error.enum.empty}")
    private OsType os;

    @NotNull(message = "{error.enum.empty}")
    private ArchType arch;

    @NotBlank(message = "{error.string.empty}")
    private String author;

    private String contacts;

    private String homePage;

    private String categories;

    private List<Message> copyrightAndLicense;

    @NotNull(message = "{error.date.null}")
    private Date date;

    private String className;

    private List<ModuleDefinitionSetting> defaultSettings;

    /**
     * These Integer limits get no default in the constructor and stay null until set. Their
     * getters return int, so reading one before it is set throws a NullPointerException during
     * unboxing.
     */
    @NotNull(message = "{error.field.null}")
    private Integer minCountSources;

    @NotNull(message = "{error.field.null}")
    private Integer maxCountSources;

    private List<ValueType> sourceValueTypes;

    private List<ValueType> resultValueTypes;

    @NotNull(message = "{error.field.null}")
    private Integer minManagedExecutionContexts;

    @NotNull(message = "{error.field.null}")
    private Integer maxManagedExecutionContexts;

    @NotNull(message = "{error.field.null}")
    private Integer minManagedConfigurations;

    @NotNull(message = "{error.field.null}")
    private Integer maxManagedConfigurations;

    /**
     * The constructor gives all five flags a value: only threadSafe starts true, the other four
     * start false.
     */
    @NotNull(message = "{error.field.null}")
    private Boolean useStorage;

    @NotNull(message = "{error.field.null}")
    private Boolean threadSafe;

    @NotNull(message = "{error.field.null}")
    private Boolean privateUsage;

    @NotNull(message = "{error.field.null}")
    private Boolean useVariables;

    @NotNull(message = "{error.field.null}")
    private Boolean useManagement;

    /**
     * Entries are compared by name through equals, so list operations such as contains treat two
     * definitions with the same name as the same module.
     */
    private List<ModuleDefinition> requiredModules;

    private List<String> defaultExecutionContext;

    private List<Message> description;

    private List<Message> help;

    private List<ModuleDefinitionExample> examples;

    private List<ModuleDefinitionType> executionContexts;

    private byte[] icon;

    /**
     * The declaration sets enable to true and the constructor does not touch it, so a new
     * definition starts enabled.
     */
    @NotNull(message = "{error.field.null}")
    private Boolean enable = true;

    /**
     * A null remove date marks the definition as active; the *Work methods apply the same rule to
     * settings, examples and contexts through their own getRemove.
     */
    private Date remove;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    @XmlTransient
    private ClassLoader classLoader;

    @XmlTransient
    private File homeDirectory;

    @XmlTransient
    private File moduleFile;

    @XmlTransient
    private ModuleLoaderProvider moduleLoaderProvider;

    @XmlTransient
    private String contentLicenseModule;

    /**
     * Every list starts empty rather than null, which the *Work filters depend on, since they
     * stream the stored list directly.
     */
    public ModuleDefinition() {
        defaultSettings = new ArrayList<>();
        sourceValueTypes = new ArrayList<>();
        resultValueTypes = new ArrayList<>();
        requiredModules = new ArrayList<>();
        defaultExecutionContext = new ArrayList<>();
        description = new ArrayList<>();
        help = new ArrayList<>();
        examples = new ArrayList<>();
        executionContexts = new ArrayList<>();
        useStorage = false;
        threadSafe = true;
        privateUsage = false;
        useVariables = false;
        useManagement = false;
        copyrightAndLicense = new ArrayList<>();
        icon = null;
        // created and version come from two separate Date calls, so they can differ by a
        // millisecond.
        created = new Date();
        version = new Date();
    }

    public ModuleType getType() {
        return type;
    }

    public void setType(ModuleType type) {
        this.type = type;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public OsType getOs() {
        return os;
    }

    public void setOs(OsType os) {
        this.os = os;
    }

    public ArchType getArch() {
        return arch;
    }

    public void setArch(ArchType arch) {
        this.arch = arch;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getApiVer() {
        return apiVer;
    }

    public void setApiVer(String apiVer) {
        this.apiVer = apiVer;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The parameter name does not change what is stored; the value goes straight into name, which
     * also drives equals and hashCode.
     */
    public void setName(String uuid) {
        this.name = uuid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public List<Message> getCopyrightAndLicense() {
        return copyrightAndLicense;
    }

    public void setCopyrightAndLicense(List<Message> copyrightAndLicense) {
        this.copyrightAndLicense = copyrightAndLicense;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<ModuleDefinitionSetting> getDefaultSettings() {
        return defaultSettings;
    }

    /**
     * The list is stored by reference; setting null here makes getDefaultSettingsWork throw when
     * it streams the list.
     */
    public void setDefaultSettings(List<ModuleDefinitionSetting> params) {
        this.defaultSettings = params;
    }

    /**
     * Builds a new list holding only the settings whose remove date is null. For example, three
     * settings, one of them with a remove date, give a two-element list; the stored list stays
     * unchanged.
     */
    public List<ModuleDefinitionSetting> getDefaultSettingsWork() {
        return defaultSettings.stream().filter(s -> s.getRemove() == null).collect(Collectors.toList());
    }

    public int getMinCountSources() {
        return minCountSources;
    }

    /**
     * The int parameter is autoboxed, so these setters can replace a value but cannot put null
     * back.
     */
    public void setMinCountSources(int minCountSources) {
        this.minCountSources = minCountSources;
    }

    public int getMaxCountSources() {
        return maxCountSources;
    }

    public void setMaxCountSources(int maxCountSources) {
        this.maxCountSources = maxCountSources;
    }

    public List<ValueType> getSourceValueTypes() {
        return sourceValueTypes;
    }

    public void setSourceValueTypes(List<ValueType> sourceValueTypes) {
        this.sourceValueTypes = sourceValueTypes;
    }

    public List<ValueType> getResultValueTypes() {
        return resultValueTypes;
    }

    public void setResultValueTypes(List<ValueType> resultValueTypes) {
        this.resultValueTypes = resultValueTypes;
    }

    public Boolean getUseStorage() {
        return useStorage;
    }

    public void setUseStorage(Boolean useStorage) {
        this.useStorage = useStorage;
    }

    public Boolean getThreadSafe() {
        return threadSafe;
    }

    public void setThreadSafe(Boolean threadSafe) {
        this.threadSafe = threadSafe;
    }

    public Boolean getPrivateUsage() {
        return privateUsage;
    }

    public void setPrivateUsage(Boolean privateUsage) {
        this.privateUsage = privateUsage;
    }

    public Boolean getUseVariables() {
        return useVariables;
    }

    public void setUseVariables(Boolean useVariables) {
        this.useVariables = useVariables;
    }

    public Boolean getUseManagement() {
        return useManagement;
    }

    public void setUseManagement(Boolean useManagement) {
        this.useManagement = useManagement;
    }

    public int getMinManagedExecutionContexts() {
        return minManagedExecutionContexts;
    }

    public void setMinManagedExecutionContexts(int minManagedExecutionContexts) {
        this.minManagedExecutionContexts = minManagedExecutionContexts;
    }

    public int getMaxManagedExecutionContexts() {
        return maxManagedExecutionContexts;
    }

    public void setMaxManagedExecutionContexts(int maxManagedExecutionContexts) {
        this.maxManagedExecutionContexts = maxManagedExecutionContexts;
    }

    public int getMinManagedConfigurations() {
        return minManagedConfigurations;
    }

    public void setMinManagedConfigurations(int minManagedConfigurations) {
        this.minManagedConfigurations = minManagedConfigurations;
    }

    public int getMaxManagedConfigurations() {
        return maxManagedConfigurations;
    }

    public void setMaxManagedConfigurations(int maxManagedConfigurations) {
        this.maxManagedConfigurations = maxManagedConfigurations;
    }

    public List<ModuleDefinition> getRequiredModules() {
        return requiredModules;
    }

    public void setRequiredModules(List<ModuleDefinition> requiredModules) {
        this.requiredModules = requiredModules;
    }

    public List<String> getDefaultExecutionContext() {
        return defaultExecutionContext;
    }

    public void setDefaultExecutionContext(List<String> defaultExecutionContext) {
        this.defaultExecutionContext = defaultExecutionContext;
    }

    public List<Message> getDescription() {
        return description;
    }

    public void setDescription(List<Message> description) {
        this.description = description;
    }

    public List<Message> getHelp() {
        return help;
    }

    public void setHelp(List<Message> help) {
        this.help = help;
    }

    public List<ModuleDefinitionExample> getExamples() {
        return examples;
    }

    public void setExamples(List<ModuleDefinitionExample> examples) {
        this.examples = examples;
    }

    /**
     * Uses the same rule as getDefaultSettingsWork: only examples with a null remove date are
     * copied into the returned list.
     */
    public List<ModuleDefinitionExample> getExamplesWork() {
        return examples.stream().filter(s -> s.getRemove() == null).collect(Collectors.toList());
    }

    public List<ModuleDefinitionType> getExecutionContexts() {
        return executionContexts;
    }

    public void setExecutionContexts(List<ModuleDefinitionType> executionContexts) {
        this.executionContexts = executionContexts;
    }

    /**
     * Only execution contexts with a null remove date are returned; changing the returned list
     * does not change executionContexts.
     */
    public List<ModuleDefinitionType> getExecutionContextsWork() {
        return executionContexts.stream().filter(s -> s.getRemove() == null).collect(Collectors.toList());
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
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

    /**
     * A non-null date marks the definition as removed; passing null makes it active again.
     */
    public void setRemove(Date delete) {
        this.remove = delete;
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

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public File getHomeDirectory() {
        return homeDirectory;
    }

    public void setHomeDirectory(File homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    public File getModuleFile() {
        return moduleFile;
    }

    public void setModuleFile(File moduleFile) {
        this.moduleFile = moduleFile;
    }

    public ModuleLoaderProvider getModuleLoaderProvider() {
        return moduleLoaderProvider;
    }

    public void setModuleLoaderProvider(ModuleLoaderProvider moduleLoaderProvider) {
        this.moduleLoaderProvider = moduleLoaderProvider;
    }

    public String getContentLicenseModule() {
        return contentLicenseModule;
    }

    public void setContentLicenseModule(String contentLicenseModule) {
        this.contentLicenseModule = contentLicenseModule;
    }

    /**
     * Uses only the name so that it agrees with equals; every definition with a null name hashes
     * to 0.
     */
    @Override
    public int hashCode() {
        return getName() != null
                ? getName().hashCode()
                : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The argument must be of this object's class or a subclass of it. A plain
        // ModuleDefinition therefore accepts subclass instances, but a subclass instance rejects a
        // plain one.
        if (o == null || !getClass().isAssignableFrom(o.getClass()))
            return false;
        ModuleDefinition that = (ModuleDefinition) o;
        // Two definitions with the same name are equal even if their versions, files or flags
        // differ, and two definitions with null names are also equal.
        return getName() != null
                ? getName().equals(that.getName())
                : that.getName() == null;
    }
}
