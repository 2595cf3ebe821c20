/*
 * Describes an installable application: its owning Container, an optional parent application, a
 * validated name, version string, target OS and architecture, descriptive texts, execution
 * contexts grouped by lifecycle stage, configuration settings, flags and icon bytes. The full
 * constructor fills in defaults and copies most incoming lists, so a new instance has non-null
 * lists, ver, os, arch, flags and dates. The shorter constructors pass nulls into it. XmlTransient
 * fields hold id lists and other raw data next to the matching object fields; this class stores
 * them but never converts between the two. Equality and hashing use only the id.
 */
package ru.garmebex.core.dto.entity.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.ITools;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

public class Application implements IId, ITools, Serializable
{
    private Long id;

    @NotNull(message = "{error.value.null}")
    private Container container;

    private Application parent;

    @NotBlank(message = "{error.string.empty}")
    @Pattern.List({
            // Same character rule as Container names: no dot, slash, backslash, backtick,
            // wildcard, angle bracket, pipe, quote, NUL or control whitespace.
            @Pattern(regexp = "^[^./\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}"),
            @Pattern(regexp = "^[^_]?(?!.*__.*).*[^_]?$", message = "{error.string.pattern.simple}"),
            @Pattern(regexp = "^[^:]?(?!.*::.*).*[^:]?$", message = "{error.string.pattern.simple}"),
    })
    private String name;

    private OsType os;

    private ArchType arch;

    private String author;

    private String contacts;

    private String homePage;

    private String categories;

    private List<Message> description;

    private List<Message> copyrightAndLicense;

    @NotNull(message = "{error.date.null}")
    private Date date;

    /**
     * Each of the five stage lists is a fresh ArrayList owned by this instance after construction
     * and never null then. The setters, however, store whatever list is passed, null included.
     */
    private List<ExecutionContext> executionContextsForPostInstall;

    private List<ExecutionContext> executionContextsForStart;

    private List<ExecutionContext> executionContextsForPreStop;

    private List<ExecutionContext> executionContextsForPreRemove;

    private List<ExecutionContext> executionContextsSystem;

    /**
     * Both settings lists are copied at construction, so a list the caller keeps can change
     * without affecting this instance.
     */
    private List<ModuleConfigurationSetting> settings;

    private List<ModuleConfigurationSetting> transientSettings;

    @NotNull(message = "{error.field.null}")
    private Boolean threadSafe;

    @NotNull(message = "{error.field.null}")
    private Boolean autoStartUp;

    /**
     * Must not be blank. The constructor substitutes '1.0.0' only for null, so an empty or blank
     * string passed in is kept and fails this rule.
     */
    @NotBlank(message = "{error.string.empty}")
    private String ver;

    /**
     * The array passed in is stored and returned as is, so a caller's later changes to it show
     * through here.
     */
    private byte[] icon;

    private Date remove;

    @NotNull(message = "{error.field.null}")
    private Boolean enable;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * Container id kept as a Long beside the container reference and null by default. Nothing in
     * this class fills it from the reference or the reverse.
     */
    @XmlTransient
    private Long initDataContainerId = null;

    @XmlTransient
    private Long initDataParentId = null;

    /**
     * Raw ApplicationChangeElement and ApplicationSetting lists, null by default like the id
     * lists. No other field of this class has either element type.
     */
    @XmlTransient
    private List<ApplicationChangeElement> initDataApplicationChangeElements = null;

    /**
     * Ids for the five execution-context stages, null by default, unlike the object lists, which
     * start empty.
     */
    @XmlTransient
    private List<Long> initDataExecutionContextsForPostInstall = null;

    @XmlTransient
    private List<Long> initDataExecutionContextsForStart = null;

    @XmlTransient
    private List<Long> initDataExecutionContextsForPreStop = null;

    @XmlTransient
    private List<Long> initDataExecutionContextsForPreRemove = null;

    @XmlTransient
    private List<Long> initDataExecutionContextsSystem = null;

    @XmlTransient
    private List<ApplicationSetting> initDataApplicationSettings = null;

