/*
 * Describes a plug-in module with its provider, version strings, platform, authorship, type, count
 * limits, feature flags and icon, as a mutable Lombok bean. The full constructor sets all
 * twenty-six fields in declaration order, while the one-argument constructor sets only name. No
 * equals or hashCode is generated, so even though name is the identity, two definitions with the
 * same name are different objects to a collection and must be matched by comparing names.
 */
package ru.garmebex.remote.api.dto.module;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.enumeration.ProviderType;
import ru.garmebex.remote.api.enumeration.ModuleType;

/**
 * An installed plug-in module as its archive describes it. The name (the module's uuid) is its
 * identity. The min and max counts bound the sources, managed execution contexts and managed
 * configurations a configuration of the module may have.
 */
@Getter
@Setter
public class ModuleDefinitionDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private ProviderType provider;
    private String ver;
    private String apiVer;
    private OsType os;
    private ArchType arch;
    private String author;
    private String contacts;
    private String homePage;
    private String categories;
    private Date date;
    private ModuleType type;
    /**
     * All six limits are boxed and stored unchecked, so any may be null and a min may exceed its
     * max; a check such as count >= minCountSources must guard against null before unboxing.
     */
    private Integer minCountSources;
    private Integer maxCountSources;
    private Integer minManagedExecutionContexts;
    private Integer maxManagedExecutionContexts;
    private Integer minManagedConfigurations;
    private Integer maxManagedConfigurations;
    /**
     * Boxed flags; null is possible and distinct from false.
     */
    private Boolean useStorage;
    private Boolean threadSafe;
    private Boolean privateUsage;
    private Boolean useVariables;
    private Boolean useManagement;
    /**
     * The icon array is stored and returned by reference without a copy, so changes through either
     * side are shared.
     */
    private byte[] icon;
    private Date version;
    private Date created;

    public ModuleDefinitionDTO(String name, ProviderType provider, String ver, String apiVer, OsType os, ArchType arch,
                               String author, String contacts, String homePage, String categories, Date date,
                               ModuleType type, Integer minCountSources, Integer maxCountSources,
                               Integer minManagedExecutionContexts, Integer maxManagedExecutionContexts,
                               Integer minManagedConfigurations, Integer maxManagedConfigurations, Boolean useStorage,
                               Boolean threadSafe, Boolean privateUsage, Boolean useVariables, Boolean useManagement,
                               byte[] icon, Date version, Date created) {
        this.name = name;
        this.provider = provider;
        this.ver = ver;
        this.apiVer = apiVer;
        this.os = os;
        this.arch = arch;
        this.author = author;
        this.contacts = contacts;
        this.homePage = homePage;
        this.categories = categories;
        this.date = date;
        this.type = type;
        this.minCountSources = minCountSources;
        this.maxCountSources = maxCountSources;
        this.minManagedExecutionContexts = minManagedExecutionContexts;
        this.maxManagedExecutionContexts = maxManagedExecutionContexts;
        this.minManagedConfigurations = minManagedConfigurations;
        this.maxManagedConfigurations = maxManagedConfigurations;
        this.useStorage = useStorage;
        this.threadSafe = threadSafe;
        this.privateUsage = privateUsage;
        this.useVariables = useVariables;
        this.useManagement = useManagement;
        this.icon = icon;
        this.version = version;
        this.created = created;
    }

    /**
     * A reference to a definition by name, e.g. one that is not installed.
     */
    public ModuleDefinitionDTO(String name) {
        // Every other field, being a reference type, stays null, so readers of such a reference
        // must not unbox the Boolean flags or the count limits.
        this.name = name;
    }
}
