/*
 * Describes a loadable module: name, type, version, target OS and architecture, authorship, limits
 * on sources and managed contexts and configurations, behaviour flags, dependencies, and id lists
 * for messages, settings and examples, plus the home directory and class loader. It can be built
 * from raw values, from a ModuleDefinition entity with related objects reduced to ids or names, or
 * as a copy of another bean. The last two funnel into the full constructor, which supplies
 * defaults for nulls. The only setter is for the update-phase flag, and equality and hashing use
 * the name alone.
 */
package ru.garmebex.core.dto.bean.module;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.enumeration.module.ModuleType;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

public class ModuleDefinitionBean implements IModuleDefinitionBean {
    private String name;
    private ModuleType type;
    private String provider;
    private String ver;
    private String apiVer;
    private OsType os;
    private ArchType arch;
    private String author;
    private String contacts;
    private String homePage;
    private String categories;
    private List<Long> copyrightAndLicense;
    private Date date;
    private String className;
    private List<Long> defaultSettings;
    private Integer minCountSources;
    private Integer maxCountSources;
    private List<ValueType> sourceValueTypes;
    private List<ValueType> resultValueTypes;
    private Integer minManagedExecutionContexts;
    private Integer maxManagedExecutionContexts;
    private Integer minManagedConfigurations;
    private Integer maxManagedConfigurations;
    private Boolean useStorage;
    private Boolean threadSafe;
    private Boolean privateUsage;
    private Boolean useVariables;
    private Boolean useManagement;
    /**
     * Holds names, taken from each required ModuleDefinition's getName, not the definitions
     * themselves.
     */
    private List<String> requiredModules;
    private List<String> defaultExecutionContext;
    private List<Long> description;
    private List<Long> help;
    private List<Long> examples;
    private byte[] icon;

    /**
     * This initializer is always overwritten by the constructor, which also falls back to true for
     * null.
     */
    private Boolean enable = true;
    private Date remove;
    private Date version;
    private Date created;

    private File homeDirectory;
    private ClassLoader classLoader;
    /**
     * Not a constructor argument: every constructor sets it to false, so a bean made with the copy
     * constructor does not inherit the source's flag.
     */
    private boolean isInUpdatePhase;

    public ModuleDefinitionBean(String name, ModuleType type, String provider, String ver, String apiVer, OsType os, ArchType arch, String author, String contacts, String homePage, String categories, List<Long> copyrightAndLicense, Date date, String className, List<Long> defaultSettings, Integer minCountSources, Integer maxCountSources, List<ValueType> sourceValueTypes, List<ValueType> resultValueTypes, Integer minManagedExecutionContexts, Integer maxManagedExecutionContexts, Integer minManagedConfigurations, Integer maxManagedConfigurations, Boolean useStorage, Boolean threadSafe, Boolean privateUsage, Boolean useVariables, Boolean useManagement, List<String> requiredModules, List<String> defaultExecutionContext, List<Long> description, List<Long> help, List<Long> examples, byte[] icon, Boolean enable, Date remove, Date version, Date created, File homeDirectory, ClassLoader classLoader) {
        this.name = name;
        this.type = type;
        this.provider = provider;
        // A null version string defaults to "1.0.0", and null os and arch default to ANY.
        this.ver = ver != null? ver:"1.0.0";
        this.apiVer = apiVer;
        this.os = os != null? os:OsType.ANY;
        this.arch = arch != null? arch:ArchType.ANY;
        this.author = author;
        this.contacts = contacts;
        this.homePage = homePage;
        this.categories = categories;
        // Non-null id lists are stored as given, so the bean shares them with the caller; only the
        // value-type, required-module and execution-context lists are copied into new ArrayLists.
        this.copyrightAndLicense = copyrightAndLicense != null? copyrightAndLicense:new ArrayList<>();
        this.date = date;
        this.className = className;
        this.defaultSettings = defaultSettings != null? defaultSettings:new ArrayList<>();
        this.minCountSources = minCountSources;
        this.maxCountSources = maxCountSources;
        // Copied, so later changes to the caller's lists do not reach this bean, though the
        // getters still hand out these internal lists.
        this.sourceValueTypes = sourceValueTypes!= null? new ArrayList<>(sourceValueTypes):new ArrayList<>();
        this.resultValueTypes = resultValueTypes != null? new ArrayList<>(resultValueTypes):new ArrayList<>();
        this.minManagedExecutionContexts = minManagedExecutionContexts;
        this.maxManagedExecutionContexts = maxManagedExecutionContexts;
        this.minManagedConfigurations = minManagedConfigurations;
        this.maxManagedConfigurations = maxManagedConfigurations;
        // Flag defaults for null: storage off, thread-safe on, private usage off, variables on,
        // management off.
        this.useStorage = useStorage != null? useStorage:false;
        this.threadSafe = threadSafe != null? threadSafe:true;
        this.privateUsage = privateUsage != null? privateUsage:false;
        this.useVariables = useVariables != null? useVariables:true;
        this.useManagement = useManagement != null? useManagement:false;
        this.requiredModules = requiredModules != null? new ArrayList<>(requiredModules):new ArrayList<>();
        this.defaultExecutionContext = defaultExecutionContext != null? new ArrayList<>(defaultExecutionContext):new ArrayList<>();
        // Same as the earlier id lists: kept by reference when non-null, a fresh empty list when
        // null.
        this.description = description != null? description:new ArrayList<>();
        this.help = help != null? help:new ArrayList<>();
        this.examples = examples != null? examples:new ArrayList<>();
        this.icon = icon;
        // Enabled unless explicitly false.
        this.enable = enable != null? enable:true;
        this.remove = remove;
        // version and created fall back to the time of construction; remove, date, apiVer, the
        // other strings and the Integer limits stay null if not given.
        this.version = version != null? version:new Date();
        this.created = created != null? created:new Date();
        this.homeDirectory = homeDirectory;
        // Kept as given with no default, so a copy made with the copy constructor uses the same
        // ClassLoader object.
        this.classLoader = classLoader;

        isInUpdatePhase = false;
    }

