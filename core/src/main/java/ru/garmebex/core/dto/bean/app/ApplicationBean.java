/*
 * Holds an editable snapshot of an application record in which every link is stored as an id. The
 * entity constructor turns linked messages and execution contexts into lists of ids, and the main
 * constructor fills defaults and copies every list. Changes go two ways. The plain setters pass a
 * key, the new value and the current value to the inherited changeProperty and do not write the
 * field here, while the matching Direct setters assign the field at once. getCopyForChange builds
 * a copy through the bean copy constructor and calls allowChanges(true) on it, leaving the source
 * untouched, and equality and hash depend on the id alone.
 */
package ru.garmebex.core.dto.bean.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

public class ApplicationBean extends EditableBean<ApplicationBean> implements IApplicationBean {
    /**
     * These keys are passed to changeProperty by the setters for the container, the parent and the
     * list fields. The container key is "container", not the field name containerId, so code that
     * matches changes by key must use these constants. The scalar setters pass literal keys such
     * as "name" instead.
     */
    public static final String EDITABLE_FIELD_PARENT = "parent";
    public static final String EDITABLE_FIELD_CONTAINER = "container";

    public static final String EDITABLE_FIELD_DESCRIPTION = "description";
    public static final String EDITABLE_FIELD_COPYRIGHT_AND_LICENSE = "copyrightAndLicense";

    public static final String EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_POST_INSTALL = "executionContextsForPostInstall";
    public static final String EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_START = "executionContextsForStart";
    public static final String EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_PRE_STOP = "executionContextsForPreStop";
    public static final String EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_PRE_REMOVE = "executionContextsForPreRemove";
    public static final String EDITABLE_FIELD_EXECUTION_CONTEXTS_SYSTEM = "executionContextsSystem";

    private Long id;
    private Long containerId;
    private Long parentId;
    private String name;
    private String ver;
    private OsType os;
    private ArchType arch;
    private String author;
    private String contacts;
    private String homePage;
    private String categories;
    private Date date;
    private Boolean threadSafe;
    private Boolean autoStartUp;
    private List<Long> description;
    private List<Long> copyrightAndLicense;
    private List<Long> executionContextsForPostInstall;
    private List<Long> executionContextsForStart;
    private List<Long> executionContextsForPreStop;
    private List<Long> executionContextsForPreRemove;
    private List<Long> executionContextsSystem;
    /**
     * The icon bytes are stored by reference in every constructor and setter, so a copy made by
     * getCopyForChange shares the same array with its source.
     */
    private byte[] icon;
    private Boolean enable;
    /**
     * version and created have getters but no setters in this class, so only a constructor sets
     * them. When null is passed, each defaults to the current time.
     */
    private Date version;
    private Date created;
    private Date remove;

