/*
 * Holds a module's metadata and binds it to a "properties" XML document through JAXB. It covers
 * identity and platform, versions, authorship, accepted and produced value types, limits on
 * sources and managed contexts and configurations, behaviour flags, required modules, texts,
 * examples, types and an icon. JAXB builds instances with the no-arg constructor and then sets
 * only the elements present, so the constructor's values act as defaults for anything the XML
 * omits. The content field is excluded from XML and is reachable only through its accessors.
 */
package ru.garmebex.core.dto.xml.module;

import java.io.Serializable;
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

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.xml.module.example.LicenseModuleExample;
import ru.garmebex.core.dto.xml.module.type.LicenseModuleType;
import ru.garmebex.core.other.utils.xmladapter.MyMapAdapter;
import ru.garmebex.core.other.xml.DateAdapter;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

/**
 * Field access binds each non-static, non-transient field under its own name unless annotated, so
 * the lombok accessors and getProviderAsType add no XML elements.
 */
@XmlRootElement(name = "properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseModule implements Serializable {
    //xml значения

    @Getter
    @Setter
    private String uuid;

    @Setter
    @Getter
    private String provider;

    /**
     * Returns provider trimmed and upper-cased, so " local " becomes "LOCAL". Provider has no
     * default, so calling this before it is set or unmarshalled throws NullPointerException.
     */
    public String getProviderAsType(){
        return this.provider.trim().toUpperCase();
    }

    @Getter
    @Setter
    private OsType os;

    @Getter
    @Setter
    private ArchType arch;

    //версия модуля
    @Getter
    @Setter
    private String ver;

    //версия интерфейса
    @Getter
    @Setter
    private String apiVer;

    @Getter
    @Setter
    private String author;

    @Getter
    @Setter
    private String contacts;

    @Getter
    @Setter
    private String homePage;

    @Getter
    @Setter
    private String categories;

    @Getter
    @Setter
    private Map<String, String> copyrightAndLicense;

    /**
     * Optional element converted by DateAdapter. The constructor sets it to the construction time,
     * so a document without a date yields that time.
     */
    @Getter
    @Setter
    @XmlElement(name = "date", required = false)
    @XmlJavaTypeAdapter(value = DateAdapter.class)
    private Date date;

    @Getter
    @Setter
    private String className;

    /**
     * Written as a defaultSettings wrapper with one value element per entry. It starts empty
     * rather than null.
     */
    @XmlElementWrapper(name = "defaultSettings")
    @XmlElement(name = "value")
    @Getter
    @Setter
    private List<LicenseModuleValue> defaultSettings = new ArrayList<>();

    //минимальное количество источников
    @Getter
    @Setter
    private int minCountSources;

    //максимальное количество источников
    @Getter
    @Setter
    private int maxCountSources;

    //типы данных которые может принимать обрабатывающий модуль от источников или получатель
    @XmlElementWrapper(name = "typeSource")
    @XmlElement(name = "ValueType")
    @Getter
    @Setter
    private List<ValueType> typeSource = new ArrayList<>();

    //типы данных которые может отдавать обрабатывающий модуль получателю или источник
    @XmlElementWrapper(name = "typeResult")
    @XmlElement(name = "ValueType")
    @Getter
    @Setter
    private List<ValueType> typeResult = new ArrayList<>();

    //минимальное количество управляемых контекстов выполнения
    @Getter
    @Setter
    private int minManagedExecutionContexts;

    //максимальное количество управляемых контекстов выполнения
    @Getter
    @Setter
    private int maxManagedExecutionContexts;

    //минимальное количество управляемых конфигураций
    @Getter
    @Setter
    private int minManagedConfigurations;

    //максимальное количество управляемых конфигураций
    @Getter
    @Setter
    private int maxManagedConfigurations;

    /**
     * Boxed flags. The constructor sets threadSafe to true and the other four to false, so after
     * construction they are non-null until set otherwise.
     */
    @Getter
    @Setter
    private Boolean useStorage;

    @Getter
    @Setter
    private Boolean threadSafe;

    @Getter
    @Setter
    private Boolean privateUsage;

    @Getter
    @Setter
    private Boolean useVariables;

    @Getter
    @Setter
    private Boolean useManagement;

    /**
     * Each name is a module element inside a requiredModules wrapper.
     */
    @Getter
    @Setter
    @XmlElementWrapper(name = "requiredModules")
    @XmlElement(name = "module")
    private List<String> requiredModules = new ArrayList<>();

    @XmlElementWrapper(name = "defaultExecutionContext")
    @XmlElement(name = "source")
    @Getter
    @Setter
    private List<String> defaultExecutionContext = new ArrayList<>();

    //описание
    @Getter
    @Setter
    @XmlJavaTypeAdapter(value = MyMapAdapter.class)
    private Map<String, String> description = new HashMap<>();

    /**
     * Keyed strings converted through MyMapAdapter, in the same way as description.
     */
    @Getter
    @Setter
    @XmlJavaTypeAdapter(value = MyMapAdapter.class)
    private Map<String, String> help = new HashMap<>();

    //примеры
    @XmlElementWrapper(name = "examples")
    @XmlElement(name = "example")
    @Getter
    @Setter
    private List<LicenseModuleExample> examples;

    //типы модулей
    @XmlElementWrapper(name = "types")
    @XmlElement(name = "type")
    @Getter
    @Setter
    private List<LicenseModuleType> types;

    //иконка
    @Getter
    @Setter
    private byte[] icon;

    //контент
    @XmlTransient
    @Getter
    @Setter
    private String content;

    /**
     * Sets the defaults kept for absent elements. Each minimum count is 0 and each maximum is -1,
     * so every range starts as 0 to unbounded.
     */
    public LicenseModule() {
        useStorage = false;
        threadSafe = true;
        privateUsage = false;
        useVariables = false;
        useManagement = false;
        // The examples and types fields have no initializer, so these assignments are what keep
        // them non-null.
        examples = new ArrayList<>();
        copyrightAndLicense = new HashMap<>();
        minCountSources = 0;
        maxCountSources = -1;//unlimited
        minManagedExecutionContexts = 0;
        maxManagedExecutionContexts = -1;//unlimited
        minManagedConfigurations = 0;
        maxManagedConfigurations = -1;//unlimited
        date = new Date();
        types = new ArrayList<>();
        // While icon is null JAXB writes no icon element; once set, the bytes travel as base64
        // text.
        icon = null;
    }
}