    public ModuleDefinitionBean(ModuleDefinitionBean moduleDefinitionBean) {
        this(moduleDefinitionBean.getName(), moduleDefinitionBean.getType(), moduleDefinitionBean.getProvider(), moduleDefinitionBean.getVer(), moduleDefinitionBean.getApiVer(), moduleDefinitionBean.getOs(), moduleDefinitionBean.getArch(), moduleDefinitionBean.getAuthor(), moduleDefinitionBean.getContacts(), moduleDefinitionBean.getHomePage(), moduleDefinitionBean.getCategories(), moduleDefinitionBean.getCopyrightAndLicense(), moduleDefinitionBean.getDate(), moduleDefinitionBean.getClassName(), moduleDefinitionBean.getDefaultSettings(), moduleDefinitionBean.getMinCountSources(), moduleDefinitionBean.getMaxCountSources(), moduleDefinitionBean.getSourceValueTypes(), moduleDefinitionBean.getResultValueTypes(), moduleDefinitionBean.getMinManagedExecutionContexts(), moduleDefinitionBean.getMaxManagedExecutionContexts(), moduleDefinitionBean.getMinManagedConfigurations(), moduleDefinitionBean.getMaxManagedConfigurations(), moduleDefinitionBean.getUseStorage(), moduleDefinitionBean.getThreadSafe(), moduleDefinitionBean.getPrivateUsage(),moduleDefinitionBean.getUseVariables(), moduleDefinitionBean.getUseManagement(), moduleDefinitionBean.getRequiredModules(), moduleDefinitionBean.getDefaultExecutionContext(), moduleDefinitionBean.getDescription(), moduleDefinitionBean.getHelp(), moduleDefinitionBean.getExamples(), moduleDefinitionBean.getIcon(), moduleDefinitionBean.getEnable(), moduleDefinitionBean.getRemove(), moduleDefinitionBean.getVersion(), moduleDefinitionBean.getCreated(), moduleDefinitionBean.getHomeDirectory(), moduleDefinitionBean.getClassLoader());
    }

    public ModuleDefinitionBean(ModuleDefinition moduleDefinition) {
        // Each related entity collection is streamed into a new list: ids for messages, settings
        // and examples, names for required modules, so these collections must be non-null. The
        // value-type and execution-context lists pass through unchanged and are copied by the full
        // constructor, and null flags or timestamps still get its defaults.
        this(moduleDefinition.getName(), moduleDefinition.getType(), moduleDefinition.getProvider(), moduleDefinition.getVer(), moduleDefinition.getApiVer(), moduleDefinition.getOs(), moduleDefinition.getArch(), moduleDefinition.getAuthor(), moduleDefinition.getContacts(), moduleDefinition.getHomePage(), moduleDefinition.getCategories(), moduleDefinition.getCopyrightAndLicense().stream().map(Message::getId).collect(Collectors.toList()), moduleDefinition.getDate(), moduleDefinition.getClassName(), moduleDefinition.getDefaultSettings().stream().map(ModuleDefinitionSetting::getId).collect(Collectors.toList()), moduleDefinition.getMinCountSources(), moduleDefinition.getMaxCountSources(), moduleDefinition.getSourceValueTypes(), moduleDefinition.getResultValueTypes(), moduleDefinition.getMinManagedExecutionContexts(), moduleDefinition.getMaxManagedExecutionContexts(), moduleDefinition.getMinManagedConfigurations(), moduleDefinition.getMaxManagedConfigurations(), moduleDefinition.getUseStorage(), moduleDefinition.getThreadSafe(), moduleDefinition.getPrivateUsage(),moduleDefinition.getUseVariables(), moduleDefinition.getUseManagement(), moduleDefinition.getRequiredModules().stream().map(ModuleDefinition::getName).collect(Collectors.toList()), moduleDefinition.getDefaultExecutionContext(), moduleDefinition.getDescription().stream().map(Message::getId).collect(Collectors.toList()), moduleDefinition.getHelp().stream().map(Message::getId).collect(Collectors.toList()), moduleDefinition.getExamples().stream().map(ModuleDefinitionExample::getId).collect(Collectors.toList()), moduleDefinition.getIcon(), moduleDefinition.getEnable(), moduleDefinition.getRemove(), moduleDefinition.getVersion(), moduleDefinition.getCreated(), moduleDefinition.getHomeDirectory(), moduleDefinition.getClassLoader());
    }