    /**
     * This constructor normalizes every optional argument. A null ver becomes "1.0.0", a null os
     * or arch becomes ANY, and a null date, version or created becomes the current time. A null
     * threadSafe or autoStartUp becomes false and a null enable becomes true. id, containerId,
     * parentId, the text fields, icon and remove are kept as given, null included.
     */
    public ApplicationBean(
        Long id,
        Long containerId,
        Long parentId,
        String name,
        String ver,
        OsType os,
        ArchType arch,
        String author,
        String contacts,
        String homePage,
        String categories,
        Date date,
        Boolean threadSafe,
        Boolean autoStartUp,
        List<Long> description,
        List<Long> copyrightAndLicense,
        List<Long> executionContextsForPostInstall,
        List<Long> executionContextsForStart,
        List<Long> executionContextsForPreStop,
        List<Long> executionContextsForPreRemove,
        List<Long> executionContextsSystem,
        byte[] icon,
        Boolean enable,
        Date version,
        Date created,
        Date remove
    ) {
        this.id = id;
        this.containerId = containerId;
        this.parentId = parentId;
        this.name = name;
        this.ver = ver != null ? ver : "1.0.0";
        this.os = os != null ? os : OsType.ANY;
        this.arch = arch != null ? arch : ArchType.ANY;
        this.author = author;
        this.contacts = contacts;
        this.homePage = homePage;
        this.categories = categories;
        // date, version and created each get their own new Date() call, so when all three default,
        // their times can differ slightly.
        this.date = date != null ? date : new Date();
        this.threadSafe = threadSafe != null ? threadSafe : false;
        this.autoStartUp = autoStartUp != null ? autoStartUp : false;
        // Each id list is copied into a new ArrayList, or replaced by an empty one when null.
        // Later edits to the caller's list therefore do not reach this bean, and the list getters
        // never return null right after construction.
        this.description = description != null ? new ArrayList<>(description) : new ArrayList<>();
        this.copyrightAndLicense = copyrightAndLicense != null ? new ArrayList<>(copyrightAndLicense) : new ArrayList<>();
        this.executionContextsForPostInstall = executionContextsForPostInstall != null ? new ArrayList<>(executionContextsForPostInstall) : new ArrayList<>();
        this.executionContextsForStart = executionContextsForStart != null ? new ArrayList<>(executionContextsForStart) : new ArrayList<>();
        this.executionContextsForPreStop = executionContextsForPreStop != null ? new ArrayList<>(executionContextsForPreStop) : new ArrayList<>();
        this.executionContextsForPreRemove = executionContextsForPreRemove != null ? new ArrayList<>(executionContextsForPreRemove) : new ArrayList<>();
        this.executionContextsSystem = executionContextsSystem != null ? new ArrayList<>(executionContextsSystem) : new ArrayList<>();
        this.icon = icon;
        this.enable = enable != null ? enable : true;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    /**
     * The entity must have a container, because its id is read without a check; a missing parent
     * simply gives a null parentId. Message lists are mapped to ids unfiltered. The five
     * execution-context lists keep only contexts whose getRemove() is null, so contexts 5 (remove
     * null) and 6 (remove set) give the list [5].
     */
    public ApplicationBean(Application application) {
        this(
            application.getId(),
            application.getContainer().getId(),
            application.getParent() != null ? application.getParent().getId() : null,
            application.getName(),
            application.getVer(),
            application.getOs(),
            application.getArch(),
            application.getAuthor(),
            application.getContacts(),
            application.getHomePage(),
            application.getCategories(),
            application.getDate(),
            application.getThreadSafe(),
            application.getAutoStartUp(),
            application.getDescription().stream().map(Message::getId).collect(Collectors.toList()),
            application.getCopyrightAndLicense().stream().map(Message::getId).collect(Collectors.toList()),
            application.getExecutionContextsForPostInstall().stream().filter(ec -> ec.getRemove() == null).map(IIdGet::getId).collect(Collectors.toList()),
            application.getExecutionContextsForStart().stream().filter(ec -> ec.getRemove() == null).map(IIdGet::getId).collect(Collectors.toList()),
            application.getExecutionContextsForPreStop().stream().filter(ec -> ec.getRemove() == null).map(IIdGet::getId).collect(Collectors.toList()),
            application.getExecutionContextsForPreRemove().stream().filter(ec -> ec.getRemove() == null).map(IIdGet::getId).collect(Collectors.toList()),
            application.getExecutionContextsSystem().stream().filter(ec -> ec.getRemove() == null).map(IIdGet::getId).collect(Collectors.toList()),
            application.getIcon(),
            application.getEnable(),
            application.getVersion(),
            application.getCreated(),
            application.getRemove()
        );
    }

    /**
     * Feeds this bean's current values back through the main constructor, which copies the lists
     * again. Fields that were already defaulted pass through unchanged. A field a Direct setter
     * left null gets its default again, so setVerDirect(null) followed by a copy yields ver
     * "1.0.0", and a null list becomes an empty one.
     */
    public ApplicationBean(ApplicationBean application) {
        this(
            application.getId(),
            application.getContainerId(),
            application.getParentId(),
            application.getName(),
            application.getVer(),
            application.getOs(),
            application.getArch(),
            application.getAuthor(),
            application.getContacts(),
            application.getHomePage(),
            application.getCategories(),
            application.getDate(),
            application.getThreadSafe(),
            application.getAutoStartUp(),
            application.getDescription(),
            application.getCopyrightAndLicense(),
            application.getExecutionContextsForPostInstall(),
            application.getExecutionContextsForStart(),
            application.getExecutionContextsForPreStop(),
            application.getExecutionContextsForPreRemove(),
            application.getExecutionContextsSystem(),
            application.getIcon(),
            application.getEnable(),
            application.getVersion(),
            application.getCreated(),
            application.getRemove()
        );
    }

    /**
     * Returns the instance callers should edit: a full copy with allowChanges(true) applied, while
     * this bean stays as it was. The copy's lists are separate ArrayList objects, but the icon
     * array is shared.
     */
    @Override
    public ApplicationBean getCopyForChange() {
        ApplicationBean copy = new ApplicationBean(this);
        copy.allowChanges(true);
        return copy;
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
     * Calls changeProperty with the key "container", the new value first and the current value
     * second. The containerId field itself is not assigned in this method.
     */
    public void setContainerId(Long containerId) {
        changeProperty(EDITABLE_FIELD_CONTAINER, containerId, this.containerId);
    }

    /**
     * Writes the field immediately, with no changeProperty call. The name drops the "Id" suffix,
     * so setContainerDirect pairs with setContainerId, just as setParentDirect pairs with
     * setParentId.
     */
    public void setContainerDirect(Long containerId) {
        this.containerId = containerId;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        changeProperty(EDITABLE_FIELD_PARENT, parentId, this.parentId);
    }

    public void setParentDirect(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Scalar setters like this one pass a literal key equal to the field name. The container,
     * parent and list setters use the constant keys instead.
     */
    public void setName(String name) {
        changeProperty("name", name, this.name);
    }

    public void setNameDirect(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        changeProperty("author", author, this.author);
    }

    public void setAuthorDirect(String author) {
        this.author = author;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        changeProperty("contacts", contacts, this.contacts);
    }

    public void setContactsDirect(String contacts) {
        this.contacts = contacts;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        changeProperty("homePage", homePage, this.homePage);
    }

    public void setHomePageDirect(String homePage) {
        this.homePage = homePage;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        changeProperty("categories", categories, this.categories);
    }

    public void setCategoriesDirect(String categories) {
        this.categories = categories;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        changeProperty("date", date, this.date);
    }

    public void setDateDirect(Date date) {
        this.date = date;
    }

    public List<Long> getDescription() {
        return description;
    }

    /**
     * Hands the caller's list to changeProperty, with the current list as the old value; no copy
     * is made in this method.
     */
    public void setDescription(List<Long> description) {
        changeProperty(EDITABLE_FIELD_DESCRIPTION, description, this.description);
    }

    /**
     * Stores the given list without the copy the constructor makes, so later edits to the caller's
     * list show through this bean. A null list is accepted here, and a later copy turns it into an
     * empty list.
     */
    public void setDescriptionDirect(List<Long> description) {
        this.description = description;
    }

    public List<Long> getCopyrightAndLicense() {
        return copyrightAndLicense;
    }

    public void setCopyrightAndLicense(List<Long> copyrightAndLicense) {
        changeProperty(EDITABLE_FIELD_COPYRIGHT_AND_LICENSE, copyrightAndLicense, this.copyrightAndLicense);
    }

    public void setCopyrightAndLicenseDirect(List<Long> copyrightAndLicense) {
        this.copyrightAndLicense = copyrightAndLicense;
    }

    public List<Long> getExecutionContextsForPostInstall() {
        return executionContextsForPostInstall;
    }

    public void setExecutionContextsForPostInstall(List<Long> executionContextsForPostInstall) {
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_POST_INSTALL, executionContextsForPostInstall, this.executionContextsForPostInstall);
    }

    public void setExecutionContextsForPostInstallDirect(List<Long> executionContextsForPostInstall) {
        this.executionContextsForPostInstall = executionContextsForPostInstall;
    }

    public List<Long> getExecutionContextsForStart() {
        return executionContextsForStart;
    }

    public void setExecutionContextsForStart(List<Long> executionContextsForStart) {
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_START, executionContextsForStart, this.executionContextsForStart);
    }

    public void setExecutionContextsForStartDirect(List<Long> executionContextsForStart) {
        this.executionContextsForStart = executionContextsForStart;
    }

    public List<Long> getExecutionContextsForPreStop() {
        return executionContextsForPreStop;
    }

    public void setExecutionContextsForPreStop(List<Long> executionContextsForPreStop) {
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_PRE_STOP, executionContextsForPreStop, this.executionContextsForPreStop);
    }

