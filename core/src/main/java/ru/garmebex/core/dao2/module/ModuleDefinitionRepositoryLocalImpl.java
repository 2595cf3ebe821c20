/*
 * Keeps the registry of installed modules: it reads each .smcm archive's properties.xml into a
 * LicenseModule through JAXB and turns it into a ModuleDefinition, whose settings, examples, types
 * and localized messages are persisted through the sibling repositories. Each definition is bound
 * to the first ModuleLoaderProvider that supports its provider, OS and architecture. initModules
 * first replays DB rows of InnerModule whose archive length and modification time are unchanged,
 * then scans the modules folder for the rest. Both paths fill one LicenseModule-to-definition
 * batch map, and finalUpdates checks required modules before publishing into moduleDefinitionMap
 * and moduleInfoMap. With lazy loading, definitions are registered without unpacking, and
 * getOrCreate unpacks and loads them on the first forced lookup.
 */
package ru.garmebex.core.dao2.module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dao2.module.ec.ModuleDefinitionTypeRepositoryLocal;
import ru.garmebex.core.dao2.module.example.ModuleDefinitionExampleRepositoryLocal;
import ru.garmebex.core.dao2.utils.MessageRepositoryLocal;
import ru.garmebex.core.dto.bean.module.ModuleDefinitionBean;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleMessage;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleSetting;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleSource;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleSourceAction;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleVariable;
import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;
import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionTypeElement;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.dto.xml.module.LicenseModule;
import ru.garmebex.core.dto.xml.module.LicenseModuleValue;
import ru.garmebex.core.dto.xml.module.example.LicenseModuleExample;
import ru.garmebex.core.dto.xml.module.type.LicenseModuleType;
import ru.garmebex.core.dto.xml.module.type.LicenseModuleTypeElement;
import ru.garmebex.core.other.enumeration.module.ModuleType;
import ru.garmebex.core.other.utils.BeanUtil;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.FileUtils;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;
import ru.garmebex.processor.other.utils.ThreadUtils;
import ru.garmebex.remote.api.enumeration.ElementType;
import ru.garmebex.remote.api.tool.VersionUtils;
import ru.garmebex.smc.utils.ModuleUtils;
import ru.garmebex.spi.ModuleLoaderProvider;

/**
 * Two definition maps are kept apart: map receives every definition passed through save, including
 * ones marked removed or whose loading failed, while moduleDefinitionMap holds only those
 * finalUpdates accepted. Lookups for loading, createModule, dependency checks and checkForImport
 * all go through moduleDefinitionMap; findOne and importAsXml go through map.
 */
public class ModuleDefinitionRepositoryLocalImpl implements ModuleDefinitionRepositoryLocal {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Record format version handed to the DB; toByte and fromByte write and read an extra long
     * placeholder after the license content only when the version they are given is below 2, so
     * both layouts stay readable.
     */
    private static final int DB_VER = 2;

    /**
     * Keyed by module name, which importAsXml sets from the LicenseModule uuid, so name and uuid
     * lookups hit the same entry. An entry whose home directory is null was registered without
     * unpacking and is a placeholder that findFull can load on demand.
     */
    private final Map<String, ModuleDefinition> moduleDefinitionMap;
    private final Map<String, ModuleDefinition> map;
    /**
     * Summary objects built by convert for each accepted module, keyed by name; entries are added
     * only in finalUpdates and dropped together with the moduleDefinitionMap entry.
     */
    private final Map<String, ObjectElement> moduleInfoMap;
    /**
     * Names of modules whose version or count of working default settings changed on reimport,
     * plus every accepted module while newDb holds; read through getChangedModules and emptied by
     * clearChangedModules.
     */
    private final Set<String> changedModules;
    /**
     * Only providers whose init returned true in initModules. The list order matters, because
     * addModuleDefinition and checkForImport take the first provider that reports support.
     */
    private final List<ModuleLoaderProvider> moduleLoaderProviderList;
    private final ValidateUtilsService validateUtilsService;
    private final ModuleDefinitionSettingRepositoryLocal moduleDefinitionSettingRepositoryLocal;
    private final ModuleDefinitionExampleRepositoryLocal moduleDefinitionExampleRepositoryLocal;
    private final ModuleDefinitionTypeRepositoryLocal moduleDefinitionTypeRepositoryLocal;

    private final MessageRepositoryLocal messageRepositoryLocal;
    private final String directoryModules;
    private final String directoryUnpackedModules;
    private final String apiVersion;
    /**
     * Not set by the constructor; init must supply it before loadModule(String, File, boolean)
     * replaces an installed module, since that path publishes an event through it.
     */
    private Processor processor;
    /**
     * One unmarshaller for LicenseModule, created in the constructor; if JAXB setup fails,
     * construction aborts with MainException.
     */
    private final Unmarshaller um;

    /**
     * Starts true when lazy loading is off, so findAllFull skips its loading loop; with lazy
     * loading on, it starts false and turns true after a forced findAllFull completes.
     */
    private volatile boolean allLazyModulesLoadedSuccess;

    /**
     * Persistent store of one InnerModule row per module; idGenerator tracks the highest id seen
     * so that each new row gets the next one.
     */
    private final DB<InnerModule> db;
    private final AtomicLong idGenerator;
    /**
     * Keyed by module name; save uses it to decide between inserting a new row and updating the
     * existing row object.
     */
    private final Map<String, InnerModule> innerModuleMap;

    private final OsType osType;
    private final ArchType archType;
    private final Boolean providersLoadLazy;
    private final Boolean modulesLoadLazy;

    /**
     * True when the DB folder was missing, not a directory, or empty at construction; finalUpdates
     * then marks every accepted module as changed.
     */
    private boolean newDb;

    /**
     * Persisted snapshot of one module. moduleFileLength and moduleFileDate let initModules tell
     * whether the archive changed since it was recorded, and contentLicenseModule keeps the raw
     * properties.xml text so the definition can be rebuilt without opening the archive.
     */
    public static class InnerModule {
        public long id;
        public String name;
        public String moduleFile;
        public long moduleFileLength;
        public long moduleFileDate;
        public String contentLicenseModule;
        public boolean enable;
        public Date version;
        public Date created;
        public Date remove;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        /**
         * Exposes version to the DB as epoch milliseconds; version must be non-null here,
         * otherwise this throws NullPointerException.
         */
        public Long getDate() {
            return version.getTime();
        }

        public void setDate(Long version) {
            this.version = new Date(version);
        }

    }

    /**
     * modulesLoadLazy is unboxed when the flag field is set, so passing a null Boolean throws
     * NullPointerException. The DB folder is inspected before the DB is opened, so newDb reflects
     * the folder as it was found.
     */
    public ModuleDefinitionRepositoryLocalImpl(ValidateUtilsService validateUtilsService,
                                               ModuleDefinitionSettingRepositoryLocal moduleDefinitionSettingRepositoryLocal,
                                               ModuleDefinitionExampleRepositoryLocal moduleDefinitionExampleRepositoryLocal,
                                               ModuleDefinitionTypeRepositoryLocal moduleDefinitionTypeRepositoryLocal,
                                               MessageRepositoryLocal messageRepositoryLocal,
                                               String directoryModules,
                                               String directoryUnpackedModules,
                                               String apiVersion,
                                               String directoryDBModule,
                                               OsType osType,
                                               ArchType archType,
                                               Boolean providersLoadLazy,
                                               Boolean modulesLoadLazy) throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.moduleDefinitionSettingRepositoryLocal = moduleDefinitionSettingRepositoryLocal;
        this.moduleDefinitionExampleRepositoryLocal = moduleDefinitionExampleRepositoryLocal;
        this.moduleDefinitionTypeRepositoryLocal = moduleDefinitionTypeRepositoryLocal;
        this.messageRepositoryLocal = messageRepositoryLocal;
        this.directoryModules = directoryModules;
        this.directoryUnpackedModules = directoryUnpackedModules;
        this.apiVersion = apiVersion;
        this.osType = osType;
        this.archType = archType;
        this.providersLoadLazy = providersLoadLazy;
        this.modulesLoadLazy = modulesLoadLazy;
        this.moduleDefinitionMap = new ConcurrentHashMap<>();
        this.map = new ConcurrentHashMap<>();
        this.moduleInfoMap = new ConcurrentHashMap<>();
        this.changedModules = ConcurrentHashMap.newKeySet();
        this.moduleLoaderProviderList = new ArrayList<>();
        this.allLazyModulesLoadedSuccess = !this.modulesLoadLazy;

