/*
 * Keeps Application entities in an in-memory concurrent cache and persists them to a linear
 * on-disk DB as versioned binary records. Loading happens in two phases: init reads the stored
 * records into a staging map and links containers, parents and change elements, and then initEnd
 * resolves execution contexts and settings by id and empties the staging map. Saves and deletes
 * update the cache at once and are queued. sync writes the queued saves and then the queued
 * removals, but only after at least a minute with no recorded change; stop forces a final flush.
 * toByte and fromByte define the record layout and branch on the format version, so records
 * written in older formats can still be read.
 */
package ru.garmebex.core.dao2.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
import ru.garmebex.core.dao2.utils.MessageRepositoryLocal;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.app.ApplicationChangeElement;
import ru.garmebex.core.dto.entity.app.ApplicationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

public class ApplicationRepositoryLocalImpl implements ApplicationRepositoryLocal {
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Format version handed to the DB. toByte and fromByte receive a version number and branch on
     * it (for example at 4, 6, 7 and 8), so any layout change has to be gated the same way in both
     * methods.
     */
    private static final int DB_VER = 8;

    private final ValidateUtilsService validateUtilsService;
    private final MessageRepositoryLocal messageRepository;
    private final ApplicationChangeElementRepositoryLocal applicationChangeElementRepositoryLocal;
    private final ApplicationSettingRepositoryLocal applicationSettingRepositoryLocal;
    /**
     * When false, init and initEnd return at once and the cache starts empty.
     */
    private final boolean dbLoadData;
    /**
     * When false, sync empties both queues on every call and writes nothing.
     */
    private final boolean dbSaveData;
    /**
     * Live store behind every finder; delete removes entries from it, so only cached entities are
     * ever returned.
     */
    private final Map<Long, Application> cache;
    /**
     * Plain staging map that only init fills and only initEnd reads and clears, keyed by stored
     * id.
     */
    private final Map<Long, Application> map;
    private final DB<Application> db;
    /**
     * May hold the same entity several times (from save and markChanged); sync collapses the
     * repeats by id.
     */
    private final Queue<Application> elementsForSave;
    /**
     * Ids waiting for deletion on disk; sync handles them only after the queued saves have been
     * written.
     */
    private final Queue<Long> elementsForRemove;
    /**
     * Time in ms of the last save or delete; sync waits until 60 seconds have passed since it. The
     * values 1 here and in stop make the wait already over.
     */
    private long changeElementLastTime;
    /**
     * Seeded from the highest stored id, so getNewId continues after it: with a stored maximum of
     * 41 the next id is 42.
     */
    private final AtomicLong idGenerator;

    public ApplicationRepositoryLocalImpl(ValidateUtilsService validateUtilsService,
                                          MessageRepositoryLocal messageRepository,
                                          ApplicationChangeElementRepositoryLocal applicationChangeElementRepositoryLocal,
                                          ApplicationSettingRepositoryLocal applicationSettingRepositoryLocal,
                                          String directoryDBApplication,
                                          Boolean dbLoadData,
                                          Boolean dbSaveData) throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.messageRepository = messageRepository;
        this.applicationChangeElementRepositoryLocal = applicationChangeElementRepositoryLocal;
        this.applicationSettingRepositoryLocal = applicationSettingRepositoryLocal;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;

        cache = new ConcurrentHashMap<>();
        map = new HashMap<>();

        // The DB gets the serializer pair, the id accessors and getDate/setDate, which map the
        // record date onto the application's version timestamp.
        db = new DB<>(new File(directoryDBApplication), "Application", DB_VER, this::fromByte, this::toByte,
                Application::getId, Application::setId, this::getDate, this::setDate, null, null, null, null);
        // The DB is opened before getMaxId is read below, so the seed reflects the records on
        // disk.
        db.open();
        elementsForSave = new ConcurrentLinkedQueue<>();
        elementsForRemove = new ConcurrentLinkedQueue<>();

