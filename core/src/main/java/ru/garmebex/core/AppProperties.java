/*
 * Reads the application's settings once, in the constructor, and serves them through getters.
 * General settings come from app.properties in the working directory, or from the classpath
 * resource of that name when the file cannot be read; the two version strings come from the
 * classpath resource internal.properties. Every absent key falls back to a built-in default.
 * Directory settings become absolute paths that are created on disk, except the updates directory.
 * Only the database load and save flags and the lazy module flag can change afterwards, and the
 * default icon is read from the classpath on first request.
 */
package ru.garmebex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class AppProperties {

    private static final String strPropertyOsArch = "os.arch";

    private static final String strARCH_X86_32 = "x86_32";
    private static final String strARCH_X86_64 = "x86_64";
    private static final String strARCH_AMD_64 = "amd64";

    /**
     * Keys looked up in the properties read from app.properties; the two version keys below are
     * looked up in internal.properties instead.
     */
    private static final String THREAD_PERIOD = "thread.period";
    private static final String THREAD_MAX_WORK_MODULE_PERIODS_DEFAULT = "thread.max.work.module.periods.default";
    private static final String CLEAN_PERIOD = "clean.period";
    private static final String SYNC_PERIOD = "sync.period";
    private static final String CACHE_SIZE_COMMAND = "cache.size.command";
    private static final String DIRECTORY_WORK_PROCESSES = "directory.work.processes";
    private static final String DIRECTORY_MODULES = "directory.modules";
    private static final String DIRECTORY_UNPACKED_MODULES = "directory.unpacked.modules";
    private static final String DIRECTORY_DATA_CONTAINER = "directory.data.container";
    private static final String DIRECTORY_DATA_APPLICATION = "directory.data.application";
    private static final String DIRECTORY_DATA_CONFIGURATION = "directory.data.configuration";
    private static final String DIRECTORY_DATA_EXECUTION_CONTEXT = "directory.data.execution.context";
    private static final String DIRECTORY_DATA_CONTEXT_SOURCE = "directory.data.context.source";
    private static final String DIRECTORY_DATA_SHAPE = "directory.data.shape";
    private static final String DIRECTORY_DATA_COMMAND = "directory.data.command";
    private static final String DIRECTORY_DATA_MODULE = "directory.data.module";
    private static final String DIRECTORY_DATA_SOURCE_FILTER = "directory.data.source.filter";
    private static final String DIRECTORY_DATA_LANGUAGE = "directory.data.language";
    private static final String DIRECTORY_UPDATES = "directory.updates";
    private static final String DB_SAVE_DATA = "db.save.data";
    private static final String DB_LOAD_DATA = "db.load.data";
    private static final String PROVIDER_LOAD_LAZY = "provider.load.lazy";
    private static final String MODULE_LOAD_LAZY = "module.load.lazy";
    private static final String SYSTEM_VERSION = "smc.system.ver";
    private static final String API_VERSION = "smc.api.ver";
    private static final String MEM_USAGE_CHECK_PERIOD = "mem.usage.check.period";
    private static final String MEM_USAGE_GROW_MAX_TRIGGER_GC = "mem.usage.grow.max.trigger.gc";
    private static final String THREAD_UPDATE_PERIOD = "thread.update.period";
    private static final String APP_UPDATE_PERIOD = "app.update.period";

    private static final String LOG_ERROR_PRINT = "log.error.print";

    private static final String RMI_PORT_SERVICE = "rmi.port.service";
    private static final String RMI_SEC_LOGIN = "rmi.sec.login";
    private static final String RMI_SEC_PASSWORD = "rmi.sec.password";

    /**
     * Fallbacks used when the matching rmi keys are absent from app.properties.
     */
    private static final Integer DEFAULT_VALUE_RMI_PORT = 40002;
    private static final String DEFAULT_VALUE_RMI_LOGIN = "user";
    private static final String DEFAULT_VALUE_RMI_PASSWORD = "pass";

    /**
     * Empty when the key is missing from internal.properties.
     */
    private final String versionSystem;
    private final String versionApi;
    private final Integer rmiPort;
    private final String rmiLogin;
    private final String rmiPass;
    private final Integer threadPeriod;
    private final Integer threadMaxWorkModulePeriodsDefault;
    private final Integer cleanPeriod;
    private final Integer syncPeriod;
    private final Integer cacheSizeCommand;
    /**
     * The absolute, normalized working directory; every default data folder sits beneath it.
     */
    private final File workDirectory;
    private final String workDirectoryProcesses;
    private final String directoryModules;
    private final String directoryUnpackedModules;
    private final String directoryDataContainer;
    private final String directoryDataApplication;
    private final String directoryDataConfiguration;
    private final String directoryDataExecutionContext;
    private final String directoryDataContextSource;
    private final String directoryDataShape;
    private final String directoryDataCommand;
    private final String directoryDataModule;
    private final String directoryDataSourceFilter;
    private final String directoryDataLanguage;
    private final String directoryUpdates;
    private final Boolean providersLoadLazy;
    private final Integer memUsageCheckPeriod;
    private final Integer memUsageGrowMaxTriggerGc;
    private final Integer threadUpdatePeriod;
    private final Integer appUpdatePeriod;
    private final Boolean logErrorPrint;
    /**
     * Not final, unlike the fields above, because setters let other code change them after
     * construction.
     */
    private Boolean dbLoadData;
    private Boolean dbSaveData;
    private Boolean modulesLoadLazy;
    /**
     * Cached icon bytes; null until getApplicationIconDefault first reads the resource.
     */
    private byte[] applicationIconDefault;

    /**
     * IOException and unchecked parse errors from the helpers both propagate, so any unreadable
     * source or bad value aborts construction. If app.properties cannot be read from the working
     * directory and the classpath has no /app.properties, getResourceAsStream returns null and the
     * InputStreamReader constructor throws NullPointerException. The same applies to
     * /internal.properties, which is read unconditionally.
     */
    public AppProperties() throws IOException {
        Properties properties = new Properties();

        // The reader is built without a charset, so the file is decoded with the platform default
        // charset rather than the ISO-8859-1 that Properties uses for byte streams.
        try (
                FileInputStream fis = new FileInputStream("app.properties");
                Reader reader = new InputStreamReader(fis)
        ) {
            properties.load(reader);
        } catch (IOException e) {
            try (
                    InputStream is = getClass().getResourceAsStream("/app.properties");
                    Reader reader = new InputStreamReader(is);
                    ) {
                properties.load(reader);
            }
        }

        // Loaded separately from app.properties, so the version strings come only from the bundled
        // resource, never from a file in the working directory.
        Properties internalProperties = new Properties();
        try (InputStream is = getClass().getResourceAsStream("/internal.properties");
             Reader reader = new InputStreamReader(is);
        ) {
            internalProperties.load(reader);
            versionSystem = internalProperties.getProperty(SYSTEM_VERSION, "");
            versionApi = internalProperties.getProperty(API_VERSION, "");
        }

        // Each numeric setting goes through getPropertyInt, so a present but non-numeric value
        // throws NumberFormatException out of the constructor instead of using the default.
        rmiPort = getPropertyInt(properties, RMI_PORT_SERVICE, DEFAULT_VALUE_RMI_PORT);
        rmiLogin = properties.getProperty(RMI_SEC_LOGIN, DEFAULT_VALUE_RMI_LOGIN);
        rmiPass = properties.getProperty(RMI_SEC_PASSWORD, DEFAULT_VALUE_RMI_PASSWORD);
        threadPeriod = getPropertyInt(properties, THREAD_PERIOD, 1000);
        threadMaxWorkModulePeriodsDefault = getPropertyInt(properties, THREAD_MAX_WORK_MODULE_PERIODS_DEFAULT, 60);
        cleanPeriod = getPropertyInt(properties, CLEAN_PERIOD, 60000);
        syncPeriod = getPropertyInt(properties, SYNC_PERIOD, 300000);
        cacheSizeCommand = getPropertyInt(properties, CACHE_SIZE_COMMAND, 10);

        // Paths.get("") resolves to the process working directory; relative defaults below are
        // placed under it.
        Path path = Paths.get("").toAbsolutePath().normalize(); // current directory
        workDirectory = path.toFile();
        // Must be assigned before the getDirectoryPath calls, which resolve their default folder
        // names against workDirectory. mkdirs is a no-op when the directory already exists.
        workDirectory.mkdirs();

        workDirectoryProcesses = getDirectoryPath(properties, DIRECTORY_WORK_PROCESSES, "processes");
        directoryModules = getDirectoryPath(properties, DIRECTORY_MODULES, "smcm");
        directoryUnpackedModules = getDirectoryPath(properties, DIRECTORY_UNPACKED_MODULES, "smcm_unpack");
        // File.separator nests the default, so with no key set the container directory becomes
        // <working dir>/Data/Container on Unix, and mkdirs creates both levels.
        directoryDataContainer = getDirectoryPath(properties, DIRECTORY_DATA_CONTAINER, "Data" + File.separator + "Container");
        directoryDataApplication = getDirectoryPath(properties, DIRECTORY_DATA_APPLICATION, "Data" + File.separator + "Application");
        directoryDataConfiguration = getDirectoryPath(properties, DIRECTORY_DATA_CONFIGURATION, "Data" + File.separator + "Configuration");
        directoryDataExecutionContext = getDirectoryPath(properties, DIRECTORY_DATA_EXECUTION_CONTEXT, "Data" + File.separator + "ExecutionContext");
        directoryDataContextSource = getDirectoryPath(properties, DIRECTORY_DATA_CONTEXT_SOURCE, "Data" + File.separator + "ContextSource");
        directoryDataShape = getDirectoryPath(properties, DIRECTORY_DATA_SHAPE, "Data" + File.separator + "Shape");
        directoryDataCommand = getDirectoryPath(properties, DIRECTORY_DATA_COMMAND, "Data" + File.separator + "Command");
        directoryDataModule = getDirectoryPath(properties, DIRECTORY_DATA_MODULE, "Data" + File.separator + "Module");
        directoryDataSourceFilter = getDirectoryPath(properties, DIRECTORY_DATA_SOURCE_FILTER, "Data" + File.separator + "SourceFilter");
        directoryDataLanguage = getDirectoryPath(properties, DIRECTORY_DATA_LANGUAGE, "Data" + File.separator + "Language");
        // Passing false only resolves the path: the updates directory is not created here.
        directoryUpdates = getDirectoryPath(properties, DIRECTORY_UPDATES, "Updates", false);
        // Each boolean flag defaults to true when its key is absent, except log.error.print below,
        // which defaults to false.
        dbLoadData = getPropertyBool(properties, DB_LOAD_DATA, true);
        dbSaveData = getPropertyBool(properties, DB_SAVE_DATA, true);
        providersLoadLazy = getPropertyBool(properties, PROVIDER_LOAD_LAZY, true);
        modulesLoadLazy = getPropertyBool(properties, MODULE_LOAD_LAZY, true);
        memUsageCheckPeriod = getPropertyInt(properties, MEM_USAGE_CHECK_PERIOD, 60000);
        // Default is 200 * 1024 * 1024 = 209715200, which fits in an Integer.
        memUsageGrowMaxTriggerGc = getPropertyInt(properties, MEM_USAGE_GROW_MAX_TRIGGER_GC, 200 * 1024 * 1024);
        threadUpdatePeriod = getPropertyInt(properties, THREAD_UPDATE_PERIOD, 50);
        appUpdatePeriod = getPropertyInt(properties, APP_UPDATE_PERIOD, 1000);

        logErrorPrint = getPropertyBool(properties, LOG_ERROR_PRINT, false);

        // Null marks the icon as not yet loaded for getApplicationIconDefault.
        applicationIconDefault = null;
    }

    /**
     * Properties.load keeps trailing spaces in values, so a value such as "1000 " fails
     * Integer.parseInt; a missing key yields defaultValue unchanged.
     */
    private Integer getPropertyInt(Properties properties, String key, Integer defaultValue) {
        String value = properties.getProperty(key);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    private Long getPropertyLong(Properties properties, String key, Long defaultValue) {
        String value = properties.getProperty(key);
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; any other present value,
     * such as "yes" or "1", gives false rather than defaultValue.
     */
    private Boolean getPropertyBool(Properties properties, String key, Boolean defaultValue) {
        String value = properties.getProperty(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public String getVersionSystem() {
        return versionSystem;
    }

    public String getVersionApi() {
        return versionApi;
    }

    public Integer getRmiPort() {
        return rmiPort;
    }

    public String getRmiLogin() {
        return rmiLogin;
    }

    public String getRmiPass() {
        return rmiPass;
    }

    /**
     * Shorthand that always creates the directory.
     */
    private String getDirectoryPath(Properties properties, String propertyName, String defaultFolderName) {
        return getDirectoryPath(properties, propertyName, defaultFolderName, true);
    }

    /**
     * A missing or blank value selects defaultFolderName under workDirectory; otherwise the
     * configured value is used. A relative value such as "mods" resolves against the working
     * directory, giving <working dir>/mods. The result of mkdirs is not checked, so the path is
     * returned whether or not the directories exist afterwards.
     */
    private String getDirectoryPath(Properties properties, String propertyName, String defaultFolderName, boolean mkdirs) {
        String directoryName = properties.getProperty(propertyName, "");
        File file = directoryName.isBlank() ? new File(workDirectory, defaultFolderName) : new File(directoryName);
        if (mkdirs) file.mkdirs();
        return file.getAbsolutePath();
    }

    public Integer getThreadPeriod() {
        return threadPeriod;
    }

    public Integer getThreadMaxWorkModulePeriodsDefault() {
        return threadMaxWorkModulePeriodsDefault;
    }

    public Integer getCleanPeriod() {
        return cleanPeriod;
    }

    public Integer getSyncPeriod() {
        return syncPeriod;
    }

    public Integer getCacheSizeCommand() {
        return cacheSizeCommand;
    }

    public File getWorkDirectory() {
        return workDirectory;
    }

    public String getWorkDirectoryProcesses() {
        return workDirectoryProcesses;
    }

    public String getDirectoryModules() {
        return directoryModules;
    }

    public String getDirectoryUnpackedModules() {
        return directoryUnpackedModules;
    }

    public String getDirectoryDataContainer() {
        return directoryDataContainer;
    }

    public String getDirectoryDataApplication() {
        return directoryDataApplication;
    }

    public String getDirectoryDataConfiguration() {
        return directoryDataConfiguration;
    }

    public String getDirectoryDataExecutionContext() {
        return directoryDataExecutionContext;
    }

    public String getDirectoryDataContextSource() {
        return directoryDataContextSource;
    }

    public String getDirectoryDataShape() {
        return directoryDataShape;
    }

    public String getDirectoryDataCommand() {
        return directoryDataCommand;
    }

    public String getDirectoryDataModule() {
        return directoryDataModule;
    }

    public String getDirectoryDataSourceFilter() {
        return directoryDataSourceFilter;
    }

    public String getDirectoryDataLanguage() {
        return directoryDataLanguage;
    }

    public String getDirectoryUpdates() {
        return directoryUpdates;
    }

    public Boolean getDbLoadData() {
        return dbLoadData;
    }

    /**
     * Overrides the db.load.data value read at construction.
     */
    public void setDbLoadData(Boolean dbLoadData) {
        this.dbLoadData = dbLoadData;
    }

    public Boolean getDbSaveData() {
        return dbSaveData;
    }

    /**
     * Overrides the db.save.data value read at construction.
     */
    public void setDbSaveData(Boolean dbSaveData) {
        this.dbSaveData = dbSaveData;
    }

    public Boolean getProvidersLoadLazy() {
        return providersLoadLazy;
    }

    public Boolean getModulesLoadLazy() {
        return modulesLoadLazy;
    }

    /**
     * Overrides the module.load.lazy value read at construction.
     */
    public void setModulesLoadLazy(Boolean modulesLoadLazy) {
        this.modulesLoadLazy = modulesLoadLazy;
    }

    public Integer getMemUsageCheckPeriod() {
        return memUsageCheckPeriod;
    }

    public Integer getMemUsageGrowMaxTriggerGc() {
        return memUsageGrowMaxTriggerGc;
    }

    public Integer getThreadUpdatePeriod() {
        return threadUpdatePeriod;
    }

    public Integer getAppUpdatePeriod() {
        return appUpdatePeriod;
    }

    public Boolean getLogErrorPrint() {
        return logErrorPrint;
    }

    /**
     * Reads /applicationIcon.jpeg from the classpath on the first call and caches the bytes; later
     * calls return the same array instance, not a copy.
     */
    public byte[] getApplicationIconDefault() throws IOException {
        if (applicationIconDefault == null) {
            applicationIconDefault = IOUtils.toByteArray(getClass().getResourceAsStream("/applicationIcon.jpeg"));
        }
        return applicationIconDefault;
    }
}