        try {
            JAXBContext context = JAXBContext.newInstance(LicenseModule.class);
            this.um = context.createUnmarshaller();
        } catch (Exception e) {
            throw new MainException("error init JAXB", e);
        }
        this.idGenerator = new AtomicLong();
        this.innerModuleMap = new ConcurrentHashMap<>();
        // File.listFiles returns null when the path is not a directory or cannot be read, which
        // newDb treats the same as an empty folder.
        File file = new File(directoryDBModule);
        File[] files = file.listFiles();
        this.newDb = !file.exists()
                || files == null
                || files.length == 0;
        // The DB is given this class's codecs for rows, plus accessors for the row id and for the
        // version date as epoch milliseconds.
        this.db = new DB<>(file, "Module", DB_VER, this::fromByte, (ver, obj) -> toByte(ver, (InnerModule) obj), InnerModule::getId, InnerModule::setId, InnerModule::getDate, InnerModule::setDate, null, null, null, null);
        this.db.open();
    }

    /**
     * Must be called before any replacement through loadModule(String, File, boolean), which
     * publishes ModuleDefinitionChangeStartEvent through this processor.
     */
    public void init(Processor processor) {
        this.processor = processor;
    }

    /**
     * Without force, findFull only returns stored entries, so the loop loads nothing and
     * placeholders come back unloaded. With force and lazy loading, each placeholder goes through
     * getOrCreate, and the returned list reflects the reloaded entries.
     */
    @Override
    public List<ModuleDefinition> findAllFull(boolean force) {
        if (modulesLoadLazy && !allLazyModulesLoadedSuccess) {
            // The key set is copied because findFull can remove and re-add entries of
            // moduleDefinitionMap while this loop runs. The flag is set only when forced and no
            // call threw.
            Set<String> strings = new HashSet<>(moduleDefinitionMap.keySet());
            strings.forEach(s -> findFull(s, force));
            if (force) this.allLazyModulesLoadedSuccess = true;
            return new ArrayList<>(moduleDefinitionMap.values());
        } else {
            return new ArrayList<>(moduleDefinitionMap.values());
        }
    }

    /**
     * A blank uuid throws IllegalArgumentException and an unknown uuid yields empty. Only when
     * force is true, lazy loading is on and the stored entry has no home directory does the call
     * go through getOrCreate to unpack and load the module.
     */
    @Override
    public Optional<ModuleDefinition> findFull(String uuid, boolean force) {
        if (StringUtils.isBlank(uuid)) throw new IllegalArgumentException("argument not set");
        Optional<ModuleDefinition> moduleDefinition = Optional.ofNullable(moduleDefinitionMap.get(uuid));
        if (force && modulesLoadLazy && moduleDefinition.isPresent() && moduleDefinition.get().getHomeDirectory() == null) {
            moduleDefinition = getOrCreate(uuid);
        }
        return moduleDefinition;
    }

    /**
     * Synchronized, and it rechecks the placeholder condition, so when two threads force the same
     * module only the first loads it; the second finds the reloaded entry, whose home directory is
     * set, and returns it unchanged.
     */
    private synchronized Optional<ModuleDefinition> getOrCreate(String uuid) {
        Optional<ModuleDefinition> moduleDefinition = Optional.ofNullable(moduleDefinitionMap.get(uuid));
        if (modulesLoadLazy && moduleDefinition.isPresent() && moduleDefinition.get().getHomeDirectory() == null) {
            ModuleDefinition moduleDefinitionOld = moduleDefinition.get();
            return ThreadUtils.runInClassLoader(getClass().getClassLoader(), () -> {
                try {
                    Map<LicenseModule, ModuleDefinition> map = new HashMap<>();
                    // The placeholder must leave moduleDefinitionMap first, because
                    // loadModule(File, File, Map) rejects a uuid that is already present. If
                    // loading then fails, the placeholder is not put back.
                    moduleDefinitionMap.remove(moduleDefinitionOld.getName());
                    moduleInfoMap.remove(moduleDefinitionOld.getName());
                    // lazy is false here, so the archive is unzipped and handed to its provider
                    // instead of registering another placeholder.
                    ModuleDefinition moduleDefinitionNew = loadModule(moduleDefinitionOld.getModuleFile(), map, false);
                    if (moduleDefinitionNew != null) {
                        try {
                            finalUpdates(map);
                            // Read back from moduleDefinitionMap because finalUpdates may reject
                            // the module for missing required modules; in that case the lookup
                            // returns null and the caller gets an empty Optional.
                            moduleDefinitionNew = moduleDefinitionMap.get(moduleDefinitionNew.getName());
                        } catch (Exception e) {
                            // If publishing fails, every module loaded into this local batch is
                            // unloaded from its provider before the error is rethrown.
                            map.values().forEach(md -> md.getModuleLoaderProvider().unloadModule(md.getName()));
                            throw new MainException("error", e);
                        }
                    }
                    return Optional.ofNullable(moduleDefinitionNew);
                } catch (Exception e) {
                    throw new MainException("error", e);
                }
            });
        }
        return moduleDefinition;
    }

    /**
     * The order of the steps matters. Providers must be registered before any addModuleDefinition
     * call can bind one. The DB replay runs before the folder scan so that the scan can skip
     * archives already restored. finalUpdates runs once at the end, so a required module can be
     * satisfied by a module from either pass.
     */
    @Override
    public void initModules() {
        logger.debug("start initModules");

        Map<LicenseModule, ModuleDefinition> licenseModuleModuleDefinitionMap = new HashMap<>();

        // Resolved against the process working directory and passed to each provider's init.
        File providersFolder = new File("providers");
        ServiceLoader<ModuleLoaderProvider> sl = ServiceLoader.load(ModuleLoaderProvider.class);
        logger.info("installed ModuleLoaderProviders:");
        // A provider that throws during init is logged and dropped, exactly as if init had
        // returned false.
        sl.stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> {
                    try {
                        return p.init(providersFolder, osType, archType, providersLoadLazy);
                    } catch (Throwable e) {
                        logger.warn("error", e);
                        return false;
                    }
                })
                .forEach(mlp -> {
                    this.moduleLoaderProviderList.add(mlp);
                    logger.info("{}", mlp.getName());
                });
        List<String> initModules = new LinkedList<>();
        // Every stored row is replayed, including rows whose remove date is set.
        List<InnerModule> innerModules = db.getAll();
        innerModules.forEach(obj -> {
            // Raised to the largest id across all rows, including rows skipped below, so that a
            // new row never reuses an id.
            if (idGenerator.get() < obj.id) idGenerator.set(obj.id);
            // Even rows with a changed archive stay in innerModuleMap, so a later save for that
            // name updates the existing row instead of inserting a second one.
            innerModuleMap.put(obj.name, obj);
            File moduleFile = new File(obj.moduleFile);
            // A row counts as stale when its archive is gone or its size or modification time
            // differs; for example, an archive replaced by a file of equal length but newer mtime
            // is skipped here and picked up by the folder scan.
            if (!moduleFile.exists()
                    || moduleFile.length() != obj.moduleFileLength
                    || moduleFile.lastModified() != obj.moduleFileDate) {
                return;
            }
            try {
                LicenseModule lm = loadLicenseModule(obj.contentLicenseModule);
                Date version = obj.version;
                // The row's version is cleared while the definition is rebuilt, so that any save
                // reached from addModuleDefinition sees a null stored version and leaves the row
                // alone; it is restored afterwards, matching the definition's version, so later
                // saves also skip it.
                obj.version = null;
                // mainFile is null, so nothing is unpacked and the provider is not asked to load
                // the module; the result is a placeholder with no home directory.
                ModuleDefinition moduleDefinition = addModuleDefinition(licenseModuleModuleDefinitionMap, lm, null, moduleFile);
                if (moduleDefinition != null) {
                    moduleDefinition.setEnable(obj.enable);
                    moduleDefinition.setCreated(obj.created);
                    moduleDefinition.setVersion(version);
                    obj.version = version;
                    moduleDefinition.setRemove(obj.remove);
                    // Stored as an absolute path, which is what the folder scan compares against
                    // f.getAbsolutePath() to skip archives already restored.
                    initModules.add(obj.moduleFile);
                }
            } catch (Exception e) {
                // A failure on one row is only logged; the remaining rows are still processed.
                logger.warn(ValueUtils.getStackTraceAsString(e));
            }
        });

        logger.debug("process {} to {}", directoryModules, directoryUnpackedModules);
        File smcaFolder = new File(directoryModules);
        if (!smcaFolder.exists()) {
            logger.warn("folder not exist {}", directoryModules);
        } else {
            File[] arrFile = smcaFolder.listFiles();
            if (arrFile == null || arrFile.length == 0) {
                logger.warn("no modules in {}", directoryModules);
            } else {
                // Files that are not .smcm archives come back as null from loadModule without
                // stopping the scan.
                for (File f : arrFile) {
                    if (!initModules.contains(f.getAbsolutePath())) {
                        loadModule(f, licenseModuleModuleDefinitionMap, modulesLoadLazy);
                    }
                }
            }
        }
        finalUpdates(licenseModuleModuleDefinitionMap);

        logger.debug("stop initModules");
    }

    /**
     * In lazy mode only properties.xml is read from the archive. Otherwise the archive is unzipped
     * into a folder named after it under directoryUnpackedModules and loaded from there. Non-.smcm
     * names return null, and an unzip failure is logged and returns null.
     */
    private ModuleDefinition loadModule(File f, Map<LicenseModule, ModuleDefinition> map, boolean lazy) {
        if (lazy) return loadModuleLazy(f, map);
        if (!f.getName().endsWith(".smcm")) return null;
        File mainFile = null;
        try {
            mainFile = FileUtils.unzip(f.getAbsolutePath(), directoryUnpackedModules + File.separator + f.getName(), false);
        } catch (Exception e) {
            logger.error("file {} not a module. {}", f.getName(), ValueUtils.getStackTraceAsString(e));
            return null;
        }
        return loadModule(mainFile, f, map);
    }

    /**
     * A null batch map returns null. A uuid already in moduleDefinitionMap is rejected here, while
     * duplicates within the same batch are caught later by addModuleDefinition. Every exception is
     * logged, and the method then returns null.
     */
    private ModuleDefinition loadModuleLazy(File f, Map<LicenseModule, ModuleDefinition> map) {
        ModuleDefinition result = null;
        if (map == null) return result;
        try {
            LicenseModule lm = loadLicenseModule(f);
            if (lm != null && moduleDefinitionMap.containsKey(lm.getUuid())) {
                throw new MainException(String.format("module definition %s already exist", lm.getUuid()));
            }
            result = addModuleDefinition(map, lm, null, f);
        } catch (Exception e) {
            logger.error("file {} not a module. {}", f.getName(), ValueUtils.getStackTraceAsString(e));
            return null;
        }
        return result;
    }

    /**
     * properties.xml is read straight from inside the zip as UTF-8 text, without extracting
     * anything; a null file or a name not ending in .smcm yields null.
     */
    private LicenseModule loadLicenseModule(File f) throws IOException, JAXBException {
        if (f == null || !f.getName().endsWith(".smcm")) return null;
        String mainFile = FileUtils.readFileAsTextInZip(f.getAbsolutePath(), "properties.xml", StandardCharsets.UTF_8.name());
        return loadLicenseModule(mainFile);
    }

    private LicenseModule loadLicenseModule(String propertiesFileContent) throws JAXBException {
        // The raw XML is kept on the LicenseModule so that it can later be stored as
        // contentLicenseModule and replayed at startup without reopening the archive.
        LicenseModule lm = (LicenseModule) um.unmarshal(IOUtils.toInputStream(propertiesFileContent, StandardCharsets.UTF_8));
        if (lm != null) lm.setContent(propertiesFileContent);
        return lm;
    }

    /**
     * Returns a status string and stops at the first failing check: "1" when the uuid is installed
     * and the archive's version is not newer (for example 1.2 over installed 1.2), "2 " plus the
     * comma-joined uuids of missing required modules, "3" when no provider supports the provider,
     * OS and architecture, and null when the archive can be imported. Nothing is copied or loaded.
     */
    @Override
    public String checkForImport(File file) throws Exception {
        String xmlContent = FileUtils.readFileAsTextInZip(file.getAbsolutePath(), "properties.xml", StandardCharsets.UTF_8.name());
        LicenseModule lm = loadLicenseModule(xmlContent);
        ModuleDefinition moduleDefinition = this.moduleDefinitionMap.get(lm.getUuid());
        if (moduleDefinition != null && VersionUtils.versionCompare(lm.getVer(), moduleDefinition.getVer()) != 1)
            return "1";
        String needModules = lm.getRequiredModules().stream().filter(m -> !this.moduleDefinitionMap.containsKey(m)).collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(needModules)) return "2 " + needModules; // need modules
        if (this.moduleLoaderProviderList.stream().noneMatch(mlp -> mlp.isSupported(lm.getProviderAsType(), lm.getOs(), lm.getArch()))) return "3";// provider not found
        return null;
    }

    /**
     * Copies the archive into directoryModules under a free name. If the uuid is installed, it
     * replaces the old module when force is set or the archive is newer, and otherwise deletes the
     * copy and returns the installed definition. It then loads eagerly, runs finalUpdates and
     * returns the fully loaded definition.
     */
    @Override
    public ModuleDefinition loadModule(String fileName, File file, boolean force) throws IOException {
        ValidateUtilsServiceImpl.checkString(fileName, "fileName");
        ValidateUtilsServiceImpl.checkObject(file, "file");
        // String.replace removes every occurrence of ".smcm", not only the suffix; for "mod.smcm"
        // the base name becomes "mod".
        fileName = fileName.endsWith(".smcm") ? fileName.replace(".smcm", "") : fileName;
        File moduleFileOrigin = new File(directoryModules, fileName + ".smcm");
        File moduleFile = moduleFileOrigin;
        int count = 1;
        // Picks the first name that does not exist yet: with mod.smcm and mod1.smcm present, the
        // copy becomes mod2.smcm.
        while (moduleFile.exists()) {
            moduleFile = new File(directoryModules, fileName + count++ + ".smcm");
        }
        org.apache.commons.io.FileUtils.copyFile(file, moduleFile);
        try {
            LicenseModule lm = loadLicenseModule(moduleFile);
            if (lm != null) {
                ModuleDefinition currentModuleDefinition = moduleDefinitionMap.get(lm.getUuid());
                if (currentModuleDefinition != null) {
                    // versionCompare returning 1 means the archive's version is higher than the
                    // installed one; force skips the comparison.
                    if (force || VersionUtils.versionCompare(lm.getVer(), currentModuleDefinition.getVer()) == 1) {
                        // The event carries a bean of the definition being replaced and is
                        // published before anything is removed.
                        processor.getEventService().publishEvent(new ModuleDefinitionChangeStartEvent(new ModuleDefinitionBean(currentModuleDefinition)));
                        logger.info("remove old version of module {}:{}", currentModuleDefinition.getName(), currentModuleDefinition.getVer());
                        // removeModule unloads the old module, deletes its unpacked folder and
                        // archive, and stamps the stored definition as removed.
                        removeModule(moduleDefinitionMap.get(lm.getUuid()));
                        // Once the old archive is gone, the new copy takes the plain name if that
                        // name is free; if renaming fails, it keeps the numbered name.
                        if (!moduleFileOrigin.equals(moduleFile) && !moduleFileOrigin.exists()) {
                            if (moduleFile.renameTo(moduleFileOrigin)) {
                                moduleFile = moduleFileOrigin;
                            }
                        }
                    } else {
                        // The archive is neither forced nor newer, so the copy is deleted and the
                        // installed definition is returned unchanged.
                        moduleFile.delete();
                        return currentModuleDefinition;
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        final Map<LicenseModule, ModuleDefinition> map = new HashMap<>();
        ModuleDefinition result = loadModule(moduleFile, map, false);
        if (result != null) {
            try {
                finalUpdates(map);
                // The forced findFull returns the definition that finalUpdates published. If it
                // was rejected for missing required modules, get() throws NoSuchElementException,
                // which the catch turns into an unload of the batch and a MainException.
                result = findFull(result.getName(), true).get();
            } catch (Exception e) {
                map.values().forEach(md -> md.getModuleLoaderProvider().unloadModule(md.getName()));
                throw new MainException("error", e);
            }
        }
        // A null result means the archive was not a loadable module; its copy is deleted before
        // reporting failure.
        if (result == null) {
            moduleFile.delete();
            throw new MainException("module not loaded");
        }
        return result;
    }

    /**
     * mainFile is the unpacked folder and moduleFile the archive it came from. The folder must
     * exist and contain properties.xml, matched case-insensitively; an empty folder returns null
     * and is kept. The uuid must not be loaded already, and the module's apiVer must not exceed
     * apiVersion; for example, apiVer 2.1 against apiVersion 2.0 is rejected.
     */
    private ModuleDefinition loadModule(File mainFile, File moduleFile, Map<LicenseModule, ModuleDefinition> map) {
        ModuleDefinition result = null;
        ValidateUtilsServiceImpl.checkObject(mainFile, "mainFile");
        try {
            if (!mainFile.exists() || !mainFile.isDirectory()) {
                throw new MainException(String.format("folder not exist %s", mainFile.getName()));
            }
            File[] files = mainFile.listFiles();
            if (files == null || files.length == 0) {
                return result;
            }
            File properties = Arrays.stream(files)
                    .filter(f -> f.getName().equalsIgnoreCase("properties.xml"))
                    .findAny()
                    .orElseThrow(() -> new MainException("properties file not exist"));

            try (InputStream inputStream = new FileInputStream(properties)) {
                LicenseModule lm = loadLicenseModule(IOUtils.toString(inputStream, StandardCharsets.UTF_8));

                if (lm != null && moduleDefinitionMap.containsKey(lm.getUuid())) {
                    throw new MainException(String.format("module definition %s already exist", lm.getUuid()));
                } else if (lm != null && VersionUtils.versionCompare(lm.getApiVer(), this.apiVersion) > 0) {
                    throw new MainException(String.format("System version %s and client version %s not compatible", this.apiVersion, lm.getUuid()));
                }
                result = addModuleDefinition(map, lm, mainFile, moduleFile);
            }

        } catch (Exception e) {
            // On any failure the unpacked folder is deleted, so a rejected module leaves no
            // extracted files behind; the archive itself is kept.
            logger.error("file {} not a module. {}", mainFile.getName(), ValueUtils.getStackTraceAsString(e));
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(mainFile);
            } catch (Exception e1) {
                logger.error(ValueUtils.getStackTraceAsString(e1));
            }
        }
        return result;
    }

    /**
     * Looks the module up by name. If it is not published, only its info entry is dropped and no
     * files or DB rows are touched. Otherwise the provider unloads it, its unpacked folder is
     * deleted, the stored definition is stamped removed and saved, and the archive file is
     * deleted.
     */
    @Override
    public void removeModule(ModuleDefinition moduleDefinition) throws Exception {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        ModuleDefinition moduleDefinitionFull = moduleDefinitionMap.remove(moduleDefinition.getName());
        moduleInfoMap.remove(moduleDefinition.getName());
        if (moduleDefinitionFull == null) {
            return;
        }
        if (moduleDefinitionFull.getModuleLoaderProvider() != null) moduleDefinitionFull.getModuleLoaderProvider().unloadModule(moduleDefinitionFull.getName());
        org.apache.commons.io.FileUtils.deleteQuietly(moduleDefinitionFull.getHomeDirectory());
        File moduleFile = moduleDefinitionFull.getModuleFile();
        // The stored copy from map is updated, not the published one, because map also keeps
        // definitions after they are removed.
        moduleDefinitionFull = findOne(moduleDefinitionFull.getName());
        if (moduleDefinitionFull != null) {
            moduleDefinitionFull.setRemove(new Date());
            // A fresh version date makes save see a version that differs from the DB row, so the
            // removal is written to disk.
            moduleDefinitionFull.setVersion(new Date());
            save(moduleDefinitionFull);
        }
        moduleFile.delete();
        logger.info("module {}:{} removed successfully", moduleDefinition.getName(), moduleDefinition.getVer());
    }

    /**
     * Returns null when lm is null, when the batch already has this uuid, when no provider
     * supports the module, or when loading throws. importAsXml runs before the provider check, so
     * the definition and its children are persisted even when loading fails. With a null mainFile,
     * the definition is accepted without calling the provider.
     */
    private ModuleDefinition addModuleDefinition(Map<LicenseModule, ModuleDefinition> map, LicenseModule lm, File mainFile, File moduleFile) {
        ModuleDefinition result = null;
        if (lm == null) {
            logger.warn("no load properties file");
            return result;
        }
        logger.debug("start addModuleDefinition {}", lm.getUuid());
        // Duplicates within one batch are matched by uuid and the first one wins; a second archive
        // with the same uuid in the folder is logged and skipped.
        if (map.keySet().stream().anyMatch(l -> Objects.equals(l.getUuid(), lm.getUuid()))) {
            logger.warn("module already exist {}, path={}", lm.getUuid(),
                    mainFile != null ? mainFile.getAbsolutePath() : "unknown");
            return result;
        }

        ModuleDefinition moduleDefinition = importAsXml(lm);

        ModuleLoaderProvider moduleLoaderProvider = moduleLoaderProviderList.stream()
                .filter(mlp -> mlp.isSupported(moduleDefinition.getProvider(),
                        moduleDefinition.getOs(), moduleDefinition.getArch())).findFirst().orElse(null);
        if (moduleLoaderProvider != null) {
            if (mainFile != null) {
                ClassLoader classLoader;
                // Modules whose provider name starts with JAVA get a fresh ModuleClassLoader
                // layered over the provider's class loader, built with the package prefix string
                // given here; all other modules load through the provider's own class loader.
                if (moduleDefinition.getProvider().startsWith("JAVA")) {
                    classLoader = new ModuleClassLoader(moduleLoaderProvider.getClass().getClassLoader(), "ru.garmebex.");
                } else {
                    classLoader = moduleLoaderProvider.getClass().getClassLoader();
                }
                result = ThreadUtils.runInClassLoader(classLoader, () -> {
                    try {
                        moduleLoaderProvider.loadModule(moduleDefinition.getName(), moduleDefinition.getClassName(), moduleDefinition.getProvider(), moduleDefinition.getOs(), moduleDefinition.getArch(), mainFile);
                        // The definition records the class loader of the instance the provider
                        // created, which may differ from the loader it was given.
                        moduleDefinition.setClassLoader(moduleLoaderProvider.getInstance(moduleDefinition.getName()).getClass().getClassLoader());
                        moduleDefinition.setModuleLoaderProvider(moduleLoaderProvider);
                        return moduleDefinition;
                    } catch (Throwable e) {
                        logger.error("error get resources: " + ValueUtils.getStackTraceAsString(e));
                    }
                    return null;
                });
            } else {
                result = moduleDefinition;
            }
        }
        if (result == null) {
            logger.warn("module not load {}", mainFile != null ? mainFile.getAbsolutePath() : moduleFile.getAbsolutePath());
            // A definition that could not be loaded is still persisted, stamped removed.
            moduleDefinition.setRemove(new Date());
            save(moduleDefinition);
            return result;
        }
        // A null mainFile leaves the home directory null, which findFull and getOrCreate read as a
        // placeholder not yet loaded.
        moduleDefinition.setHomeDirectory(mainFile);
        moduleDefinition.setModuleFile(moduleFile);
        map.put(lm, moduleDefinition);
        logger.debug("load module {}", moduleDefinition.getName());
        return result;
    }

    /**
     * Reads map, so it also returns definitions that are marked removed or were rejected by
     * finalUpdates.
     */
    @Override
    public ModuleDefinition findOne(String uuid) {
        return this.map.get(uuid);
    }

    /**
     * Reuses the definition already stored under this uuid, or creates one, and copies the header
     * fields from lm. For each child collection (default settings, examples, types), it stamps
     * every existing child removed, revives the children that still match lm or creates new ones,
     * and then filters out the children still marked removed. It ends by recording whether the
     * module changed.
     */
    private ModuleDefinition importAsXml(LicenseModule lm) {
        if (lm == null) {
            throw new IllegalArgumentException("LicenseModule is null");
        }


        ModuleDefinition moduleDefinition = findOne(lm.getUuid());

        boolean isNew = false;
        if (moduleDefinition == null) {
            moduleDefinition = new ModuleDefinition();
            moduleDefinition.setName(lm.getUuid());
            isNew = true;
        }

        moduleDefinition.setType(ModuleType.MODULE);
        moduleDefinition.setProvider(lm.getProviderAsType());
        // A missing OS or architecture in properties.xml means ANY.
        moduleDefinition.setOs(lm.getOs() != null ? lm.getOs() : OsType.ANY);
        moduleDefinition.setArch(lm.getArch() != null ? lm.getArch() : ArchType.ANY);
        moduleDefinition.setAuthor(lm.getAuthor());
        moduleDefinition.setContacts(lm.getContacts());
        moduleDefinition.setHomePage(lm.getHomePage());
        moduleDefinition.setCategories(lm.getCategories());
        moduleDefinition.setDate(lm.getDate());
        moduleDefinition.setClassName(lm.getClassName());

        String verOld = moduleDefinition.getVer();
        moduleDefinition.setVer(lm.getVer());
        moduleDefinition.setApiVer(lm.getApiVer());
        moduleDefinition.setMinCountSources(lm.getMinCountSources());
        moduleDefinition.setMaxCountSources(lm.getMaxCountSources());
        moduleDefinition.setSourceValueTypes(lm.getTypeSource());
        moduleDefinition.setResultValueTypes(lm.getTypeResult());
        moduleDefinition.setUseStorage(lm.getUseStorage());
        moduleDefinition.setThreadSafe(lm.getThreadSafe());
        moduleDefinition.setPrivateUsage(lm.getPrivateUsage());
        moduleDefinition.setUseVariables(lm.getUseVariables());
        moduleDefinition.setUseManagement(lm.getUseManagement());
        moduleDefinition.setMinManagedExecutionContexts(lm.getMinManagedExecutionContexts());
        moduleDefinition.setMaxManagedExecutionContexts(lm.getMaxManagedExecutionContexts());
        moduleDefinition.setMinManagedConfigurations(lm.getMinManagedConfigurations());
        moduleDefinition.setMaxManagedConfigurations(lm.getMaxManagedConfigurations());
        moduleDefinition.setDefaultExecutionContext(lm.getDefaultExecutionContext());
        // An empty icon byte array is stored as null.
        moduleDefinition.setIcon((lm.getIcon() != null && lm.getIcon().length > 0) ? lm.getIcon() : null);
        // The module is re-enabled and un-removed on every import; initModules restores the stored
        // enable and remove values afterwards.
        moduleDefinition.setEnable(true);
        moduleDefinition.setRemove(null);
        // Only definitions that map does not hold yet are saved at this point, before any
        // settings, examples or types are attached to them.
        if (!this.map.containsKey(moduleDefinition.getName())) moduleDefinition = save(moduleDefinition);

        final ModuleDefinition moduleDefinitionTmp = moduleDefinition;
        moduleDefinition.setCopyrightAndLicense(updateMessages(CommonStrings.constructMessageKeyForModuleCopyrightAndLicense(moduleDefinition), lm.getCopyrightAndLicense()));

        // The size of the working default settings is captured before those settings are stamped
        // removed, so the change check at the end can compare old and new counts.
        int defaultSettingsWorkOldSize = 0;
        if (moduleDefinition.getDefaultSettings() != null) {
            defaultSettingsWorkOldSize = moduleDefinition.getDefaultSettingsWork().size();
            // Every existing setting is stamped removed first; those still named in lm are revived
            // below, so settings dropped from properties.xml stay removed.
            moduleDefinition.getDefaultSettings().forEach(s -> {
                s.setRemove(new Date());
                moduleDefinitionSettingRepositoryLocal.save(s);
            });
        } else {
            moduleDefinition.setDefaultSettings(new ArrayList<>());
        }
        if (CollectionUtils.isNotEmpty(lm.getDefaultSettings())) {
            // Old settings are matched by name only: an existing "timeout" is updated in place and
            // un-removed, while a new "retries" is saved and appended.
            Map<String, ModuleDefinitionSetting> oldModuleDefinitionSettingMap = new HashMap<>();
            moduleDefinition.getDefaultSettings().forEach(mds -> {
                oldModuleDefinitionSettingMap.put(mds.getName(), mds);
            });
            lm.getDefaultSettings().stream().map(dv -> {
                String msgCode = CommonStrings.constructMessageKeyForModuleSettingDescription(moduleDefinitionTmp, dv.getName());
                return new ModuleDefinitionSetting(moduleDefinitionTmp, dv.getName(), dv.getValidValues(),
                        updateMessages(msgCode, dv.getDescription()), dv.getType(), dv.getValue(), dv.getSubType());
            }).forEach(mds -> {
                ModuleDefinitionSetting moduleDefinitionSetting = oldModuleDefinitionSettingMap.get(mds.getName());
                if (moduleDefinitionSetting == null) {
                    moduleDefinitionSettingRepositoryLocal.save(mds);
                    moduleDefinitionSetting = mds;
                } else {
                    moduleDefinitionSetting.setRemove(null);
                    moduleDefinitionSetting.setValidValues(mds.getValidValues());
                    moduleDefinitionSetting.setType(mds.getType());
                    moduleDefinitionSetting.setData(mds.getData());
                    moduleDefinitionSetting.setDescription(mds.getDescription());
                    moduleDefinitionSetting = moduleDefinitionSettingRepositoryLocal.save(moduleDefinitionSetting);
                }
                // Settings matched from the old list are already in the definition's list, so only
                // newly created ones are appended.
                if (!oldModuleDefinitionSettingMap.containsKey(moduleDefinitionSetting.getName())) {
                    moduleDefinitionTmp.getDefaultSettings().add(moduleDefinitionSetting);
                }
            });
        }
        moduleDefinition.getDefaultSettingsWork();

        moduleDefinition.setDescription(updateMessages(CommonStrings.constructMessageKeyForModuleDescription(moduleDefinition), lm.getDescription()));
        moduleDefinition.setHelp(updateMessages(CommonStrings.constructMessageKeyForModuleHelp(moduleDefinition), lm.getHelp()));

        if (moduleDefinition.getExamples() != null) {
            // Examples follow the same pattern: stamp all removed, revive the ones that match,
            // create the rest.
            moduleDefinition.getExamples().forEach(e -> {
                e.setRemove(new Date());
                moduleDefinitionExampleRepositoryLocal.save(e);
            });
        } else {
            moduleDefinition.setExamples(new ArrayList<>());
        }
        if (CollectionUtils.isNotEmpty(lm.getExamples())) {
            for (int i = 0; i < lm.getExamples().size(); i++) {
                LicenseModuleExample lme = lm.getExamples().get(i);
                // An existing example matches when it has the same type, every locale text in
                // lme's description, the module's default setting names and count, lme's variable
                // names and count, and the same number of sources and outputs. The messages inside
                // sources and outputs are not compared.
                final Optional<ModuleDefinitionExample> moduleDefinitionExampleFound = moduleDefinition.getExamples().stream().filter(e ->
                        Objects.equals(lme.getType(), e.getType()) &&
                                lme.getDescription().entrySet().stream().allMatch(entry -> e.getDescription().stream()
                                        .anyMatch(d -> d.getLocale().equals(entry.getKey()) && d.getValue().equals(entry.getValue()))) &&
                                e.getSettings().size() == lm.getDefaultSettings().size() &&
                                lm.getDefaultSettings().stream().allMatch(s -> e.getSettings().stream().anyMatch(s2 -> Objects.equals(s2.getDefaultSetting().getName(), s.getName()))) &&
                                e.getVariables().size() == lme.getVariables().size() &&
                                lme.getVariables().stream().allMatch(v -> e.getVariables().stream().anyMatch(v2 -> Objects.equals(v2.getName(), v.getName()))) &&
                                e.getSources().size() == lme.getSources().size() &&
                                e.getOutput().size() == lme.getOutput().size()
                ).findAny();
                moduleDefinitionExampleFound.ifPresentOrElse(mde -> {
                            mde.setRemove(null);
                            mde = moduleDefinitionExampleRepositoryLocal.save(mde);
                            mde.getSettings().size();
                            mde.getVariables().size();
                            mde.getSources().size();
                            mde.getSources().forEach(s -> {
                                s.getActions().size();
                                s.getActions().forEach(a -> {
                                    a.getMessages().size();
                                });
                            });
                            mde.getOutput().size();
                        },
                        () -> {
                            // A blank example type becomes "default".
                            ModuleDefinitionExample mde = new ModuleDefinitionExample(moduleDefinitionTmp, StringUtils.isNotBlank(lme.getType()) ? lme.getType() : "default", null, null, null, null,
                                    lme.getOutput().stream().map(m -> new ModuleDefinitionExampleMessage(null, m.getType(), m.getValue())).collect(Collectors.toList()),
                                    lme.getCountManagedExecutionContexts(), lme.getCountManagedConfigurations());
                            mde.setSettings(lm.getDefaultSettings().stream().map(ds -> {
                                // Each example setting links to the module's default setting of
                                // the same name, and orElseThrow fails if none exists. It takes
                                // the example's own value when the example names that setting, and
                                // otherwise the default value.
                                ModuleDefinitionExampleSetting mds = new ModuleDefinitionExampleSetting(mde, moduleDefinitionTmp.getDefaultSettings().stream().filter(s -> s.getName().equals(ds.getName())).findAny().orElseThrow(), lme.getSettings().stream().filter(s -> s.getName().equals(ds.getName())).findAny().map(LicenseModuleValue::getValue).orElse(ds.getValue()));
                                return mds;
                            }).collect(Collectors.toList()));
                            mde.setVariables(lme.getVariables().stream().map(s -> {
                                ModuleDefinitionExampleVariable mds = new ModuleDefinitionExampleVariable(mde, s.getName(), s.getType(), s.getValue());
                                return mds;
                            }).collect(Collectors.toList()));
                            mde.setSources(lme.getSources().stream().map(s -> {
                                ModuleDefinitionExampleSource source = new ModuleDefinitionExampleSource(mde);
                                source.setActions(s.getActions().stream().map(a -> {
                                    ModuleDefinitionExampleSourceAction action = new ModuleDefinitionExampleSourceAction(source);
                                    action.setMessages(a.getMessages().stream().map(m -> new ModuleDefinitionExampleMessage(null, m.getType(), m.getValue())).collect(Collectors.toList()));
                                    return action;
                                }).collect(Collectors.toList()));
                                return source;
                            }).collect(Collectors.toList()));
                            // Saved before its description is attached, because the message key is
                            // built from the example id; it is saved again once the messages are
                            // in place.
                            moduleDefinitionExampleRepositoryLocal.save(mde);
                            if (MapUtils.isNotEmpty(lme.getDescription())) {
                                mde.getDescription().clear();
                                String msgCode = CommonStrings.constructMessageKeyForModuleExampleDescription(moduleDefinitionTmp, String.valueOf(mde.getId()));
                                mde.getDescription().addAll(updateMessages(msgCode, lme.getDescription()));
                                moduleDefinitionExampleRepositoryLocal.save(mde);
                            }
                            moduleDefinitionTmp.getExamples().add(mde);
                        }
                );
            }
        }
        // Examples that were not revived still carry a remove date and are dropped from the
        // definition here.
        moduleDefinition.setExamples(moduleDefinition.getExamples().stream().filter(o -> o.getRemove() == null).collect(Collectors.toList()));

        // When properties.xml declares no types, one "default" type is built from the module-level
        // counts, with one SOURCE element (count maxCountSources, holding one VALUE_ANY element
        // with count -1), one VALUE_ANY output (count -1) and one EC element (count
        // maxCountSources). lm itself is changed, so convert later reports this type too.
        if (CollectionUtils.isEmpty(lm.getTypes())) {
            lm.setTypes(List.of(new LicenseModuleType("default", Map.of(
                    "en", "auto generated default type",
                    "ru", "авто генерация для типа по умолчанию"
            ), lm.getMinCountSources(), lm.getMaxCountSources(), lm.getMinManagedExecutionContexts(), lm.getMaxManagedExecutionContexts(), lm.getMinManagedConfigurations(), lm.getMaxManagedConfigurations(), List.of(new LicenseModuleTypeElement(ElementType.SOURCE, lm.getMaxCountSources(), null, null, List.of(new LicenseModuleTypeElement(ElementType.VALUE_ANY, -1, null, null, null, null, null, null, null, null, null, null, null)), null, null, null, null, null, null, null, null)), List.of(new LicenseModuleTypeElement(ElementType.VALUE_ANY, -1, null, null, null, null, null, null, null, null, null, null, null)), List.of(new LicenseModuleTypeElement(ElementType.EC, lm.getMaxCountSources(), null, null, null, null, null, null, null, null, null, null, null)))));
        }
        if (moduleDefinition.getExecutionContexts() != null) {
            moduleDefinition.getExecutionContexts().forEach(e -> {
                e.setRemove(new Date());
                moduleDefinitionTypeRepositoryLocal.save(e);
            });
        } else {
            moduleDefinition.setExecutionContexts(new ArrayList<>());
        }
        // A snapshot to match against, because newly built types are appended to the definition's
        // own list during the loop.
        List<ModuleDefinitionType> executionContexts = new ArrayList<>(moduleDefinition.getExecutionContexts());
        for (int i = 0; i < lm.getTypes().size(); i++) {
            LicenseModuleType lmec = lm.getTypes().get(i);
            // A null type is set to "default" on lm itself, before matching.
            if (lmec.getType() == null) lmec.setType("default");
            // An existing type matches when its type name, locale texts, min/max counts and, for
            // sources, outputs and ecs, the element counts and the sizes of their direct children
            // agree. Deeper element contents are not compared. The first match is revived;
            // otherwise a new type is built.
            executionContexts.stream().filter(ec ->
                            Objects.equals(ec.getType(), lmec.getType()) &&
                                    lmec.getDescription().entrySet().stream().allMatch(entry -> ec.getDescription().stream()
                                            .anyMatch(d -> d.getLocale().equals(entry.getKey()) && d.getValue().equals(entry.getValue()))) &&

                                    ec.getSources().size() == lmec.getSources().size() &&
                                    lmec.getSources().stream().allMatch(lms -> ec.getSources().stream()
                                            .anyMatch(lms2 -> Objects.equals(lms.getCount(), lms2.getCount()) && lms.getElements().size() == lms2.getElements().size())) &&
                                    ec.getOutput().size() == lmec.getOutput().size() &&
                                    lmec.getOutput().stream().allMatch(lms -> ec.getOutput().stream().anyMatch(lms2 -> Objects.equals(lms.getCount(), lms2.getCount()) && lms.getElements().size() == lms2.getElements().size())) &&
                                    ec.getEcs().size() == lmec.getEcs().size() &&
                                    lmec.getEcs().stream().allMatch(lms -> ec.getEcs().stream()
                                            .anyMatch(lms2 -> Objects.equals(lms.getCount(), lms2.getCount()) && lms.getElements().size() == lms2.getElements().size())) &&
                                    Objects.equals(ec.getMinCountSources(), lmec.getMinCountSources()) &&
                                    Objects.equals(ec.getMaxCountSources(), lmec.getMaxCountSources()) &&
                                    Objects.equals(ec.getMinCountManagedExecutionContexts(), lmec.getMinCountManagedExecutionContexts()) &&
                                    Objects.equals(ec.getMaxCountManagedExecutionContexts(), lmec.getMaxCountManagedExecutionContexts()) &&
                                    Objects.equals(ec.getMinCountManagedConfigurations(), lmec.getMinCountManagedConfigurations()) &&
                                    Objects.equals(ec.getMaxCountManagedConfigurations(), lmec.getMaxCountManagedConfigurations())
                    )
                    .findFirst().ifPresentOrElse(mdec -> {
                                mdec.setRemove(null);
                                moduleDefinitionTypeRepositoryLocal.save(mdec);
                            },
                            () -> {
                                ModuleDefinitionType mdec = new ModuleDefinitionType(moduleDefinitionTmp, lmec.getType(), null,
                                        lmec.getMinCountSources(), lmec.getMaxCountSources(),
                                        lmec.getMinCountManagedExecutionContexts(), lmec.getMaxCountManagedExecutionContexts(),
                                        lmec.getMinCountManagedConfigurations(), lmec.getMaxCountManagedConfigurations(),
                                        null, null, null);
                                // Positions are numbered from 1 in depth-first order across
                                // sources, then output, then ecs of this one type; a source with
                                // one child gets 1 and 2, and the first output element gets 3.
                                // Element description keys are built from these positions.
                                AtomicInteger typeElementPosition = new AtomicInteger();
                                // Top-level sources are forced to SOURCE and ecs to EC, while
                                // output elements and all nested children keep the type from
                                // properties.xml.
                                mdec.setSources(lmec.getSources().stream().map(lme -> toModuleDefinitionElement(typeElementPosition, moduleDefinitionTmp, mdec, lme, null, ElementType.SOURCE))
                                        .collect(Collectors.toList()));

                                mdec.setOutput(lmec.getOutput().stream().map(lme -> toModuleDefinitionElement(typeElementPosition, moduleDefinitionTmp, mdec, lme, null, null))
                                        .collect(Collectors.toList()));

                                mdec.setEcs(lmec.getEcs().stream().map(lme -> toModuleDefinitionElement(typeElementPosition, moduleDefinitionTmp, mdec, lme, null, ElementType.EC))
                                        .collect(Collectors.toList()));
                                moduleDefinitionTypeRepositoryLocal.save(mdec);
                                if (MapUtils.isNotEmpty(lmec.getDescription())) {
                                    mdec.getDescription().clear();
                                    String msgCode = CommonStrings.constructMessageKeyForModuleTypeDescription(moduleDefinitionTmp, mdec.getType());
                                    mdec.getDescription().addAll(updateMessages(msgCode, lmec.getDescription()));
                                    moduleDefinitionTypeRepositoryLocal.save(mdec);
                                }

                                moduleDefinitionTmp.getExecutionContexts().add(mdec);

                            });
        }
        moduleDefinition.setExecutionContexts(moduleDefinition.getExecutionContexts().stream().filter(o -> o.getRemove() == null).collect(Collectors.toList()));

        // The raw XML is stored on the definition so that save can persist it into the InnerModule
        // row.
        moduleDefinition.setContentLicenseModule(lm.getContent());
        moduleDefinition = save(moduleDefinition);
        // New definitions are never marked changed. An existing one is marked when its version or
        // its count of working default settings differs; for example, version 1.0 reimported as
        // 1.0 with 3 settings grown to 4 is marked.
        if (isNew
                || verOld.equals(moduleDefinition.getVer())
                && defaultSettingsWorkOldSize == moduleDefinition.getDefaultSettingsWork().size()
        ) {
            changedModules.remove(moduleDefinition.getName());
        } else {
            changedModules.add(moduleDefinition.getName());
        }

        return moduleDefinition;
    }

    /**
     * Builds one type element and recurses into its elements and its output, passing itself as
     * parent and null for the forced type, so that nested elements keep their own type. A default
     * value is parsed only when both value and valueType are set.
     */
    private ModuleDefinitionTypeElement toModuleDefinitionElement(AtomicInteger typeElementPosition, ModuleDefinition moduleDefinition, ModuleDefinitionType mdec, LicenseModuleTypeElement lme, ModuleDefinitionTypeElement parent, ElementType elementType) {
        ModuleDefinitionTypeElement mde = new ModuleDefinitionTypeElement(mdec, parent, elementType != null ? elementType : lme.getType(), lme.getCount(), typeElementPosition.incrementAndGet(), lme.getOptional(), null, null, lme.getValueType(), lme.getValue() != null && lme.getValueType() != null ? ValueUtils.createObjectVariableFromString(lme.getValueType(), lme.getValue()) : null, lme.getCheckValueId(), lme.getCheckSetting(), lme.getCountValueId(), lme.getCountSetting(), lme.getCountStatic(), null);
        if (CollectionUtils.isNotEmpty(lme.getElements())) {
            mde.setElements(lme.getElements().stream().map(lme2 -> toModuleDefinitionElement(typeElementPosition, moduleDefinition, mdec, lme2, mde, null)).collect(Collectors.toList()));
        }
        if (MapUtils.isNotEmpty(lme.getDescription())) {
            mde.getDescription().clear();
            String msgCode = CommonStrings.constructMessageKeyForModuleTypeElementDescription(moduleDefinition, mdec.getType(), mde.getPosition());
            mde.getDescription().addAll(updateMessages(msgCode, lme.getDescription()));
        }
        if (CollectionUtils.isNotEmpty(lme.getOutput())) {
            mde.setOutput(lme.getOutput().stream().map(lme2 -> toModuleDefinitionElement(typeElementPosition, moduleDefinition, mdec, lme2, mde, null)).collect(Collectors.toList()));
        }
        return mde;
    }

    /**
     * Brings the messages stored under key in line with the locale map. A null or empty map
     * deletes them all and returns an empty list. Otherwise the callbacks match stored messages by
     * locale, update their value, save messages for new locales and delete the rest. If this
     * throws, the error is logged and an empty list is returned, so the caller ends up with no
     * messages.
     */
    private List<Message> updateMessages(String key, Map<String, String> msgMapUpdate) {
        List<Message> lst = messageRepositoryLocal.findByCode(key);
        if (msgMapUpdate == null || msgMapUpdate.isEmpty()) {
            for (Message o : lst) {
                messageRepositoryLocal.delete(o.getId());
            }
            return new ArrayList<>();
        }
        try {
            return BeanUtil.updateCollectionAll(lst, msgMapUpdate.entrySet(),
                    (l, o) -> l.stream().filter(b -> Objects.equals(b.getLocale(), o.getKey())).findFirst(),
                    (b, o) -> {
                        b.setValue(o.getValue());
                        return messageRepositoryLocal.save(b);
                    },
                    o -> messageRepositoryLocal.save(new Message(key, o.getKey(), o.getValue())),
                    o -> messageRepositoryLocal.delete(o.getId())
            );
        } catch (Exception e) {
            logger.warn("error", e);
        }
        return new ArrayList<>();
    }

    /**
     * The definition must be published in moduleDefinitionMap, otherwise ArgumentException is
     * thrown. A placeholder that has not been loaded has no provider, so the call fails with
     * MainException; callers force findFull first to get a loadable definition.
     */
    @Override
    public ru.garmebex.api.module.Module createModule(ModuleDefinition moduleDefinition) throws MainException {
        if (moduleDefinition == null) throw new ArgumentException("moduleDefinition");
        ru.garmebex.api.module.Module method = null;
        ModuleDefinition moduleDefinitionFull = this.moduleDefinitionMap.get(moduleDefinition.getName());
        if (moduleDefinitionFull == null) throw new ArgumentException("moduleDefinition");
        try {
            method = moduleDefinitionFull.getModuleLoaderProvider().getInstance(moduleDefinitionFull.getName());
        } catch (Exception e) {
            throw new MainException("error when load Module", e);
        }
        return method;
    }

    /**
     * Only entries whose required modules are all in this batch or already published pass the
     * first filter. Each survivor then resolves its requirements, preferring batch entries. If A
     * requires B and B requires an absent C, B is filtered out; A passes because B is in the
     * batch, but B resolves to null, so A is stamped removed instead of published. Entries
     * filtered out are neither saved nor published here.
     */
    private void finalUpdates(Map<LicenseModule, ModuleDefinition> map) {
        Map<String, LicenseModule> keyMap = new HashMap<>();
        map.forEach((k, v) -> {
            keyMap.put(v.getName(), k);
        });
        Map<String, ModuleDefinition> moduleDefinitionMapTmp = new HashMap<>();
        map.entrySet().stream().filter(e -> {
            if (CollectionUtils.isEmpty(e.getKey().getRequiredModules())) {
                return true;
            }
            return e.getKey().getRequiredModules().stream().allMatch(moduleName -> keyMap.containsKey(moduleName) || this.moduleDefinitionMap.containsKey(moduleName));
        }).forEach(e -> moduleDefinitionMapTmp.putIfAbsent(e.getValue().getName(), e.getValue()));
        moduleDefinitionMapTmp.keySet().forEach(k -> {
            LicenseModule lm = keyMap.get(k);
            ModuleDefinition moduleDefinition = moduleDefinitionMapTmp.get(k);
            moduleDefinition.setRequiredModules(lm.getRequiredModules().stream()
                    .map(name -> moduleDefinitionMapTmp.containsKey(name) ? moduleDefinitionMapTmp.get(name) : moduleDefinitionMap.get(name))
                    .collect(Collectors.toList()));
            if (moduleDefinition.getRequiredModules().stream().anyMatch(Objects::isNull)) {
                logger.warn("module {} require not exist modules", moduleDefinition.getName());
                moduleDefinition.setRemove(new Date());
            } else {
                // A module is published before its info is built; if convert throws, the module
                // stays published without an info entry.
                moduleDefinitionMap.put(k, moduleDefinition);
                try {
                    moduleInfoMap.put(k, convert(lm));
                } catch (Exception e) {
                    logger.warn("module info {} create error", lm.getUuid(), e);
                }
            }
            // Every surviving entry is saved, whether it was published or stamped removed.
            moduleDefinition = save(moduleDefinition);
        });
        logger.info("loaded modules:");
        map.keySet().stream().filter(k -> moduleDefinitionMap.containsKey(k.getUuid()))
                .map(k -> moduleDefinitionMap.get(k.getUuid()))
                .forEach(md -> {
                    // A "*" in the log marks modules published without unpacking.
                    if (md.getHomeDirectory() != null) {
                        logger.info("{}:{}: {}", md.getName(), md.getVer(), md.getModuleFile().getAbsolutePath());
                    } else {
                        logger.info("{}:{} *", md.getName(), md.getVer());
                    }
                });
        // While newDb holds, every published module name is added to changedModules after each
        // batch.
        if (this.newDb && !this.moduleDefinitionMap.isEmpty()) {
            this.changedModules.addAll(moduleDefinitionMap.values().stream().map(ModuleDefinition::getName).collect(Collectors.toList()));
        }
    } // finalUpdates

    /**
     * A read-only view of the live set, so later changes show through it.
     */
    @Override
    public Set<String> getChangedModules() {
        return Collections.unmodifiableSet(this.changedModules);
    }

    @Override
    public void clearChangedModules() {
        this.changedModules.clear();
    }

    /**
     * The entity always goes into map. A DB row is written only when the entity has a module file
     * and either no row exists yet or the row's version is set and differs from the entity's; a
     * row at T1 and an entity at T1 are not written again, while removeModule's new date forces a
     * write. A failed write is logged and the entity is still returned.
     */
    @Override
    public ModuleDefinition save(ModuleDefinition entity) {
        validateUtilsService.checkObjectByValidator(entity);
        map.put(entity.getName(), entity);
        InnerModule innerModule = this.innerModuleMap.get(entity.getName());
        if (entity.getModuleFile() != null && (innerModule == null || (innerModule.version != null && !Objects.equals(innerModule.version, entity.getVersion())))) {
            try {
                boolean isNew = false;
                if (innerModule == null) {
                    isNew = true;
                    innerModule = new InnerModule();
                    innerModule.setId(this.idGenerator.incrementAndGet());
                    innerModule.name = entity.getName();
                }
                innerModule.moduleFile = entity.getModuleFile().getAbsolutePath();
                innerModule.moduleFileLength = entity.getModuleFile().length();
                innerModule.moduleFileDate = entity.getModuleFile().lastModified();
                innerModule.contentLicenseModule = entity.getContentLicenseModule();
                innerModule.enable = entity.getEnable();
                innerModule.created = entity.getCreated();
                innerModule.version = entity.getVersion();
                innerModule.remove = entity.getRemove();
                // An existing row object is changed in place, while a new row joins innerModuleMap
                // only after the DB accepted it.
                this.db.save(List.of(innerModule));
                if (isNew) {
                    this.innerModuleMap.put(entity.getName(), innerModule);
                }
            } catch (Exception e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
            }
        }
        return entity;
    }

    /**
     * The argument is used as a module name, since it goes to findOne, which reads map by name.
     */
    @Override
    public void delete(String id) {
        ModuleDefinition obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    /**
     * Stamps the entity removed, drops it from every in-memory map and deletes its DB row. The
     * entry in map is removed only if it is this same instance. No files are deleted and the
     * provider is not asked to unload anything.
     */
    @Override
    public void delete(ModuleDefinition entity) {
        entity.setVersion(new Date());
        entity.setRemove(new Date());
        moduleDefinitionMap.remove(entity.getName());
        map.remove(entity.getName(), entity);
        moduleInfoMap.remove(entity.getName());
        InnerModule innerModule = this.innerModuleMap.get(entity.getName());
        if (innerModule != null) {
            try {
                this.db.delete(innerModule.id);
                this.innerModuleMap.remove(entity.getName());
            } catch (Exception e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Row layout: id, name, moduleFile, file length, file date, int-prefixed UTF-8 license text, a
     * long placeholder when ver is below 2, enable, version millis, created millis, and remove
     * millis or -1. writeUTF rejects strings longer than 65535 encoded bytes. Any exception,
     * including a null created or version date, is logged and yields null.
     */
    private byte[] toByte(Integer ver, InnerModule obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream dos = new DataOutputStream(baos)) {
            dos.writeLong(obj.getId());
            dos.writeUTF(obj.name);
            dos.writeUTF(obj.moduleFile);
            dos.writeLong(obj.moduleFileLength);
            dos.writeLong(obj.moduleFileDate);
            byte[] content = obj.contentLicenseModule.getBytes(StandardCharsets.UTF_8);
            dos.writeInt(content.length);
            dos.write(content);
            if (ver < 2) {
                dos.writeLong(-1L);
            }
            dos.writeBoolean(obj.enable);
            dos.writeLong(obj.version.getTime());
            dos.writeLong(obj.created.getTime());
            dos.writeLong(obj.remove != null ? obj.remove.getTime() : -1L);
            dos.flush();
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * Reads the fields in exactly the order toByte writes them; a stored remove of -1 becomes a
     * null remove date. Any exception, such as a truncated record, is logged and yields null.
     */
    private InnerModule fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes); DataInputStream dis = new DataInputStream(bais)) {
            InnerModule obj = new InnerModule();
            obj.id = dis.readLong();
            obj.name = dis.readUTF();
            obj.moduleFile = dis.readUTF();
            obj.moduleFileLength = dis.readLong();
            obj.moduleFileDate = dis.readLong();
            int readInt = dis.readInt();
            obj.contentLicenseModule = new String(dis.readNBytes(readInt), StandardCharsets.UTF_8);
            if (ver < 2) {
                dis.readLong();
            }
            obj.enable = dis.readBoolean();
            obj.version = new Date(dis.readLong());
            obj.created = new Date(dis.readLong());
            long remove = dis.readLong();
            if (remove != -1) {
                obj.remove = new Date(remove);
            }
            return obj;
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * Errors while closing are only logged, so stopping never throws from here.
     */
    @Override
    public void stop() {
        try {
            this.db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    /**
     * After reopening, idGenerator is reset to the DB's highest id; innerModuleMap and the
     * definition maps are left as they are.
     */
    @Override
    public void reopenDB() {
        try {
            this.db.close();
            this.db.open();
            this.idGenerator.set(db.getMaxId());
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }

    /**
     * Returns null for modules that finalUpdates did not publish, whose info could not be built,
     * or that were removed.
     */
    @Override
    public ObjectElement getInfo(ModuleDefinition moduleDefinition) {
        return moduleInfoMap.get(moduleDefinition.getName());
    }

    /**
     * The description field is taken from the help text, not from the description map. Each
     * setting lists its comma-joined validValues only when it has them. Types come from
     * lm.getTypes, which includes the default type importAsXml may have built.
     */
    private ObjectElement convert(LicenseModule lm) {
        List<ObjectField> fields = new LinkedList<>();
        fields.add(new ObjectField("uuid", lm.getUuid()));
        fields.add(new ObjectField("provider", lm.getProvider()));
        fields.add(new ObjectField("ver", lm.getVer()));
        fields.add(new ObjectField("description", getText(lm.getHelp())));
        fields.add(new ObjectField("settings", new ObjectArray(lm.getDefaultSettings().stream().map(s -> {
            ObjectElement objectElement = new ObjectElement(new ObjectField("name", s.getName()),
                    new ObjectField("type", s.getType().name()),
                    new ObjectField("value", s.getValue()),
                    new ObjectField("description", getText(s.getDescription()))
            );
            if (s.getValidValues() != null) {
                objectElement.getFields().add(new ObjectField("validValues", String.join(",", s.getValidValues())));
            }
            return objectElement;
        }).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT)));
        fields.add(new ObjectField("types", new ObjectArray(lm.getTypes().stream().map(t -> new ObjectElement(
                new ObjectField("type", t.getType()),
                new ObjectField("description", getText(t.getDescription())),
                new ObjectField("minCountSources", t.getMinCountSources()),
                new ObjectField("maxCountSources", t.getMaxCountSources()),
                new ObjectField("minCountManagedExecutionContexts", t.getMinCountManagedExecutionContexts()),
                new ObjectField("maxCountManagedExecutionContexts", t.getMaxCountManagedExecutionContexts()),
                new ObjectField("minCountManagedConfigurations", t.getMinCountManagedConfigurations()),
                new ObjectField("maxCountManagedConfigurations", t.getMaxCountManagedConfigurations()),
                new ObjectField("sources", new ObjectArray(t.getSources().stream().map(this::convert).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT)),
                new ObjectField("output", new ObjectArray(t.getOutput().stream().map(this::convert).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT)),
                new ObjectField("ecs", new ObjectArray(t.getEcs().stream().map(this::convert).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT))
        )).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT)));
        return new ObjectElement(fields);
    }

    /**
     * A count of 1 is left out and optional appears only when true. VALUE or untyped elements
     * always report a valueType (STRING when unset) and a value parsed from the stored string,
     * using "" when the value is null. Other types report their type name, only the attributes
     * that are set, and nested elements and output when they are not empty.
     */
    private ObjectElement convert(LicenseModuleTypeElement te) {
        List<ObjectField> fields = new LinkedList<>();
        if (te.getCount() != 1) fields.add(new ObjectField("count", te.getCount()));
        if (te.getOptional()) fields.add(new ObjectField("optional", te.getOptional()));
        fields.add(new ObjectField("description", getText(te.getDescription())));
        if (te.getType() == null || te.getType() == ElementType.VALUE) {
            fields.add(new ObjectField("valueType", Objects.requireNonNullElse(te.getValueType(), ValueType.STRING).name()));

            fields.add(new ObjectField("value", ModuleUtils.convertTo(Objects.requireNonNullElse(te.getValueType(), ValueType.STRING)), ValueUtils.createObjectVariableFromString(Objects.requireNonNullElse(te.getValueType(), ValueType.STRING), Objects.requireNonNullElse(te.getValue(), ""))));
        } else {
            fields.add(new ObjectField("type", te.getType().name()));
            if (te.getValueType() != null) {
                fields.add(new ObjectField("valueType", te.getValueType().name()));
            }
            if (te.getValue() != null) {
                fields.add(new ObjectField("value", te.getValue()));
            }
            if (te.getCheckValueId() != null) {
                fields.add(new ObjectField("checkValueId", te.getCheckValueId()));
            }
            if (te.getCheckSetting() != null) {
                fields.add(new ObjectField("checkSetting", te.getCheckSetting()));
            }
            if (te.getCountValueId() != null) {
                fields.add(new ObjectField("countValueId", te.getCountValueId()));
            }
            if (te.getCountSetting() != null) {
                fields.add(new ObjectField("countSetting", te.getCountSetting()));
            }
            if (te.getCountStatic() != null) {
                fields.add(new ObjectField("countStatic", te.getCountStatic()));
            }
            if (!te.getElements().isEmpty()) {
                fields.add(new ObjectField("elements", new ObjectArray(te.getElements().stream().map(this::convert).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT)));
            }
            if (!te.getOutput().isEmpty()) {
                fields.add(new ObjectField("output", new ObjectArray(te.getOutput().stream().map(this::convert).collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT)));
            }
        }
        return new ObjectElement(fields);
    }

    /**
     * Prefers the "en" text, then the first entry in the map's iteration order, then "", so {"ru":
     * x} yields x. A null map throws NullPointerException.
     */
    private String getText(Map<String, String> messages) {
        if (messages.containsKey("en")) {
            return messages.get("en");
        }
        return messages.entrySet().stream().findFirst().map(Map.Entry::getValue).orElse("");
    }
}