    @Override
    public String getName() {
        return name;
    }

    public ModuleType getType() {
        return type;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public OsType getOs() {
        return os;
    }

    @Override
    public ArchType getArch() {
        return arch;
    }

    @Override
    public String getVer() {
        return ver;
    }

    @Override
    public String getApiVer() {
        return apiVer;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getContacts() {
        return contacts;
    }

    @Override
    public String getHomePage() {
        return homePage;
    }

    @Override
    public String getCategories() {
        return categories;
    }

    @Override
    public List<Long> getCopyrightAndLicense() {
        return copyrightAndLicense;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public String getClassName() {
        return className;
    }

    public List<Long> getDefaultSettings() {
        return defaultSettings;
    }

    @Override
    public Integer getMinCountSources() {
        return minCountSources;
    }

    @Override
    public Integer getMaxCountSources() {
        return maxCountSources;
    }

    public List<ValueType> getSourceValueTypes() {
        return sourceValueTypes;
    }

    public List<ValueType> getResultValueTypes() {
        return resultValueTypes;
    }

    @Override
    public Integer getMinManagedExecutionContexts() {
        return minManagedExecutionContexts;
    }

    @Override
    public Integer getMaxManagedExecutionContexts() {
        return maxManagedExecutionContexts;
    }

    @Override
    public Integer getMinManagedConfigurations() {
        return minManagedConfigurations;
    }

    @Override
    public Integer getMaxManagedConfigurations() {
        return maxManagedConfigurations;
    }

    @Override
    public Boolean getUseStorage() {
        return useStorage;
    }

    @Override
    public Boolean getThreadSafe() {
        return threadSafe;
    }

    @Override
    public Boolean getPrivateUsage() {
        return privateUsage;
    }

    @Override
    public Boolean getUseVariables() {
        return useVariables;
    }

    @Override
    public Boolean getUseManagement() {
        return useManagement;
    }

    @Override
    public List<String> getRequiredModules() {
        // Returns the internal list, so a caller that adds or removes names changes this
        // definition.
        return requiredModules;
    }

    /**
     * Also the internal list; it was copied at construction, so it is not shared with the
     * constructor's argument.
     */
    public List<String> getDefaultExecutionContext() {
        return defaultExecutionContext;
    }

    @Override
    public List<Long> getDescription() {
        return description;
    }

    @Override
    public List<Long> getHelp() {
        return help;
    }

    public List<Long> getExamples() {
        return examples;
    }

    @Override
    public byte[] getIcon() {
        return icon;
    }

    public Boolean getEnable() {
        return enable;
    }

    public Date getRemove() {
        return remove;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public File getHomeDirectory() {
        return homeDirectory;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public boolean isInUpdatePhase() {
        return isInUpdatePhase;
    }
    /**
     * Toggled from outside; nothing else in this class reads it, and equals and hashCode ignore
     * it.
     */
    public void setInUpdatePhase(boolean inUpdatePhase) {
        this.isInUpdatePhase = inUpdatePhase;
    }

    @Override
    public int hashCode() {
        // Name-only hash, 0 for a null name, matching equals so that beans with the same name but
        // different versions hash alike.
        return getName() != null ? getName().hashCode():0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts an o whose class is this class or a subclass of it; other IModuleDefinitionBean
        // implementations are rejected.
        if (o == null || !getClass().isAssignableFrom(o.getClass())) return false;

        ModuleDefinitionBean that = (ModuleDefinitionBean) o;

        // Equal when both names are null or the names are equal, with every other field ignored;
        // two beans with the same name and ver 1.0.0 and 2.0.0 are equal.
        return getName() != null ? getName().equals(that.getName()):that.getName() == null;
    }

}