    public Application(Long id, Container container, Application parent, String name,
                       String ver, OsType os, ArchType arch, String author, String contacts, String homePage, String categories,
                       List<Message> copyrightAndLicense, List<Message> description, Date date,
                       List<ExecutionContext> executionContextsForPostInstall, List<ExecutionContext> executionContextsForStart,
                       List<ExecutionContext> executionContextsForPreStop, List<ExecutionContext> executionContextsForPreRemove,
                       List<ExecutionContext> executionContextsSystem,
                       List<ModuleConfigurationSetting> settings, List<ModuleConfigurationSetting> transientSettings,
                       List<Application> requiredApps,
                       Boolean threadSafe, Boolean autoStartUp, byte[] icon,
                       Boolean enable, Date version, Date created)
    {
        this.id = id;
        this.container = container;
        this.parent = parent;
        this.name = name;

        // Null ver, os and arch fall back to '1.0.0' and the ANY constants. Author, contacts,
        // homePage and categories keep null.
        this.ver = (ver != null) ? ver : "1.0.0";
        this.os = (os != null) ? os : OsType.ANY;
        this.arch = (arch != null) ? arch : ArchType.ANY;

        this.author = author;
        this.contacts = contacts;
        this.homePage = homePage;
        this.categories = categories;
        this.description = (description != null) ? description : new ArrayList<>();
        this.copyrightAndLicense = (copyrightAndLicense != null) ? new ArrayList<>(copyrightAndLicense) : new ArrayList<>();
        this.date = (date != null) ? date : new Date();
        this.executionContextsForPostInstall = (executionContextsForPostInstall != null) ? new ArrayList<>(executionContextsForPostInstall) : new ArrayList<>();
        this.executionContextsForStart = (executionContextsForStart != null) ? new ArrayList<>(executionContextsForStart) : new ArrayList<>();
        this.executionContextsForPreStop = (executionContextsForPreStop != null) ? new ArrayList<>(executionContextsForPreStop) : new ArrayList<>();
        this.executionContextsForPreRemove = (executionContextsForPreRemove != null) ? new ArrayList<>(executionContextsForPreRemove) : new ArrayList<>();
        this.executionContextsSystem = (executionContextsSystem != null) ? new ArrayList<>(executionContextsSystem) : new ArrayList<>();
        this.settings = (settings != null) ? new ArrayList<>(settings) : new ArrayList<>();
        this.transientSettings = (transientSettings != null) ? new ArrayList<>(transientSettings) : new ArrayList<>();

        // Both flags default to false, unlike enable below, which defaults to true.
        this.threadSafe = (threadSafe != null) ? threadSafe : false;
        this.autoStartUp = (autoStartUp != null) ? autoStartUp : false;
        this.icon = icon;

        // A new instance always starts unremoved; remove can be set only afterwards through
        // setRemove.
        this.remove = null;
        this.enable = (enable != null) ? enable : true;
        // Each missing date gets its own new Date(), so created and version may differ slightly.
        this.created = (created != null) ? created : new Date();
        this.version = (version != null) ? version : new Date();
    }

    public Application(Long id, Container container, Application parent, String name,
                       String ver, OsType os, ArchType arch, String author, String contacts, String homePage, String categories,
                       Date date, Boolean threadSafe, Boolean autoStartUp, byte[] icon, Boolean enable)
    {
        // Passes null for every list and for version and created. All lists start empty and both
        // timestamps take the current time, while date comes from the caller.
        this(id, container, parent, name,
                ver, os, arch, author, contacts, homePage, categories,
                null, null, date, null, null, null, null, null,
                null, null, null,
                threadSafe, autoStartUp, icon, enable, null, null);
    }

    public Application()
    {
        // Twenty-eight nulls, one per parameter of the full constructor. The result holds only
        // defaults: ver '1.0.0', os and arch ANY, flags false, enable true, empty lists and
        // current dates. Container and name stay null and fail validation.
        this(null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null);
    }

    @Override
    public Long getId() {return id;}
    public void setId(Long id) {this.id = id;}

    public Container getContainer() {return container;}
    public void setContainer(Container container) {this.container = container;}

    public Application getParent() {return parent;}
    public void setParent(Application parent) {this.parent = parent;}

    public String getName() {return name;}
    public void setName(String name) {this.name = name;}

    public String getVer() {return ver;}
    public void setVer(String ver) {this.ver = ver;}

    public OsType getOs() {return os;}
    public void setOs(OsType os) {this.os = os;}

    public ArchType getArch() {return arch;}
    public void setArch(ArchType arch) {this.arch = arch;}

    public String getAuthor() {return author;}
    public void setAuthor(String author) {this.author = author;}

    public String getContacts() {return contacts;}
    public void setContacts(String contacts) {this.contacts = contacts;}

    public String getHomePage() {return homePage;}
    public void setHomePage(String homePage) {this.homePage = homePage;}

    public String getCategories() {return categories;}
    public void setCategories(String categories) {this.categories = categories;}

    /**
     * The list getters return the live lists rather than copies, so callers that add to them
     * change this instance.
     */
    public List<Message> getDescription() {return description;}
    public void setDescription(List<Message> description) {this.description = description;}

    public List<Message> getCopyrightAndLicense() {return copyrightAndLicense;}
    public void setCopyrightAndLicense(List<Message> copyrightAndLicense) {this.copyrightAndLicense = copyrightAndLicense;}

    public Date getDate() {return date;}
    public void setDate(Date date) {this.date = date;}

    public List<ExecutionContext> getExecutionContextsForPostInstall() {return executionContextsForPostInstall;}
    public void setExecutionContextsForPostInstall(List<ExecutionContext> executionContextsForPostInstall) {this.executionContextsForPostInstall = executionContextsForPostInstall;}

