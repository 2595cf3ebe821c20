/*
 * Holds a whole application configuration as written to and read from its XML file, mapped by
 * field access to an application element. Scalar fields give identity, version and platform, and
 * the lists name execution contexts for each lifecycle phase, settings, change elements, required
 * applications and modules, while a ContainerXml tree and shapes carry the layout. The full
 * constructor copies every incoming list and map into a new collection and fills defaults for
 * missing values, and the no-argument constructor routes through it with all nulls, so JAXB keeps
 * those defaults for elements a file lacks. Getters return the stored collections themselves, and
 * setters store the given reference unchanged.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.garmebex.core.dto.xml.graphics.ShapeXml;
import ru.garmebex.core.other.xml.DateAdapter;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

/**
 * Описание конфигурации приложения, целиком для записи в xml файл этой
 * конфигурации
 */
@XmlRootElement(name = "application")
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationXml {

    private String name;
    private String ver;
    /**
     * Target operating system, with the architecture in the next field; both fall back to ANY in
     * the constructor, so they hold null only after a setter is given null.
     */
    private OsType os;
    private ArchType arch;
    private String author;//для разработчика
    private String contacts;//для разработчика
    private String homePage;//для разработчика
    private String categories;
    private Map<String, String> description;//описание конфигурации, словарь описание: код языка
    private Map<String, String> copyrightAndLicense;//авторские права и лицензия соглашение
    /**
     * Written as an optional date element through DateAdapter, which converts between Date and its
     * text form; the constructor fills in the current time when none is given, so an unmarshalled
     * file without a date carries the moment it was read.
     */
    @XmlElement(name = "date", required = false)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date date; //Последняя дата изменения
    /**
     * Root of the container tree that holds module configurations and shapes; the constructor
     * keeps the given reference and leaves null as null.
     */
    private ContainerXml container;
    /**
     * Parent name and, in parentVer, parent version; both stay null when not given, so code
     * reading them has to handle a configuration without a parent.
     */
    private String parent;//родитель
    private String parentVer;//версия родителя
    private String path;//путь к расположению файла конфигурации в репозитории, включая файл конфигурации
    /**
     * Each of the five executionContexts lists is wrapped: its names appear as repeated
     * executionContext elements inside a wrapper element named after the field, and the
     * constructor always installs a list, empty when none is passed.
     */
    @XmlElementWrapper(name = "executionContextsForPostInstall")
    @XmlElement(name = "executionContext")
    //список имен executionContext для обработки после установки конфигурации
    private List<String> executionContextsForPostInstall;
    @XmlElementWrapper(name = "executionContextsForStart")
    @XmlElement(name = "executionContext")
    //список имен executionContext для обработки до запуска контейнеров
    private List<String> executionContextsForStart;
    @XmlElementWrapper(name = "executionContextsForPreStop")
    @XmlElement(name = "executionContext")
    //список имен executionContext для обработки в фазе «PreStop», когда контейнеры приложения еще активны, но уже не могут быть запущенными.
    private List<String> executionContextsForPreStop;
    @XmlElementWrapper(name = "executionContextsForPreRemove")
    @XmlElement(name = "executionContext")
    //список имен executionContext для обработки в фазе «PreRemove», когда контейнеры приложения уже остановлены.
    private List<String> executionContextsForPreRemove;
    @XmlElementWrapper(name = "executionContextsSystem")
    @XmlElement(name = "executionContext")
    //список имен executionContext для обработки во всех фазах для системной обработки
    private List<String> executionContextsSystem;
    /**
     * settings, transientSettings and settingsFull all use setting as their item element name, so
     * only the wrapper element tells them apart, and renaming a wrapper changes which list a
     * file's entries land in.
     */
    @XmlElementWrapper(name = "settings")
    @XmlElement(name = "setting")
    private List<String> settings;//список настроек конфигурации (не обязаны совпадать с settingFull)
    /**
     * Items are full ApplicationChangeElementXml objects, so each entry carries its own type,
     * action, target path, position and value.
     */
    @XmlElementWrapper(name = "changeElements")
    @XmlElement(name = "changeElement")
    private List<ApplicationChangeElementXml> changeElements;//список элементов, отвечающий изменение поведения системы по изменению для указанного модуля
    @XmlElementWrapper(name = "transientSettings")
    @XmlElement(name = "setting")
    private List<String> transientSettings;//список временных настроек
    /**
     * Full descriptions as ApplicationSettingXml objects, whereas settings and transientSettings
     * hold only strings.
     */
    @XmlElementWrapper(name = "settingsFull")
    @XmlElement(name = "setting")
    private List<ApplicationSettingXml> settingsFull;//Список полных описаний настроек
    @XmlElementWrapper(name = "requiredApps")
    @XmlElement(name = "app")
    private List<String> requiredApps;//список требуемых зависимостей
    /**
     * Excluded from XML by XmlTransient, so it is lost on a write and read round trip and is empty
     * after unmarshalling; only the constructor or the setter fills it.
     */
    @XmlTransient
    private List<String> externalConfigurationInstallFiles;//список файлов для установки, не требуют указание в requiredApps
    private ShapeXml shape;//Основная шейп конфигурации
    /**
     * threadSafe and autoStartUp default to false and enable to true when the constructor gets
     * null, so a file that omits these elements yields false, false and true.
     */
    private Boolean threadSafe; //признак что может работать в многопоточном режиме
    private Boolean autoStartUp;//признак что процесс должен запускаться сразу после менеджера
    /**
     * Raw bytes, mapped by JAXB's standard byte-array handling as base64 text; the array is stored
     * without copying, so writes into it after construction show through.
     */
    private byte[] icon;//Иконка конфигурации
    private Boolean enable;//признак активности
    @XmlElementWrapper(name = "requiredModules")
    @XmlElement(name = "module")
    private List<String> requiredModules;//список требуемых модулей

    /**
     * Builds a configuration from all its parts and replaces each null with a default: version,
     * platform, date and flags get fixed values, and every list or map is copied into a fresh
     * ArrayList or HashMap, so at construction no collection is shared with the caller. Container,
     * shape and icon are kept by reference. Arguments must follow this parameter order exactly,
     * since many neighbouring parameters share a type and a swap still compiles.
     */
    public ApplicationXml(String name, String ver, OsType os, ArchType arch, String author, String contacts, String homePage,
            String categories, Map<String, String> description, Map<String, String> copyrightAndLicense, Date date, ContainerXml container,
            String parent, String parentVer, String path, List<String> executionContextsForPostInstall, List<String> executionContextsForStart,
            List<String> executionContextsForPreStop, List<String> executionContextsForPreRemove, List<String> executionContextsSystem,
            List<String> settings, List<String> transientSettings, List<ApplicationSettingXml> settingsFull, List<String> requiredApps,
            List<ApplicationChangeElementXml> changeElements, List<String> externalConfigurationInstallFiles, ShapeXml shape,
            Boolean threadSafe, Boolean autoStartUp, byte[] icon, Boolean enable, List<String> requiredModules) {
        this.name = name;
        // A missing version becomes 1.0.0, so ver is null only if setVer(null) is called later.
        this.ver = ver != null ? ver : "1.0.0";
        this.os = os != null ? os : OsType.ANY;
        this.arch = arch != null ? arch : ArchType.ANY;
        this.author = author;
        this.contacts = contacts;
        this.homePage = homePage;
        this.categories = categories;
        // Copying means that if a caller passes a map with one en entry and then clears it, that
        // entry still remains here.
        this.copyrightAndLicense = copyrightAndLicense != null ? new HashMap<>(copyrightAndLicense) : new HashMap<>();
        // Defaults to the time of construction, not of the last edit, so recording a change needs
        // an explicit setDate.
        this.date = date != null ? date : new Date();
        this.container = container;
        this.parent = parent;
        this.parentVer = parentVer;
        this.path = path;
        this.executionContextsForPostInstall = executionContextsForPostInstall != null ? new ArrayList<>(executionContextsForPostInstall) : new ArrayList<>();
        this.executionContextsForStart = executionContextsForStart != null ? new ArrayList<>(executionContextsForStart) : new ArrayList<>();
        this.executionContextsForPreStop = executionContextsForPreStop != null ? new ArrayList<>(executionContextsForPreStop) : new ArrayList<>();
        this.executionContextsForPreRemove = executionContextsForPreRemove != null ? new ArrayList<>(executionContextsForPreRemove) : new ArrayList<>();
        this.executionContextsSystem = executionContextsSystem != null ? new ArrayList<>(executionContextsSystem) : new ArrayList<>();
        this.settings = settings != null ? new ArrayList<>(settings) : new ArrayList<>();
        this.description = description != null ? new HashMap<>(description) : new HashMap<>();
        this.changeElements = changeElements != null ? new ArrayList<>(changeElements) : new ArrayList<>();
        this.transientSettings = transientSettings != null ? new ArrayList<>(transientSettings) : new ArrayList<>();
        this.settingsFull = settingsFull != null ? new ArrayList<>(settingsFull) : new ArrayList<>();
        this.requiredApps = requiredApps != null ? new ArrayList<>(requiredApps) : new ArrayList<>();
        this.externalConfigurationInstallFiles = externalConfigurationInstallFiles != null
                ? new ArrayList<>(externalConfigurationInstallFiles) : new ArrayList<>();
        this.shape = shape;
        this.threadSafe = threadSafe != null ? threadSafe : false;
        this.autoStartUp = autoStartUp != null ? autoStartUp : false;
        this.icon = icon;
        this.enable = enable != null ? enable : true;
        this.requiredModules = requiredModules != null ? new ArrayList<>(requiredModules) : new ArrayList<>();
    }

    /**
     * Creates the default configuration: version 1.0.0, ANY platform, current date, empty lists
     * and maps, threadSafe and autoStartUp false, enable true, and every other field null. JAXB
     * calls this before filling fields from XML, so elements missing from a file keep these
     * values.
     */
    public ApplicationXml() {
        this(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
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

    /**
     * @return Map key код языка, value значение
     */
    public Map<String, String> getCopyrightAndLicense() {
        return copyrightAndLicense;
    }

    public void setCopyrightAndLicense(Map<String, String> copyrightAndLicense) {
        this.copyrightAndLicense = copyrightAndLicense;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ContainerXml getContainer() {
        return container;
    }

    public void setContainer(ContainerXml container) {
        this.container = container;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getParentVer() {
        return parentVer;
    }

    public void setParentVer(String parentVer) {
        this.parentVer = parentVer;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the stored list itself, so adding to it changes this configuration directly; the
     * same holds for every collection getter below.
     */
    public List<String> getExecutionContextsForPostInstall() {
        return executionContextsForPostInstall;
    }

    /**
     * Stores the given list without copying and accepts null, unlike the constructor, which always
     * installs a list.
     */
    public void setExecutionContextsForPostInstall(List<String> executionContextsForPostInstall) {
        this.executionContextsForPostInstall = executionContextsForPostInstall;
    }

    public List<String> getExecutionContextsForStart() {
        return executionContextsForStart;
    }

    public void setExecutionContextsForStart(List<String> executionContextsForStart) {
        this.executionContextsForStart = executionContextsForStart;
    }

    public List<String> getExecutionContextsForPreStop() {
        return executionContextsForPreStop;
    }

    public void setExecutionContextsForPreStop(List<String> executionContextsForPreStop) {
        this.executionContextsForPreStop = executionContextsForPreStop;
    }

    public List<String> getExecutionContextsForPreRemove() {
        return executionContextsForPreRemove;
    }

    public void setExecutionContextsForPreRemove(List<String> executionContextsForPreRemove) {
        this.executionContextsForPreRemove = executionContextsForPreRemove;
    }

    public List<String> getExecutionContextsSystem() {
        return executionContextsSystem;
    }

    public void setExecutionContextsSystem(List<String> executionContextsSystem) {
        this.executionContextsSystem = executionContextsSystem;
    }

    public List<String> getSettings() {
        return settings;
    }

    public void setSettings(List<String> settings) {
        this.settings = settings;
    }

    /**
     * @return Map key код языка, value значение
     */
    public Map<String, String> getDescription() {
        return description;
    }

    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    public List<ApplicationChangeElementXml> getChangeElements() {
        return changeElements;
    }

    public void setChangeElements(List<ApplicationChangeElementXml> changeElements) {
        this.changeElements = changeElements;
    }

    public List<String> getTransientSettings() {
        return transientSettings;
    }

    public void setTransientSettings(List<String> transientSettings) {
        this.transientSettings = transientSettings;
    }

    public List<ApplicationSettingXml> getSettingsFull() {
        return settingsFull;
    }

    public void setSettingsFull(List<ApplicationSettingXml> settingsFull) {
        this.settingsFull = settingsFull;
    }

    public List<String> getRequiredApps() {
        return requiredApps;
    }

    public void setRequiredApps(List<String> requiredApps) {
        this.requiredApps = requiredApps;
    }

    public List<String> getExternalConfigurationInstallFiles() {
        return externalConfigurationInstallFiles;
    }

    public void setExternalConfigurationInstallFiles(List<String> externalConfigurationInstallFiles) {
        this.externalConfigurationInstallFiles = externalConfigurationInstallFiles;
    }

    public ShapeXml getShape() {
        return shape;
    }

    public void setShape(ShapeXml shape) {
        this.shape = shape;
    }

    public Boolean getThreadSafe() {
        return threadSafe;
    }

    public void setThreadSafe(Boolean threadSafe) {
        this.threadSafe = threadSafe;
    }

    public Boolean getAutoStartUp() {
        return autoStartUp;
    }

    public void setAutoStartUp(Boolean autoStartUp) {
        this.autoStartUp = autoStartUp;
    }

    /**
     * Returns the stored array itself, so writes into it change the icon held here.
     */
    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<String> getRequiredModules() {
        return requiredModules;
    }

    public void setRequiredModules(List<String> requiredModules) {
        this.requiredModules = requiredModules;
    }
}
