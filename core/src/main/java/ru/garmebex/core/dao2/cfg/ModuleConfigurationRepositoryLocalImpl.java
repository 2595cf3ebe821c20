/*
 * Keeps module configurations in a concurrent in-memory map and mirrors them into a file-backed
 * DB, writing in batches. Reads are answered from the map only and hide entries carrying a removal
 * date. save and delete change the map at once and queue the entity or its id; sync later writes
 * the queued entities together with their current settings and variables, then deletes the queued
 * ids. init must run once containers, applications and module definitions are known: it turns the
 * ids stored in each record back into objects and hands the stored settings and variables to their
 * own repositories. toByte and fromByte define the binary record layout.
 */
package ru.garmebex.core.dao2.cfg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

public class ModuleConfigurationRepositoryLocalImpl implements ModuleConfigurationRepositoryLocal {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Record format version given to the DB; toByte writes the logger fields only when ver is at
     * least 3, and fromByte branches on ver so it can read older layouts.
     */
    private static final int DB_VER = 3;

    private final ValidateUtilsService validateUtilsService;

    /**
     * Receive the settings unpacked from configuration records in init, and supply each
     * configuration's current settings again in sync.
     */
    private final ModuleConfigurationSettingRepositoryLocal moduleConfigurationSettingRepositoryLocal;

    private final ModuleConfigurationVariableRepositoryLocal moduleConfigurationVariableRepositoryLocal;

    /**
     * When false, init returns at once and nothing is loaded from storage.
     */
    private final boolean dbLoadData;

    /**
     * When false, sync empties the queues instead of writing them.
     */
    private final boolean dbSaveData;

    /**
     * The only source for every find method; delete takes an entity out of it.
     */
    private final Map<Long, ModuleConfiguration> map;

    private final DB<ModuleConfiguration> db;

    /**
     * Entities awaiting a write by sync; one entity may be queued several times, and sync keeps
     * one entry per id.
     */
    private final Queue<ModuleConfiguration> elementsForSave;

    /**
     * Ids awaiting deletion from storage; sync handles them only after the pending saves succeed.
     */
    private final Queue<Long> elementsForRemove;

    /**
     * Time in ms of the last save or delete; sync waits until 60 s have passed since then. The
     * value 1, set here and in stop, lies far in the past, so the next sync is not held back.
     */
    private long changeElementLastTime;

    /**
     * Last id handed out; it starts at the largest stored id, so with a stored maximum of 7 the
     * first getNewId returns 8.
     */
    private final AtomicLong idGenerator;

    public ModuleConfigurationRepositoryLocalImpl(ValidateUtilsService validateUtilsService, ModuleConfigurationSettingRepositoryLocal moduleConfigurationSettingRepositoryLocal, ModuleConfigurationVariableRepositoryLocal moduleConfigurationVariableRepositoryLocal, String directoryDBConfiguration, Boolean dbLoadData, Boolean dbSaveData) throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.moduleConfigurationSettingRepositoryLocal = moduleConfigurationSettingRepositoryLocal;
        this.moduleConfigurationVariableRepositoryLocal = moduleConfigurationVariableRepositoryLocal;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
        map = new ConcurrentHashMap<>();
        // The DB is given this class's serializers, the id getter and setter, and getDate/setDate,
        // which expose the version date as a long.
        db = new DB<>(new File(directoryDBConfiguration), "Cfg", DB_VER, this::fromByte, this::toByte, ModuleConfiguration::getId, ModuleConfiguration::setId, this::getDate, this::setDate, null, null, null, null);
        // Opened here because getMaxId below reads from it.
        db.open();