    public void setExecutionContextsForPreStopDirect(List<Long> executionContextsForPreStop) {
        this.executionContextsForPreStop = executionContextsForPreStop;
    }

    public List<Long> getExecutionContextsForPreRemove() {
        return executionContextsForPreRemove;
    }

    public void setExecutionContextsForPreRemove(List<Long> executionContextsForPreRemove) {
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXTS_FOR_PRE_REMOVE, executionContextsForPreRemove, this.executionContextsForPreRemove);
    }

    public void setExecutionContextsForPreRemoveDirect(List<Long> executionContextsForPreRemove) {
        this.executionContextsForPreRemove = executionContextsForPreRemove;
    }

    public List<Long> getExecutionContextsSystem() {
        return executionContextsSystem;
    }

    public void setExecutionContextsSystem(List<Long> executionContextsSystem) {
        changeProperty(EDITABLE_FIELD_EXECUTION_CONTEXTS_SYSTEM, executionContextsSystem, this.executionContextsSystem);
    }

    public void setExecutionContextsSystemDirect(List<Long> executionContextsSystem) {
        this.executionContextsSystem = executionContextsSystem;
    }

    public Boolean getThreadSafe() {
        return threadSafe;
    }

    public void setThreadSafe(Boolean threadSafe) {
        changeProperty("threadSafe", threadSafe, this.threadSafe);
    }

    public void setThreadSafeDirect(Boolean threadSafe) {
        this.threadSafe = threadSafe;
    }

    public Boolean getAutoStartUp() {
        return autoStartUp;
    }

    public void setAutoStartUp(Boolean autoStartUp) {
        changeProperty("autoStartUp", autoStartUp, this.autoStartUp);
    }

    public void setAutoStartUpDirect(Boolean autoStartUp) {
        this.autoStartUp = autoStartUp;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        changeProperty("ver", ver, this.ver);
    }

    public void setVerDirect(String ver) {
        this.ver = ver;
    }

    public OsType getOs() {
        return os;
    }

    public void setOs(OsType os) {
        changeProperty("os", os, this.os);
    }

    public void setOsDirect(OsType os) {
        this.os = os;
    }

    public ArchType getArch() {
        return arch;
    }

    public void setArch(ArchType arch) {
        changeProperty("arch", arch, this.arch);
    }

    public void setArchDirect(ArchType arch) {
        this.arch = arch;
    }

    public byte[] getIcon() {
        return icon;
    }

    /**
     * Passes the array references, not their contents, to changeProperty.
     */
    public void setIcon(byte[] icon) {
        changeProperty("icon", icon, this.icon);
    }

    public void setIconDirect(byte[] icon) {
        this.icon = icon;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        changeProperty("enable", enable, this.enable);
    }

    public void setEnableDirect(Boolean enable) {
        this.enable = enable;
    }

    public Date getVersion() {
        return version;
    }

    public Date getCreated() {
        return created;
    }

    public Date getRemove() {
        return remove;
    }

    /**
     * remove starts as null unless the constructor receives a value, since nothing in this class
     * gives it a default.
     */
    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }

    /**
     * Compares by id alone and requires exactly the same class, so a subclass instance never
     * equals an ApplicationBean. Two beans whose ids are both null compare equal, because
     * Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationBean that = (ApplicationBean) o;
        return Objects.equals(getId(), that.getId());
    }

    /**
     * Hashes only the id, matching equals. The class has no id setter, so the hash cannot change
     * after construction.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
