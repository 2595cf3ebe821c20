/*
 * Read view of an installed module's metadata: target platform, versions, authorship, bounds on
 * execution context lists, feature flags and required modules.
 */
package ru.garmebex.processor.dto.module;

import java.io.File;
import java.util.Date;
import java.util.List;

import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

/**
 * An installed module (a loaded .smcm package). Its name is the module's uuid. The min/max
 * counts bound the sources, managed execution contexts and managed configurations of an execution
 * context; -1 as a maximum means unbounded. Descriptions, licences and help are message ids.
 */
public interface IModuleDefinitionBean extends IModule {
    String getProvider();

    /**
     * ANY fits every system; any other value names one system, as OsType.getCurrent reports it.
     */
    OsType getOs();

    /**
     * ANY fits every architecture; any other value names one, as ArchType.getCurrent reports it.
     */
    ArchType getArch();

    String getVer();

    String getApiVer();

    String getAuthor();

    String getContacts();

    String getHomePage();

    String getCategories();

    List<Long> getCopyrightAndLicense();

    Date getDate();

    /**
     * Paired with the maximum: for example, min 1 and max -1 means at least one source and no
     * upper bound.
     */
    Integer getMinCountSources();

    Integer getMaxCountSources();

    Integer getMinManagedExecutionContexts();

    Integer getMaxManagedExecutionContexts();

    Integer getMinManagedConfigurations();

    Integer getMaxManagedConfigurations();

    Boolean getUseStorage();

    Boolean getThreadSafe();

    Boolean getPrivateUsage();

    Boolean getUseVariables();

    Boolean getUseManagement();

    List<String> getRequiredModules();

    List<Long> getDescription();

    List<Long> getHelp();

    byte[] getIcon();

    Date getVersion();

    Date getCreated();

    /**
     * The folder the module is unpacked in; null while a lazily loaded module is not unpacked yet.
     */
    File getHomeDirectory();

    /**
     * Whether a new version of the module is being loaded; set on a ModuleDefinitionChangeStartEvent.
     */
    boolean isInUpdatePhase();
}