        changeElementLastTime = 1;
        idGenerator = new AtomicLong(db.getMaxId());
    }

    @Override
    public Application findOne(Long id) {
        // Reads only the cache, so staged records not yet linked and deleted entities come back as
        // null.
        return cache.get(id);
    }

    @Override
    public List<Application> findAll() {
        // Returns a new list sorted by ascending id. The remove filter drops cached entities whose
        // removal date is set.
        return cache.values().stream()
                .filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(Application::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<Application> findAllByParentIsNullAndRemoveIsNull() {
        return cache.values().stream()
                .filter(c -> c.getParent() == null && c.getRemove() == null)
                .sorted(Comparator.comparing(Application::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<Application> findAllByParentIdAndRemoveIsNull(Long parentId) {
        // Parent ids are compared with equals, so boxed Long values match by value and not by
        // reference.
        return cache.values().stream()
                .filter(c -> c.getParent() != null
                        && c.getParent().getId().equals(parentId)
                        && c.getRemove() == null)
                .sorted(Comparator.comparing(Application::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<Application> findAllByContainerIdAndRemoveIsNull(Long containerId) {
        return cache.values().stream()
                .filter(c -> c.getContainer() != null
                        && c.getContainer().getId().equals(containerId)
                        && c.getRemove() == null)
                .sorted(Comparator.comparing(Application::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<Application> findAllByAutoStartUpIsTrue() {
        // The method name omits the removal condition, but the filter still drops removed
        // entities.
        return cache.values().stream()
                .filter(c -> c.getAutoStartUp() && c.getRemove() == null)
                .sorted(Comparator.comparing(Application::getId))
                .collect(Collectors.toList());
    }

    @Override
    public Application save(Application entity) {
        // The cache is updated and validated at once, but the disk write waits for sync. An
        // exception from validation propagates before anything is queued.
        saveDirect(entity);
        elementsForSave.add(entity);
        return entity;
    }

    private void saveDirect(Application entity) {
        // Both checks run before the cache is touched, so an entity that fails them leaves the
        // cache unchanged.
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(cache, entity.getId(), entity);
        // Each change pushes the next sync that writes anything 60 seconds further away.
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        // An id that is not in the cache is ignored.
        Application obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(Application entity) {
        // Marks the entity itself as removed, so the object still held by callers carries the
        // date. The disk delete runs in sync after any queued saves.
        entity.setRemove(new Date());
        cache.remove(entity.getId());
        elementsForRemove.add(entity.getId());
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void init(Map<Long, Container> containers) {
        if (!dbLoadData) {
            return;
        }
        logger.debug("start init");
        // Every application needs a matching container to be cached below, so an empty container
        // map means nothing is loaded.
        if (MapUtils.isEmpty(containers)) {
            return;
        }
        try {
            // Only records without a removal date are staged. If getAll fails, the error is logged
            // and map keeps whatever was already put into it.
            db.getAll().stream()
                    .filter(c -> c.getRemove() == null)
                    .forEach(a -> map.put(a.getId(), a));
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }

        map.forEach((k, v) -> {
            if (v == null) return;
            // The stored container id is resolved and then cleared. Applications whose container
            // is not found return here: they are not cached, and their parent and change elements
            // are not processed.
            v.setContainer(containers.get(v.getInitDataContainerId()));
            v.setInitDataContainerId(null);
            if (v.getContainer() == null) {
                return;
            }
            if (v.getInitDataParentId() != null) {
                // The parent is looked up among the staged records only, so a parent that was
                // removed or not stored leaves parent null.
                v.setParent(map.get(v.getInitDataParentId()));
            }
            v.setInitDataParentId(null);
            try {
                // saveDirect and not save: the data came from disk, so it is cached without being
                // queued for another write. A validation failure is logged and the change elements
                // are still handed on.
                saveDirect(v);
            } catch (Exception e) {
                logger.debug(ValueUtils.getStackTraceAsString(e));
            }

            List<ApplicationChangeElement> applicationChangeElements = v.getInitDataApplicationChangeElements();
            if (CollectionUtils.isNotEmpty(applicationChangeElements)) {
                // Change elements move to their own repository and are dropped from the
                // application. sync copies them back into the application before each write.
                applicationChangeElements.forEach(applicationChangeElementRepositoryLocal::save);
                v.setInitDataApplicationChangeElements(null);
            }
        });

        logger.debug("stop init");
    }

    @Override
    public void initEnd(Map<Long, ModuleConfiguration> moduleConfiguration,
                        Map<Long, ExecutionContext> executionContexts,
                        Map<Long, ModuleConfigurationSetting> moduleConfigurationSettings,
                        Map<Long, ModuleConfigurationVariable> moduleConfigurationVariables) {
        if (!dbLoadData) {
            return;
        }
        logger.debug("start initEnd");
        // Returns when both lookup maps are empty; in that case the staging map is not cleared.
        if (MapUtils.isEmpty(executionContexts) && MapUtils.isEmpty(moduleConfigurationSettings)) {
            return;
        }

        // Highest setting id over all staged applications, counting both linked settings and
        // staged ones. It is used to number settings read without an id: if the largest ids seen
        // are 7 and 5, the first setting without an id gets 8.
        AtomicLong lastIdSetting = new AtomicLong();
        map.forEach((id, application) -> {
            long maxId = application.getSettings().stream()
                    .filter(s -> s.getId() != null)
                    .mapToLong(ModuleConfigurationSetting::getId)
                    .max()
                    .orElse(0);
            if (application.getInitDataApplicationSettings() != null) {
                long maxId2 = application.getInitDataApplicationSettings().stream()
                        .filter(s -> s.getId() != null)
                        .mapToLong(ApplicationSetting::getId)
                        .max()
                        .orElse(0);
                if (maxId < maxId2) {
                    maxId = maxId2;
                }
            }
            if (lastIdSetting.get() < maxId) {
                lastIdSetting.set(maxId);
            }
        });
        // Second pass: resolves the stored ids of each staged application. Any exception drops the
        // application through delete.
        map.forEach((id, application) -> {
            if (application == null) {
                return;
            }
            try {
                // Each of the five execution-context lists follows the same pattern. Ids are
                // looked up in executionContexts, unknown ids are dropped silently, and the id
                // list is cleared only when it was not empty.
                if (CollectionUtils.isNotEmpty(application.getInitDataExecutionContextsForPostInstall())) {
                    application.getInitDataExecutionContextsForPostInstall().forEach(i -> {
                        ExecutionContext executionContext = executionContexts.get(i);
                        if (executionContext != null) {
                            application.getExecutionContextsForPostInstall().add(executionContext);
                        }
                    });
                    application.setInitDataExecutionContextsForPostInstall(null);
                }
                if (CollectionUtils.isNotEmpty(application.getInitDataExecutionContextsForStart())) {
                    application.getInitDataExecutionContextsForStart().forEach(i -> {
                        ExecutionContext executionContext = executionContexts.get(i);
                        if (executionContext != null) {
                            application.getExecutionContextsForStart().add(executionContext);
                        }
                    });
                    application.setInitDataExecutionContextsForStart(null);
                }
                if (CollectionUtils.isNotEmpty(application.getInitDataExecutionContextsForPreStop())) {
                    application.getInitDataExecutionContextsForPreStop().forEach(i -> {
                        ExecutionContext executionContext = executionContexts.get(i);
                        if (executionContext != null) {
                            application.getExecutionContextsForPreStop().add(executionContext);
                        }
                    });
                    application.setInitDataExecutionContextsForPreStop(null);
                }
                if (CollectionUtils.isNotEmpty(application.getInitDataExecutionContextsForPreRemove())) {
                    application.getInitDataExecutionContextsForPreRemove().forEach(i -> {
                        ExecutionContext executionContext = executionContexts.get(i);
                        if (executionContext != null) {
                            application.getExecutionContextsForPreRemove().add(executionContext);
                        }
                    });
                    application.setInitDataExecutionContextsForPreRemove(null);
                }
                // fromByte fills this list only for format 2 and later.
                if (CollectionUtils.isNotEmpty(application.getInitDataExecutionContextsSystem())) {
                    application.getInitDataExecutionContextsSystem().forEach(i -> {
                        ExecutionContext executionContext = executionContexts.get(i);
                        if (executionContext != null) {
                            application.getExecutionContextsSystem().add(executionContext);
                        }
                    });
                    application.setInitDataExecutionContextsSystem(null);
                }

                List<ApplicationSetting> applicationSettings = application.getInitDataApplicationSettings();
                if (CollectionUtils.isNotEmpty(applicationSettings)) {
                    applicationSettings.forEach(as -> {
                        try {
                            if (as.getId() == null) {
                                // A setting without an id gets the next value after the highest
                                // one seen in the first pass.
                                as.setId(lastIdSetting.incrementAndGet());
                            }

                            as.setApplication(application);
                            // The target is resolved from the map that matches the type. If the
                            // lookup misses, the return leaves only this setting's lambda: the
                            // setting is not saved and keeps its initDataTargetId.
                            switch (as.getType()) {
                                case SETTING:
                                    as.setSetting(moduleConfigurationSettings.get(as.getInitDataTargetId()));
                                    if (as.getSetting() == null) return;
                                    // Only an empty description is filled. It gets copies of the
                                    // default setting's description messages, each saved again
                                    // under a key built for this application setting.
                                    if (as.getDescription().isEmpty() && as.getSetting() != null) {
                                        String key = CommonStrings.constructMessageKeyForApplicationSettingDescription(as);
                                        as.setDescription(as.getSetting().getDefaultSetting().getDescription().stream()
                                                .map(m -> messageRepository.save(new Message(key, m.getLocale(), m.getValue()))).collect(Collectors.toList()));
                                    }
                                    break;
                                case VARIABLE:
                                    as.setVariable(moduleConfigurationVariables.get(as.getInitDataTargetId()));
                                    if (as.getVariable() == null) return;
                                    break;
                                case WORK_DIRECTORY:
                                    as.setConfiguration(moduleConfiguration.get(as.getInitDataTargetId()));
                                    if (as.getConfiguration() == null) return;
                                    break;
                            }
                            as.setInitDataTargetId(null);
                            if (as.getInitDataEcForExecId() != null) {
                                as.setEcForExec(executionContexts.get(as.getInitDataEcForExecId()));
                                as.setInitDataEcForExecId(null);
                            }
                            // The generated name joins the id and the target's name as a string:
                            // id 12 with a variable named "port" gives "12port".
                            if (as.getName() == null) {
                                as.setName(as.getId() + (as.getSetting() != null ? as.getSetting().getDefaultSetting().getName() :
                                        as.getVariable() != null ? as.getVariable().getName() : null));
                            }
                            // Errors are caught per setting, so one setting that fails does not
                            // stop the others or the application.
                            applicationSettingRepositoryLocal.save(as);
                        } catch (Exception e) {
                            logger.error(ValueUtils.getStackTraceAsString(e));
                        }
                    });
                }
                // Staged settings that failed to resolve are dropped here as well. The next sync
                // writes back only the settings the settings repository holds for this
                // application.
                application.setInitDataApplicationSettings(null);

                saveDirect(application);
            } catch (Exception e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
                // An application that fails to link is marked removed, taken out of the cache and
                // queued, so the next sync deletes its record from disk.
                delete(application);
            }
        });
        // Staged references are no longer needed once linking ends; findOne and the finders never
        // read this map.
        map.clear();
        logger.debug("stop initEnd");
    }

    @Override
    public void sync() {
        if (!dbSaveData) {
            // The queues are cleared so they do not grow without limit when writes are turned off.
            elementsForSave.clear();
            elementsForRemove.clear();
            return;
        }
        // Waits for 60 seconds of quiet: a change at time t makes a sync at t+30s return here and
        // a sync at t+61s proceed. stop sets the timestamp to 1 to skip the wait.
        if (System.currentTimeMillis() - changeElementLastTime < 60_000L) {
            return;
        }
        logger.debug("start sync");
        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove)) {
            return;
        }
        // Only as many entries as the queue holds now are taken, so items added meanwhile wait for
        // the next call. The null check ends the loop early if another thread drained the queue.
        int size = elementsForSave.size();
        Map<Long, Application> lstSave = new HashMap<>();
        for (int i = 0; i < size; i++) {
            Application a = elementsForSave.poll();
            if (a == null) {
                break;
            }
            // Keyed by id, so repeated entries for one application are written once, and the last
            // one taken wins.
            lstSave.put(a.getId(), a);
        }

        List<Application> listSave = new ArrayList<>(lstSave.values());

        // toByte writes the staged change-element and setting lists, not live links, so the
        // current data is copied in from both repositories first. These fields stay set on the
        // cached entity afterwards.
        listSave.forEach(a -> {
            a.setInitDataApplicationChangeElements(applicationChangeElementRepositoryLocal.findByApplicationId(a.getId()));
            a.setInitDataApplicationSettings(applicationSettingRepositoryLocal.findByApplicationId(a.getId()));
        });

        try {
            // All pending saves go in one batch call.
            db.save(listSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(listSave);
            return;
        }

        // Drained the same way as the saves. The set removes duplicate ids, and each failed delete
        // is queued again on its own.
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
        // Queues a cached application for writing without updating changeElementLastTime, so it
        // does not delay sync. Ids not in the cache are ignored.
        Application application = cache.get(id);
        if (application != null) {
            elementsForSave.add(application);
        }
    }

    @Override
    public void stop() {
        // Resetting the timestamp skips the 60-second wait, so the final sync writes at once. An
        // exception thrown out of sync also skips db.close.
        changeElementLastTime = 1;
        try {
            sync();
            db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    /**
     * The write order here is the record layout; fromByte must read the same fields in the same
     * order under the same version checks. ver is the format version the DB passes in.
     */
    private byte[] toByte(Integer ver, Application obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
            dos.writeLong(obj.getId());
            // Falls back to the staged container id when the application has not been linked, so
            // records not yet linked keep their reference.
            dos.writeLong(obj.getContainer() != null ? obj.getContainer().getId() : obj.getInitDataContainerId());
            // -1 marks "no parent"; fromByte leaves the parent id unset when it reads -1.
            dos.writeLong(obj.getParent() != null ? obj.getParent().getId() : (obj.getInitDataParentId() != null ? obj.getInitDataParentId() : -1));
            // writeUTF uses modified UTF-8 and throws for strings longer than 65535 encoded bytes;
            // that error ends up in the catch below.
            dos.writeUTF(obj.getName());
            dos.writeUTF(obj.getVer());
            // OS and architecture are stored as enum ordinals, so reordering either enum changes
            // what stored records decode to.
            if (ver >= 6) {
                dos.writeInt(obj.getOs().ordinal());
                dos.writeInt(obj.getArch().ordinal());
            }
            // defaultString turns null into "", so these optional fields read back as empty
            // strings, not null.
            dos.writeUTF(StringUtils.defaultString(obj.getAuthor()));
            dos.writeUTF(StringUtils.defaultString(obj.getContacts()));
            dos.writeUTF(StringUtils.defaultString(obj.getHomePage()));
            dos.writeUTF(StringUtils.defaultString(obj.getCategories()));
            dos.writeLong(obj.getDate().getTime());
            dos.writeBoolean(obj.getThreadSafe());
            dos.writeBoolean(obj.getAutoStartUp());
            // -1 means no icon. fromByte reads the bytes only for a length above 0, so an empty
            // icon reads back as null.
            dos.writeInt(obj.getIcon() != null ? obj.getIcon().length : -1);
            if (obj.getIcon() != null) {
                dos.write(obj.getIcon());
            }
            if (ver < 7) {
                dos.writeLong(-1L);// placeholder for a field of older formats
            }
            dos.writeBoolean(obj.getEnable());
            dos.writeLong(obj.getVersion().getTime());
            dos.writeLong(obj.getCreated().getTime());
            // -1 means not removed, mirrored in fromByte.
            dos.writeLong(obj.getRemove() != null ? obj.getRemove().getTime() : -1);
            writeMessages(dos, obj.getCopyrightAndLicense());
            writeMessages(dos, obj.getDescription());

            List<ApplicationChangeElement> applicationChangeElements = obj.getInitDataApplicationChangeElements();
            // Count prefix, 0 when the staged list is null.
            dos.writeInt(applicationChangeElements != null ? applicationChangeElements.size() : 0);
            if (applicationChangeElements != null) {
                for (ApplicationChangeElement ce : applicationChangeElements) {
                    dos.writeLong(ce.getId());
                    dos.writeInt(ce.getType().ordinal());
                    dos.writeInt(ce.getAction().ordinal());
                    dos.writeLong(ce.getTargetId());
                    dos.writeInt(ce.getPosition());
                    // Formats before 4 use writeUTF. Later formats write each value as a
                    // length-prefixed UTF-8 byte array, which removes the 65535-byte limit.
                    if (ver < 4) {
                        dos.writeUTF(ce.getValue());
                        dos.writeUTF(StringUtils.defaultString(ce.getPreviousValue()));
                    } else {
                        byte[] bytes = ce.getValue().getBytes(StandardCharsets.UTF_8);
                        dos.writeInt(bytes.length);
                        dos.write(bytes);
                        byte[] bytesPrev = StringUtils.defaultString(ce.getPreviousValue()).getBytes(StandardCharsets.UTF_8);
                        dos.writeInt(bytesPrev.length);
                        dos.write(bytesPrev);
                    }
                }
            }
            // Only execution contexts without a removal date are stored. saveLst falls back to the
            // staged ids when none are linked.
            List<ExecutionContext> executionContextsForPostInstall = obj.getExecutionContextsForPostInstall().stream().filter(ec -> ec.getRemove() == null).collect(Collectors.toList());
            saveLst(dos, (List) executionContextsForPostInstall, obj.getInitDataExecutionContextsForPostInstall());
            List<ExecutionContext> executionContextsForStart = obj.getExecutionContextsForStart().stream().filter(ec -> ec.getRemove() == null).collect(Collectors.toList());
            saveLst(dos, (List) executionContextsForStart, obj.getInitDataExecutionContextsForStart());
            List<ExecutionContext> executionContextsForPreStop = obj.getExecutionContextsForPreStop().stream().filter(ec -> ec.getRemove() == null).collect(Collectors.toList());
            saveLst(dos, (List) executionContextsForPreStop, obj.getInitDataExecutionContextsForPreStop());
            List<ExecutionContext> executionContextsForPreRemove = obj.getExecutionContextsForPreRemove().stream().filter(ec -> ec.getRemove() == null).collect(Collectors.toList());
            saveLst(dos, (List) executionContextsForPreRemove, obj.getInitDataExecutionContextsForPreRemove());
            List<ExecutionContext> executionContextsSystem = obj.getExecutionContextsSystem().stream().filter(ec -> ec.getRemove() == null).collect(Collectors.toList());
            saveLst(dos, (List) executionContextsSystem, obj.getInitDataExecutionContextsSystem());

            List<ApplicationSetting> applicationSettings = obj.getInitDataApplicationSettings();
            dos.writeInt(applicationSettings != null ? applicationSettings.size() : 0);
            if (applicationSettings != null) {
                for (ApplicationSetting as : applicationSettings) {
                    // -1 stands for a missing id; fromByte reads it back as null, and initEnd then
                    // assigns a fresh id.
                    dos.writeLong(as.getId() != null ? as.getId() : -1);
                    dos.writeUTF(StringUtils.defaultString(as.getName()));
                    // Format 8 writes the type ordinal and then the matching target id. Older
                    // formats write only a flag that is true when a setting is present or no
                    // variable is, and fromByte reads true as SETTING. So a work-directory entry
                    // reads back as SETTING under those formats.
                    if (ver >= 8) {
                        dos.writeInt(as.getType().ordinal());
                        switch (as.getType()) {
                            case WORK_DIRECTORY:
                                dos.writeLong(as.getConfiguration() != null ? as.getConfiguration().getId() :
                                        (as.getInitDataTargetId() != null ? as.getInitDataTargetId() : -1));
                                break;
                            case VARIABLE:
                                dos.writeLong(as.getVariable() != null ? as.getVariable().getId() :
                                        (as.getInitDataTargetId() != null ? as.getInitDataTargetId() : -1));
                                break;
                            case SETTING:
                                dos.writeLong(as.getSetting() != null ? as.getSetting().getId() :
                                        (as.getInitDataTargetId() != null ? as.getInitDataTargetId() : -1));
                                break;
                        }
                    } else {
                        dos.writeBoolean(as.getSetting() != null || as.getVariable() == null);
                        dos.writeLong(as.getSetting() != null ? as.getSetting().getId() :
                                (as.getVariable() != null ? as.getVariable().getId() :
                                        (as.getInitDataTargetId() != null ? as.getInitDataTargetId() : -1)));
                    }
                    dos.writeBoolean(as.getTransients());
                    dos.writeBoolean(as.getVisible());
                    // -1 means no execution context to run; fromByte turns it into a null staged
                    // id.
                    dos.writeLong(as.getEcForExec() != null ? as.getEcForExec().getId() : -1);
                    writeMessages(dos, as.getDescription());
                }
            }
            // Pushes any buffered bytes into baos before the array is taken.
            dos.flush();
            baos.flush();
            byte[] bytes = baos.toByteArray();
            return bytes;
        } catch (Exception e) {
            // Any failure while encoding is logged and null is returned to the DB in place of
            // bytes.
            logger.error("error", e);
        }
        return null;
    }

    private void writeMessages(DataOutputStream dos, List<Message> messages) throws IOException {
        // Count first, then code, locale and value for each message, the same order readMessages
        // reads.
        dos.writeInt(messages.size());
        for (Message m : messages) {
            dos.writeUTF(m.getCode());
            dos.writeUTF(m.getLocale());
            dos.writeUTF(m.getValue());
        }
    }

    private void saveLst(DataOutputStream dos, List<IId> list, List<Long> ids) throws IOException {
        // When nothing is linked but staged ids exist (the application has not been through
        // initEnd), the staged ids are written instead. Live [] with staged [4, 9] writes 2, 4, 9,
        // while live [] with staged null writes only 0.
        if (list.isEmpty() && ids != null) {
            dos.writeInt(ids.size());
            if (!ids.isEmpty()) {
                for (Long id : ids) {
                    dos.writeLong(id);
                }
            }
        } else {
            dos.writeInt(list.size());
            for (IId o : list) {
                dos.writeLong(o.getId());
            }
        }
    }

    /**
     * Rebuilds an application from one record, following toByte's order. References come back only
     * as staged ids (container, parent, contexts, setting targets) for init and initEnd to
     * resolve.
     */
    private Application fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes); DataInputStream dis = new DataInputStream(bais)) {
            Application obj = new Application();
            obj.setId(dis.readLong());
            // The container id has no sentinel; it is always staged as read.
            obj.setInitDataContainerId(dis.readLong());
            long parentId = dis.readLong();
            // -1 is the "no parent" sentinel written by toByte.
            if (parentId != -1) {
                obj.setInitDataParentId(parentId);
            }
            obj.setName(dis.readUTF());
            obj.setVer(dis.readUTF());
            if (ver >= 6) {
                // An ordinal outside the enum range throws, and the catch below turns that into a
                // null result.
                obj.setOs(OsType.values()[dis.readInt()]);
                obj.setArch(ArchType.values()[dis.readInt()]);
            }
            obj.setAuthor(dis.readUTF());
            obj.setContacts(dis.readUTF());
            obj.setHomePage(dis.readUTF());
            obj.setCategories(dis.readUTF());
            obj.setDate(new Date(dis.readLong()));
            obj.setThreadSafe(dis.readBoolean());
            obj.setAutoStartUp(dis.readBoolean());

            int iconSize = dis.readInt();
            if (iconSize > 0) {
                // readNBytes returns fewer bytes only at end of stream; a shorter icon would push
                // every later field out of place.
                obj.setIcon(dis.readNBytes(iconSize));
            }
            if (ver < 7) {
                dis.readLong();// skip a field of older formats
            }
            obj.setEnable(dis.readBoolean());
            obj.setVersion(new Date(dis.readLong()));
            obj.setCreated(new Date(dis.readLong()));
            long removed = dis.readLong();
            if (removed != -1) {
                obj.setRemove(new Date(removed));
            }
            // Decoding has side effects: each message read is saved through messageRepository
            // before it is attached.
            readMessages(dis, obj.getCopyrightAndLicense());
            readMessages(dis, obj.getDescription());

            int applicationChangeElementsSize = dis.readInt();
            if (applicationChangeElementsSize > 0) {
                List<ApplicationChangeElement> applicationChangeElements = new LinkedList<>();
                for (int i = 0; i < applicationChangeElementsSize; i++) {
                    Long id = dis.readLong();
                    ChangeElementType type = ChangeElementType.values()[dis.readInt()];
                    ChangeElementAction action = ChangeElementAction.values()[dis.readInt()];
                    Long targetId = dis.readLong();
                    Integer position = dis.readInt();
                    String value = null;
                    String previousValue = null;
                    // Must mirror toByte: writeUTF strings before format 4, length-prefixed UTF-8
                    // bytes from format 4 on.
                    if (ver < 4) {
                        value = dis.readUTF();
                        previousValue = dis.readUTF();
                    } else {
                        int size = dis.readInt();
                        value = new String(dis.readNBytes(size), StandardCharsets.UTF_8);
                        size = dis.readInt();
                        previousValue = new String(dis.readNBytes(size), StandardCharsets.UTF_8);
                    }


                    applicationChangeElements.add(
                            new ApplicationChangeElement(id, obj, type, action, targetId, position, value, previousValue));
                }
                obj.setInitDataApplicationChangeElements(applicationChangeElements);
            }
            List<Long> lst = null;
            // The four lists are always present; each is staged as ids, even when empty.
            int executionContextsForPostInstallSize = dis.readInt();
            lst = new LinkedList<>();
            for (int i = 0; i < executionContextsForPostInstallSize; i++) {
                lst.add(dis.readLong());
            }
            obj.setInitDataExecutionContextsForPostInstall(lst);

            int executionContextsForStartSize = dis.readInt();
            lst = new LinkedList<>();
            for (int i = 0; i < executionContextsForStartSize; i++) {
                lst.add(dis.readLong());
            }
            obj.setInitDataExecutionContextsForStart(lst);

            int executionContextsForPreStopSize = dis.readInt();
            lst = new LinkedList<>();
            for (int i = 0; i < executionContextsForPreStopSize; i++) {
                lst.add(dis.readLong());
            }
            obj.setInitDataExecutionContextsForPreStop(lst);

            int executionContextsForPreRemoveSize = dis.readInt();
            lst = new LinkedList<>();
            for (int i = 0; i < executionContextsForPreRemoveSize; i++) {
                lst.add(dis.readLong());
            }
            obj.setInitDataExecutionContextsForPreRemove(lst);
            // Records before format 2 have no system list, so it stays unset for them.
            if (ver >= 2) {
                int executionContextsSystemSize = dis.readInt();
                lst = new LinkedList<>();
                for (int i = 0; i < executionContextsSystemSize; i++) {
                    lst.add(dis.readLong());
                }
                obj.setInitDataExecutionContextsSystem(lst);
            }

            // Before format 5 only target ids were stored, first for all settings and then (from
            // format 3) for transient ones. A transient id marks a matching entry or adds a new
            // one: settings [10, 11] with transient [11, 12] give 10, 11 (transient) and 12
            // (transient).
            if (ver < 5) {
                int settingsSize = dis.readInt();
                List<ApplicationSetting> applicationSettings = new ArrayList<>(settingsSize + 10);
                for (int i = 0; i < settingsSize; i++) {
                    long settingId = dis.readLong();
                    ApplicationSetting applicationSetting = new ApplicationSetting();
                    applicationSetting.setInitDataTargetId(settingId);
                    applicationSettings.add(applicationSetting);
                }
                if (ver >= 3) {
                    int transientSettingsSize = dis.readInt();
                    for (int i = 0; i < transientSettingsSize; i++) {
                        long settingId = dis.readLong();
                        ApplicationSetting applicationSetting = applicationSettings.stream()
                                .filter(s -> s.getInitDataTargetId() == settingId)
                                .findFirst()
                                .orElseGet(() -> {
                                    ApplicationSetting setting = new ApplicationSetting();
                                    applicationSettings.add(setting);
                                    return setting;
                                });
                        applicationSetting.setInitDataTargetId(settingId);
                        applicationSetting.setTransients(true);
                    }
                }
                obj.setInitDataApplicationSettings(new LinkedList<>(applicationSettings));
            } else {
                // From format 5 on, each setting is a full record. The -1 sentinels and empty
                // names become null, and the type comes from an ordinal in format 8 or from the
                // setting/variable flag before it.
                int applicationSettingsSize = dis.readInt();
                if (applicationSettingsSize > 0) {
                    List<ApplicationSetting> applicationSettings = new LinkedList<>();
                    for (int i = 0; i < applicationSettingsSize; i++) {
                        long id = dis.readLong();
                        String name = dis.readUTF();
                        ApplicationSettingType type;
                        if (ver >= 8) {
                            type = ApplicationSettingType.values()[dis.readInt()];
                        } else {
                            boolean isSetting = dis.readBoolean();
                            type = isSetting ? ApplicationSettingType.SETTING : ApplicationSettingType.VARIABLE;
                        }
                        long targetId = dis.readLong();
                        boolean transients = dis.readBoolean();
                        boolean visible = dis.readBoolean();
                        long ecForExecId = dis.readLong();
                        ApplicationSetting applicationSetting = new ApplicationSetting(
                                id > -1 ? id : null,
                                obj,
                                !name.isEmpty() ? name : null,
                                type,
                                null,
                                null,
                                null,
                                transients,
                                visible,
                                null,
                                null);

                        // Descriptions are last in each setting record, matching toByte, where
                        // writeMessages follows the fixed fields.
                        readMessages(dis, applicationSetting.getDescription());
                        applicationSetting.setInitDataTargetId(targetId > -1 ? targetId : null);
                        applicationSetting.setInitDataEcForExecId(ecForExecId > -1 ? ecForExecId : null);
                        applicationSettings.add(applicationSetting);
                    }
                    obj.setInitDataApplicationSettings(applicationSettings);
                }
            }
            return obj;
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    private void readMessages(DataInputStream dis, List<Message> messages) throws IOException {
        int size = dis.readInt();
        for (int j = 0; j < size; j++) {
            // Java evaluates arguments left to right, so the three reads take code, locale and
            // value in the order writeMessages wrote them.
            messages.add(messageRepository.save(new Message(dis.readUTF(), dis.readUTF(), dis.readUTF())));
        }
    }

    /**
     * The DB uses the version timestamp, in epoch ms, as the record date.
     */
    private Long getDate(Application obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(Application obj, Long date) {
        // The value the DB passes in replaces the version timestamp.
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        // Atomic, so concurrent callers never receive the same id.
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            // Errors from close or open are caught together and logged, and the id generator is
            // then left unchanged.
            db.close();
            db.open();
            // Raised to the stored maximum, never lowered: ids handed out since the last sync are
            // not stored yet.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }

}