        elementsForSave = new ConcurrentLinkedQueue<>();
        elementsForRemove = new ConcurrentLinkedQueue<>();
        changeElementLastTime = 1;
        idGenerator = new AtomicLong(db.getMaxId());
    }

    @Override
    public ModuleConfiguration findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ModuleConfiguration> findAll() {
        // Skips entries with a removal date and sorts by id, so every finder built on this gets an
        // ascending list.
        return map.values().stream().filter(c -> c.getRemove() == null).sorted(Comparator.comparing(ModuleConfiguration::getId)).collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfiguration> getAllSimple() {
        return findAll();
    }

    @Override
    public List<ModuleConfiguration> findByContainerId(Long containerId) {
        // Built on findAll, so removed entries are already excluded; an entry without a container
        // never matches.
        return findAll().stream().filter(a -> a.getContainer() != null && a.getContainer().getId().equals(containerId)).collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfiguration> findByModuleName(String moduleName) {
        return findAll().stream().filter(a -> a.getModule() != null && a.getModule().getName().equals(moduleName)).collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfiguration> findByApplicationId(Long applicationId) {
        return findAll().stream().filter(a -> a.getModule() != null && a.getApplication() != null && a.getApplication().getId().equals(applicationId)).collect(Collectors.toList());
    }

    @Override
    public Optional<ModuleConfiguration> findById(Long id) {
        ModuleConfiguration one = findOne(id);
        // An entry still in the map but carrying a removal date is reported as empty.
        return Optional.ofNullable(one != null && one.getRemove() == null ? one : null);
    }

    @Override
    public List<ModuleConfiguration> findByIdsAll(List<Long> ids) {
        // Ids not in the map are dropped, no removal-date filter applies, and the result follows
        // the order of the given ids.
        return ids.stream().map(map::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public ModuleConfiguration save(ModuleConfiguration entity) {
        // The map is updated at once, while the storage write waits for sync; if validation in
        // saveDirect throws, nothing is queued.
        saveDirect(entity);
        elementsForSave.add(entity);
        return entity;
    }

    /**
     * Validates the entity and stores it in memory without queuing it; init uses this so that
     * records just read from storage are not written back.
     */
    private void saveDirect(ModuleConfiguration entity) {
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        ModuleConfiguration obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(ModuleConfiguration entity) {
        // The removal date is set on the instance the caller holds, then the entry leaves the map,
        // so later finds miss it while sync deletes the id from storage.
        entity.setRemove(new Date());
        map.remove(entity.getId());
        elementsForRemove.add(entity.getId());
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void init(Map<Long, Container> containers, Map<Long, Application> applications, Map<String, ModuleDefinition> moduleDefinitions) {
        // Returns before touching storage when loading is off or no containers are given, since a
        // loaded configuration is kept only if its container is found.
        if (!dbLoadData) {
            return;
        }
        logger.debug("start init");
        if (MapUtils.isEmpty(containers)) {
            return;
        }

        // Local map that shadows the field; records reach the field only through saveDirect. If
        // reading fails, whatever was collected before the failure is still processed.
        Map<Long, ModuleConfiguration> map = new HashMap<>();
        try {
            db.getAll().stream().filter(c -> c.getRemove() == null).forEach(c -> map.put(c.getId(), c));
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
        map.forEach((k, v) -> {
            if (v == null) {
                return;
            }

            // Each stored id is turned into its object and then cleared.
            v.setContainer(containers.get(v.getInitDataContainerId()));
            v.setInitDataContainerId(null);
            v.setModule(moduleDefinitions.get(v.getInitDataModuleDefinitionId()));
            if (v.getModule() == null) {
                // предусматриваем ситуацию чтоб небыло null... когда в БД элемент с id не существующим в базе дефинишн
                v.setModule(new ModuleDefinition());
                // The placeholder is named after the stored id, so toByte writes the same id back.
                v.getModule().setName(v.getInitDataModuleDefinitionId());
            }
            v.setInitDataModuleDefinitionId(null);
            if (v.getInitDataApplicationId() != null) {
                v.setApplication(applications.get(v.getInitDataApplicationId()));
            }
            v.setInitDataApplicationId(null);
            // A configuration whose container is not found is skipped: it never enters the
            // in-memory map, and its settings and variables are not loaded.
            if (v.getContainer() == null) {
                return;
            }

            Map<String, ModuleConfigurationSetting> initDataSettings = v.getInitDataSettings() != null ? v.getInitDataSettings() : new HashMap<>();
            List<ModuleConfigurationSetting> moduleConfigurationSettings = new LinkedList<>();
            List<ModuleConfigurationSetting> moduleConfigurationSettingsNew = new LinkedList<>();
            // Settings follow the module's defaults. A stored setting with the same name is kept
            // and linked to its default; a default without one gets a new setting carrying the
            // default's type and value. Stored settings matching no default are not loaded.
            if (CollectionUtils.isNotEmpty(v.getModule().getDefaultSettings())) {
                v.getModule().getDefaultSettings().forEach(defaultElement -> {
                    ModuleConfigurationSetting moduleConfigurationSetting = initDataSettings.get(defaultElement.getName());
                    if (moduleConfigurationSetting != null) {
                        moduleConfigurationSetting.setDefaultSetting(defaultElement);
                        moduleConfigurationSettings.add(moduleConfigurationSetting);
                    } else {
                        moduleConfigurationSettingsNew.add(new ModuleConfigurationSetting(null, v, defaultElement, defaultElement.getType(), defaultElement.getValue(), new Date(), new Date()));
                    }
                });
                v.setInitDataSettings(null);
            }

            List<ModuleConfigurationVariable> moduleConfigurationVariables = v.getInitDataVariables() != null ? v.getInitDataVariables() : new ArrayList<>();
            v.setInitDataVariables(null);
            try {
                saveDirect(v);
                // Each setting and variable is saved on its own, so one failure is logged and the
                // rest still go through.
                moduleConfigurationSettings.forEach(obj -> {
                    try {
                        moduleConfigurationSettingRepositoryLocal.save(obj);
                    } catch (Exception e2) {
                        logger.error(ValueUtils.getStackTraceAsString(e2));
                    }
                });
                if (!moduleConfigurationSettingsNew.isEmpty()) {
                    // New settings are numbered after the highest id among the kept ones, starting
                    // at 1 when there are none; kept ids 4 and 9 give new ids 10 and 11.
                    AtomicLong maxId = new AtomicLong(moduleConfigurationSettings.stream().filter(s -> Objects.nonNull(s.getId())).mapToLong(ModuleConfigurationSetting::getId).max().orElse(0));
                    moduleConfigurationSettingsNew.forEach(s -> {
                        s.setId(maxId.incrementAndGet());
                        try {
                            moduleConfigurationSettingRepositoryLocal.save(s);
                        } catch (Exception e2) {
                            logger.error(ValueUtils.getStackTraceAsString(e2));
                        }
                    });
                }
                moduleConfigurationVariables.forEach(obj -> {
                    try {
                        moduleConfigurationVariableRepositoryLocal.save(obj);
                    } catch (Exception e2) {
                        logger.error(ValueUtils.getStackTraceAsString(e2));
                    }
                });
            } catch (Exception e1) {
                logger.debug(ValueUtils.getStackTraceAsString(e1));
                // Reached when saveDirect rejects the configuration, because the inner saves catch
                // their own errors. The record is marked removed and its id queued, so sync
                // deletes it from storage.
                delete(v);
            }

        });
        logger.debug("stop init");
    }

    /**
     * сохранение изменённых элементов в хранилище вместе с их настройками и переменными, удаление удалённых
     */
    @Override
    public void sync() {
        // With saving off, the queues are emptied so they do not keep growing.
        if (!dbSaveData) {
            elementsForSave.clear();
            elementsForRemove.clear();
            return;
        }
        // Writes are held back until 60 s have passed without a save or delete, so a burst of
        // changes goes out in one batch.
        if ((System.currentTimeMillis() - changeElementLastTime) < 60_000) {
            return;
        }
        logger.debug("start sync");
        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove)) {
            return;
        }

        // Only the entries queued before this point are taken; entities queued while sync runs
        // wait for the next call. Repeats of one id collapse into the last one polled.
        int size = elementsForSave.size();
        Map<Long, ModuleConfiguration> lstSave = new HashMap<>();
        for (int i = 0; i < size; i++) {
            ModuleConfiguration o = elementsForSave.poll();
            if (o == null) {
                break;
            }
            lstSave.put(o.getId(), o);
        }

        List<ModuleConfiguration> listSave = new ArrayList<>(lstSave.values());
        listSave.forEach(c -> {
            // Each record gets a snapshot of its settings, keyed by default setting name, and of
            // its variables, so toByte stores them inside the configuration's record.
            c.setInitDataSettings(moduleConfigurationSettingRepositoryLocal.findByConfigurationId(c.getId()).stream().collect(Collectors.toMap(s -> s.getDefaultSetting().getName(), s -> s)));
            c.setInitDataVariables(moduleConfigurationVariableRepositoryLocal.findByConfigurationId(c.getId()));
        });

        try {
            db.save(listSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(listSave);
            return;
        }

        // Removals are bounded the same way; an id whose delete fails is queued again for the next
        // sync.
        int size2 = elementsForRemove.size();
        Set<Long> lstRemove = new HashSet<>();
        for (int i = 0; i < size2; i++) {
            lstRemove.add(elementsForRemove.poll());
        }
        for (Long id : lstRemove) {
            try {
                db.delete(id);
            } catch (Throwable e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
                elementsForRemove.add(id);
            }
        }
        logger.debug("stop sync");
    }

    @Override
    public void markChanged(long id) {
        // Queues the entity in the map without validating it. changeElementLastTime is not
        // touched, so sync's 60 s wait still counts from the last save or delete.
        ModuleConfiguration moduleConfiguration = map.get(id);
        if (moduleConfiguration != null) {
            elementsForSave.add(moduleConfiguration);
        }
    }

    @Override
    public void stop() {
        // Resetting the change time lets this final sync write at once instead of waiting out the
        // 60 s; the DB is closed only after it.
        changeElementLastTime = 1;
        try {
            sync();
            db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    /**
     * Layout: id, container id, application id or -1, module name, name, description, the three
     * sizes, the system-data flag, the logger type ordinal and flag when ver is at least 3,
     * enable, version, created, removal time or -1, then the counted settings and variables. Any
     * exception, including a string too long for writeUTF, is logged and null is returned.
     */
    private byte[] toByte(Integer ver, ModuleConfiguration c) {
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos)) {
                dos.writeLong(c.getId());
                // Falls back to the stored ids when init has not linked the objects, so such a
                // record is written back unchanged.
                dos.writeLong(c.getContainer() != null ? c.getContainer().getId() : c.getInitDataContainerId());
                dos.writeLong(c.getApplication() != null ? c.getApplication().getId() : c.getInitDataApplicationId() != null ? c.getInitDataApplicationId() : -1);
                dos.writeUTF(c.getModule() != null ? c.getModule().getName() : c.getInitDataModuleDefinitionId());
                dos.writeUTF(c.getName());
                // A null description is written as an empty string and read back as empty, not
                // null.
                dos.writeUTF(StringUtils.defaultString(c.getDescription()));
                dos.writeLong(c.getDataSavePeriod());
                dos.writeLong(c.getBufferSize());
                dos.writeLong(c.getThreadBufferSize());
                dos.writeBoolean(c.getGenerateSystemData());
                if (ver >= 3) {
                    // Enums are stored by ordinal, so reordering LoggerType or ValueType constants
                    // changes the meaning of existing records.
                    dos.writeInt(c.getLoggerType().ordinal());
                    dos.writeBoolean(c.getLogErrors());
                }
                dos.writeBoolean(c.getEnable());
                dos.writeLong(c.getVersion().getTime());
                dos.writeLong(c.getCreated().getTime());
                dos.writeLong(c.getRemove() != null ? c.getRemove().getTime() : -1);

                Map<String, ModuleConfigurationSetting> initDataSettings = c.getInitDataSettings();
                dos.writeInt(initDataSettings != null ? initDataSettings.size() : 0);
                if (initDataSettings != null) {
                    for (Map.Entry<String, ModuleConfigurationSetting> entry : initDataSettings.entrySet()) {
                        ModuleConfigurationSetting s = entry.getValue();
                        dos.writeLong(s.getId());
                        // The name comes from the linked default setting, otherwise from the map
                        // key loaded from storage.
                        dos.writeUTF(s.getDefaultSetting() != null ? s.getDefaultSetting().getName() : entry.getKey());
                        dos.writeInt(s.getType().ordinal());
                        // A setting without a value has no data; its length is written as -1.
                        dos.writeInt(s.getData() != null ? s.getData().length : -1);
                        if (s.getData() != null) {
                            dos.write(s.getData());
                        }
                        dos.writeLong(s.getVersion().getTime());
                        dos.writeLong(s.getCreated().getTime());
                    }
                }

                List<ModuleConfigurationVariable> initDataVariables = c.getInitDataVariables();
                dos.writeInt(initDataVariables != null ? initDataVariables.size() : 0);
                if (initDataVariables != null) {
                    for (ModuleConfigurationVariable v : initDataVariables) {
                        dos.writeLong(v.getId());
                        dos.writeUTF(v.getName());
                        dos.writeInt(v.getType().ordinal());
                        dos.writeInt(v.getData() != null ? v.getData().length : -1);
                        if (v.getData() != null) {
                            dos.write(v.getData());
                        }
                        dos.writeLong(v.getVersion().getTime());
                        dos.writeLong(v.getCreated().getTime());
                    }
                }

                dos.flush();
                baos.flush();
                return baos.toByteArray();
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * Reads the fields in the order toByte writes them. Only the stored ids are set, not the
     * container, application or module objects, which init links later. Errors are logged and null
     * is returned.
     */
    private ModuleConfiguration fromByte(Integer ver, byte[] bytes) {
        try {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream dis = new DataInputStream(bais)) {
                ModuleConfiguration obj = new ModuleConfiguration();
                obj.setId(dis.readLong());
                obj.setInitDataContainerId(dis.readLong());
                long applicationId = dis.readLong();
                if (applicationId != -1) {
                    obj.setInitDataApplicationId(applicationId);
                }
                obj.setInitDataModuleDefinitionId(dis.readUTF());
                obj.setName(dis.readUTF());
                obj.setDescription(dis.readUTF());
                obj.setDataSavePeriod(dis.readLong());
                obj.setBufferSize(dis.readLong());
                // Records with ver below 2 have no thread buffer size, so the buffer size stands
                // in for it: a stored bufferSize of 100 gives a threadBufferSize of 100.
                if (ver >= 2) {
                    obj.setThreadBufferSize(dis.readLong());
                } else {
                    obj.setThreadBufferSize(obj.getBufferSize());
                }
                obj.setGenerateSystemData(dis.readBoolean());
                if (ver >= 3) {
                    obj.setLoggerType(LoggerType.values()[dis.readInt()]);
                    obj.setLogErrors(dis.readBoolean());
                }
                obj.setEnable(dis.readBoolean());
                obj.setVersion(new Date(dis.readLong()));
                obj.setCreated(new Date(dis.readLong()));
                // -1 means the configuration was not removed.
                long removed = dis.readLong();
                if (removed != -1) {
                    obj.setRemove(new Date(removed));
                }

                int moduleConfigurationSettingsSize = dis.readInt();
                // A count of 0 leaves initDataSettings null rather than an empty map; init treats
                // null as no stored settings.
                if (moduleConfigurationSettingsSize > 0) {
                    Map<String, ModuleConfigurationSetting> moduleConfigurationSettings = new HashMap<>();
                    for (int i = 0; i < moduleConfigurationSettingsSize; i++) {
                        ModuleConfigurationSetting v = new ModuleConfigurationSetting();
                        v.setId(dis.readLong());
                        // Each loaded setting points back to the configuration being read.
                        v.setCfg(obj);
                        String name = dis.readUTF();
                        v.setType(ValueType.values()[dis.readInt()]);
                        // The data is prefixed with its length as an int, the same way toByte
                        // writes it; -1 stands for no value.
                        int length = dis.readInt();
                        v.setData(length >= 0 ? dis.readNBytes(length) : null);
                        v.setVersion(new Date(dis.readLong()));
                        v.setCreated(new Date(dis.readLong()));
                        moduleConfigurationSettings.put(name, v);
                    }
                    obj.setInitDataSettings(moduleConfigurationSettings);
                }

                int moduleConfigurationVariablesSize = dis.readInt();
                if (moduleConfigurationVariablesSize > 0) {
                    List<ModuleConfigurationVariable> moduleConfigurationVariables = new LinkedList<>();
                    for (int i = 0; i < moduleConfigurationVariablesSize; i++) {
                        ModuleConfigurationVariable v = new ModuleConfigurationVariable();
                        v.setId(dis.readLong());
                        v.setCfg(obj);
                        v.setName(dis.readUTF());
                        v.setType(ValueType.values()[dis.readInt()]);
                        int length = dis.readInt();
                        v.setData(length >= 0 ? dis.readNBytes(length) : null);
                        v.setVersion(new Date(dis.readLong()));
                        v.setCreated(new Date(dis.readLong()));
                        moduleConfigurationVariables.add(v);
                    }
                    obj.setInitDataVariables(moduleConfigurationVariables);
                }
                return obj;
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * The version date is handed to the DB as epoch milliseconds, and setDate below turns it back
     * into a Date.
     */
    private Long getDate(ModuleConfiguration obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(ModuleConfiguration obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        // The atomic increment means concurrent callers never receive the same id.
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            db.close();
            db.open();
            // Raised to the reopened storage's max, never lowered: ids handed out since the last
            // sync are not stored yet.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }

}