    public List<ExecutionContext> getExecutionContextsForStart() {return executionContextsForStart;}
    public void setExecutionContextsForStart(List<ExecutionContext> executionContextsForStart) {this.executionContextsForStart = executionContextsForStart;}

    public List<ExecutionContext> getExecutionContextsForPreStop() {return executionContextsForPreStop;}
    public void setExecutionContextsForPreStop(List<ExecutionContext> executionContextsForPreStop) {this.executionContextsForPreStop = executionContextsForPreStop;}

    public List<ExecutionContext> getExecutionContextsForPreRemove() {return executionContextsForPreRemove;}
    public void setExecutionContextsForPreRemove(List<ExecutionContext> executionContextsForPreRemove) {this.executionContextsForPreRemove = executionContextsForPreRemove;}

    public List<ExecutionContext> getExecutionContextsSystem() {return executionContextsSystem;}
    public void setExecutionContextsSystem(List<ExecutionContext> executionContextsSystem) {this.executionContextsSystem = executionContextsSystem;}

    public List<ModuleConfigurationSetting> getSettings() {return settings;}
    public void setSettings(List<ModuleConfigurationSetting> settings) {this.settings = settings;}

    public List<ModuleConfigurationSetting> getTransientSettings() {return transientSettings;}
    public void setTransientSettings(List<ModuleConfigurationSetting> transientSettings) {this.transientSettings = transientSettings;}

    public Boolean getThreadSafe() {return threadSafe;}
    public void setThreadSafe(Boolean threadSafe) {this.threadSafe = threadSafe;}

    public Boolean getAutoStartUp() {return autoStartUp;}
    public void setAutoStartUp(Boolean autoStartUp) {this.autoStartUp = autoStartUp;}

    public byte[] getIcon() {return icon;}
    public void setIcon(byte[] icon) {this.icon = icon;}

    @Override
    public Date getRemove() {return remove;}
    public void setRemove(Date remove) {this.remove = remove;}

    @Override
    public Boolean getEnable() {return enable;}
    public void setEnable(Boolean enable) {this.enable = enable;}

    public Date getVersion() {return version;}
    public void setVersion(Date version) {this.version = version;}

    public Date getCreated() {return created;}
    public void setCreated(Date created) {this.created = created;}

    public Long getInitDataContainerId() {return initDataContainerId;}
    public void setInitDataContainerId(Long initDataContainerId) {this.initDataContainerId = initDataContainerId;}

    public Long getInitDataParentId() {return initDataParentId;}
    public void setInitDataParentId(Long initDataParentId) {this.initDataParentId = initDataParentId;}

    public List<ApplicationChangeElement> getInitDataApplicationChangeElements() {return initDataApplicationChangeElements;}
    public void setInitDataApplicationChangeElements(List<ApplicationChangeElement> initDataApplicationChangeElements) {this.initDataApplicationChangeElements = initDataApplicationChangeElements;}

    public List<Long> getInitDataExecutionContextsForPostInstall() {return initDataExecutionContextsForPostInstall;}
    public void setInitDataExecutionContextsForPostInstall(List<Long> initDataExecutionContextsForPostInstall) {this.initDataExecutionContextsForPostInstall = initDataExecutionContextsForPostInstall;}

    public List<Long> getInitDataExecutionContextsForStart() {return initDataExecutionContextsForStart;}
    public void setInitDataExecutionContextsForStart(List<Long> initDataExecutionContextsForStart) {this.initDataExecutionContextsForStart = initDataExecutionContextsForStart;}

    public List<Long> getInitDataExecutionContextsForPreStop() {return initDataExecutionContextsForPreStop;}
    public void setInitDataExecutionContextsForPreStop(List<Long> initDataExecutionContextsForPreStop) {this.initDataExecutionContextsForPreStop = initDataExecutionContextsForPreStop;}

    public List<Long> getInitDataExecutionContextsForPreRemove() {return initDataExecutionContextsForPreRemove;}
    public void setInitDataExecutionContextsForPreRemove(List<Long> initDataExecutionContextsForPreRemove) {this.initDataExecutionContextsForPreRemove = initDataExecutionContextsForPreRemove;}

    public List<Long> getInitDataExecutionContextsSystem() {return initDataExecutionContextsSystem;}
    public void setInitDataExecutionContextsSystem(List<Long> initDataExecutionContextsSystem) {this.initDataExecutionContextsSystem = initDataExecutionContextsSystem;}

    public List<ApplicationSetting> getInitDataApplicationSettings() {return initDataApplicationSettings;}
    public void setInitDataApplicationSettings(List<ApplicationSetting> initDataApplicationSettings) {this.initDataApplicationSettings = initDataApplicationSettings;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Application that = (Application) o;
        // Only ids are compared, so two applications with different names but the same id are
        // equal, and two with null ids are equal too.
        return Objects.equals(getId(), that.getId());
    }
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }


    /**
     * Object.clone makes a shallow copy when the class is Cloneable, so the copy shares every
     * list, the icon array and the Date objects with the original. Otherwise it throws
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
