/*
 * Keeps execution contexts in a concurrent in-memory map and mirrors changes into the db object
 * built over the given directory. Each save or delete updates the map at once and queues the
 * entity or its id. sync passes the queued saves and then the queued removals to db only after a
 * minute with no change, and stop forces a final sync. init reads the stored records and turns the
 * id lists that fromByte leaves on each record into object references, using the supplied module
 * configurations. toByte and fromByte encode a record according to the format version that db
 * passes in.
 */
package ru.garmebex.core.dao2.execution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

@SuppressWarnings("FieldCanBeLocal")
public class ExecutionContextRepositoryLocalImpl implements ExecutionContextRepositoryLocal {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Format version handed to db; toByte and fromByte add the type from version 2, the
     * next-context list from 3 and the logger type from 4.
     */
    private static final int DB_VER = 4;
    private final ValidateUtilsService validateUtilsService;

    private final boolean dbLoadData;
    private final boolean dbSaveData;

    /**
     * Working set that all lookups read. findAll, findById and the find* methods built on findAll
     * skip entries that carry a remove date, while findOne and findByIdsAll do not.
     */
    private final Map<Long, ExecutionContext> map;

    private final DB<ExecutionContext> db;

    /**
     * Pending writes, drained by sync; they are only cleared without writing when dbSaveData is
     * false.
     */
    private final Queue<ExecutionContext> elementsForSave;
    private final Queue<Long> elementsForRemove;
    /**
     * Set to the current time on every change, and sync waits until 60000 ms have passed since it.
     * The value 1 (at start and in stop) makes that gap always large enough.
     */
    private long changeElementLastTime;

    /**
     * Seeded with db's highest stored id, and getNewId increments before returning, so if the
     * stored maximum is 41 the first new id is 42.
     */
    private final AtomicLong idGenerator;

    /**
     * dbLoadData and dbSaveData are unboxed into primitive fields, so passing null for either
     * throws a NullPointerException here.
     */
    public ExecutionContextRepositoryLocalImpl(ValidateUtilsService validateUtilsService, String directoryDataExecutionContext, Boolean dbLoadData, Boolean dbSaveData)
            throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.map = new ConcurrentHashMap<>();
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
        // The date getter and setter given to db read and write the entity's version time in
        // milliseconds.
        this.db = new DB<>(
                new File(directoryDataExecutionContext),
                "Context",
                DB_VER,
                this::fromByte,
                this::toByte,
                ExecutionContext::getId,
                ExecutionContext::setId,
                this::getDate, this::setDate,
                null,
                null,
                null,
                null
        );
        this.db.open();
        this.elementsForSave = new ConcurrentLinkedQueue<>();
        this.elementsForRemove = new ConcurrentLinkedQueue<>();
        this.changeElementLastTime = 1;

        // db must be open before getMaxId is read.
        this.idGenerator = new AtomicLong(db.getMaxId());
    }

    @Override
    public ExecutionContext findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ExecutionContext> findAll() {
        // Sorted by id ascending, so every find* method that filters this list also returns live
        // entries in id order.
        return map.values().stream()
                .filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(ExecutionContext::getId))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<ExecutionContext> findById(Long id) {
        ExecutionContext one = findOne(id);
        return Optional.ofNullable((one != null && one.getRemove() == null) ? one : null);
    }

    @Override
    public List<ExecutionContext> findByConfigurationId(Long configurationId) {
        return findAll().stream().filter(o
                -> o.getConfiguration() != null && o.getConfiguration().getId().equals(configurationId)).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findByTriggerTypeAndRemoveIsNull(TriggerType triggerType) {
        return findAll().stream().filter(o -> Objects.equals(o.getTriggerType(), triggerType)).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findByMemberOfManagedConfigurationListSimple(ModuleConfiguration configuration) {
        return findAll().stream().filter(o -> o.getManagedConfigurationList().contains(configuration)).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findByMemberOfExecutionContextListSimple(ExecutionContext executionContext) {
        return findAll().stream().filter(o -> o.getExecutionContextList().contains(executionContext)).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findByMemberOfNextExecutionContextListSimple(ExecutionContext executionContext) {
        return findAll().stream().filter(
                o -> o.getNextExecutionContextList().contains(executionContext)
        ).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findByContainerId(Long containerId) {
        return findAll().stream().filter(
                o -> o.getConfiguration() != null && o.getConfiguration().getContainer() != null && o.getConfiguration().getContainer().getId().equals(containerId)
        ).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findCallers(ExecutionContext executionContext) {
        return findAll().stream().filter(o -> o.getExecutionContextList().contains(executionContext)).collect(Collectors.toList());
    }

    @Override
    public List<ExecutionContext> findByIdsAll(List<Long> ids) {
        // Keeps the order of the given ids, drops ids not in the map, repeats duplicates, and does
        // not skip entries with a remove date.
        return ids.stream().map(map::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public ExecutionContext save(ExecutionContext entity) {
        saveDirect(entity);
        elementsForSave.add(entity);
        return entity;
    }

    private void saveDirect(ExecutionContext entity) {
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);

        PropertyUtil.saveInMap(map, entity.getId(), entity);
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        // An unknown id does nothing.
        ExecutionContext obj = findOne(id);
        if (obj != null)
            delete(obj);
    }

    @Override
    public void delete(ExecutionContext entity) {
        // The remove date is set on the shared object itself, so contexts that still point at it
        // leave its id out the next time toByte writes them.
        entity.setRemove(new Date());
        map.remove(entity.getId());
        elementsForRemove.add(entity.getId());
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void init(Map<Long, Container> containers, Map<Long, ModuleConfiguration> moduleConfigurations) {
        // Nothing is loaded when loading is switched off or no containers are given; containers is
        // only checked for emptiness.
        if (!dbLoadData) return;
        logger.debug("start init");
        if (MapUtils.isEmpty(containers))
            return;

        // Local map that shadows the field, so references resolve only among stored records and
        // not among entities already in the repository.
        Map<Long, ExecutionContext> map = new HashMap<>();
        try {
            db.getAll().stream()
                    .filter(c -> c.getRemove() == null)
                    .forEach(c -> map.put(c.getId(), c));
        } catch (Exception e) {
            // The exception is logged and init goes on with whatever entries were collected before
            // it.
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
        // Every configuration is resolved in this first pass because the second pass keeps a
        // reference only if its target already has a configuration with a container.
        map.forEach((k, v) -> {
            if (v == null) return;
            v.setConfiguration(moduleConfigurations.get(v.getInitDataModuleConfigurationId()));
            v.setInitDataModuleConfigurationId(null);
        });
        map.forEach((k, v) -> {
            if (v == null) return;

            // Targets that are missing, or that have no configuration or container, are dropped,
            // and the raw id list is cleared once resolved.
            v.setExecutionContextList(
                    v.getInitDataExecutionContextIdList().stream()
                            .map(map::get)
                            .filter(o -> !Objects.isNull(o))
                            .filter(o -> o.getConfiguration() != null && o.getConfiguration().getContainer() != null)
                            .collect(Collectors.toList())
            );
            v.setInitDataExecutionContextIdList(null);
            v.setManagedConfigurationList(
                    v.getInitDataManagedConfigurationIdList().stream()
                            .map(moduleConfigurations::get)
                            .filter(o -> !Objects.isNull(o))
                            .filter(o -> o.getContainer() != null)
                            .collect(Collectors.toList())
            );
            v.setInitDataManagedConfigurationIdList(null);
            v.setNextExecutionContextList(
                    v.getInitDataNextExecutionContextIdList().stream()
                            .map(map::get)
                            .filter(o -> !Objects.isNull(o))
                            .filter(o -> o.getConfiguration() != null && o.getConfiguration().getContainer() != null)
                            .collect(Collectors.toList())
            );
            v.setInitDataNextExecutionContextIdList(null);

            // Only contexts with a configuration and a container enter the map, and they are not
            // queued for saving. One that fails validation goes through delete, which queues its
            // id for removal.
            if (v.getConfiguration() != null && v.getConfiguration().getContainer() != null) {
                try {
                    saveDirect(v);
                } catch (Exception e) {
                    logger.debug(ValueUtils.getStackTraceAsString(e));
                    delete(v);
                }
            }
        });

        logger.debug("stop init");
    }

    @Override
    public void sync() {
        // With saving off, the queues are emptied on every call so they do not keep growing.
        if (!dbSaveData) {
            elementsForSave.clear();
            elementsForRemove.clear();
            return;
        }
        // Quiet period: if the last change was at 100000 ms and sync runs at 150000 ms, the gap of
        // 50000 is under 60000 and nothing is written.
        if ((System.currentTimeMillis() - changeElementLastTime) < 60000) return;

        logger.debug("start sync");
        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove))
            return;
        // Only as many items as were present at this point are polled; entities queued during the
        // write wait for the next sync.
        int size = elementsForSave.size();
        List<ExecutionContext> lstSave = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            lstSave.add(elementsForSave.poll());
        }
        try {
            // Saves are written before removals, so an entity that was saved and then deleted in
            // the same window ends up removed.
            db.save(lstSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(lstSave);
            return;
        }

        int size2 = elementsForRemove.size();
        List<Long> lstRemove = new LinkedList<>();
        for (int i = 0; i < size2; i++) {
            lstRemove.add(elementsForRemove.poll());
        }
        // Each id is removed on its own; a failed id is requeued and the rest still go ahead.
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
    public void stop() {
        // Resetting the timestamp lets the final sync bypass the quiet period; if sync throws,
        // db.close is skipped and the error is only logged.
        changeElementLastTime = 1;
        try {
            sync();
            db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    /**
     * Layout: id, configuration id, name, type, maxWorkInterval, trigger type ordinal, system
     * trigger interval, logger type ordinal, enable, version and created in milliseconds, remove
     * time or -1, then three lists each written as a count followed by ids. fromByte must read the
     * same order, and because enums are stored by ordinal, reordering their constants changes the
     * meaning of stored data.
     */
    private byte[] toByte(Integer ver, ExecutionContext obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            dos.writeLong(obj.getId());
            // When init has not resolved a configuration, the raw id read from storage is written
            // back so the link is kept.
            dos.writeLong(obj.getConfiguration() != null ? obj.getConfiguration().getId() : obj.getInitDataModuleConfigurationId());
            dos.writeUTF(obj.getName());
            if (ver >= 2) {
                dos.writeUTF(obj.getType());
            }
            dos.writeInt(obj.getMaxWorkInterval());
            dos.writeInt(obj.getTriggerType().ordinal());
            dos.writeInt(obj.getSystemTriggerInterval());
            if (ver >= 4) {
                dos.writeInt(obj.getLoggerType().ordinal());
            }
            dos.writeBoolean(obj.getEnable());
            dos.writeLong(obj.getVersion().getTime());
            dos.writeLong(obj.getCreated().getTime());
            dos.writeLong(obj.getRemove() != null ? obj.getRemove().getTime() : -1);

            // An entity whose raw id list has not been resolved yet writes those raw ids
            // unchanged. Otherwise only live referents are written: for references to contexts 5
            // and 7 where 7 has a remove date, this writes count 1 and then 5.
            if (obj.getExecutionContextList().isEmpty() && CollectionUtils.isNotEmpty(obj.getInitDataExecutionContextIdList())) {
                dos.writeInt(obj.getInitDataExecutionContextIdList().size());
                for (Long id : obj.getInitDataExecutionContextIdList()) {
                    dos.writeLong(id);
                }
            } else {
                List<ExecutionContext> executionContexts = obj.getExecutionContextList().stream()
                        .filter(ec -> ec.getRemove() == null)
                        .collect(Collectors.toList());

                dos.writeInt(executionContexts.size());
                for (ExecutionContext o : executionContexts) {
                    dos.writeLong(o.getId());
                }
            }

            if (obj.getManagedConfigurationList().isEmpty() && CollectionUtils.isNotEmpty(obj.getInitDataManagedConfigurationIdList())) {
                dos.writeInt(obj.getInitDataManagedConfigurationIdList().size());
                for (Long id : obj.getInitDataManagedConfigurationIdList()) {
                    dos.writeLong(id);
                }
            } else {
                List<ModuleConfiguration> moduleConfigurations = obj.getManagedConfigurationList().stream()
                        .filter(ec -> ec.getRemove() == null)
                        .collect(Collectors.toList());

                dos.writeInt(moduleConfigurations.size());

                for (ModuleConfiguration o : moduleConfigurations) {
                    dos.writeLong(o.getId());
                }
            }

            if (ver >= 3) {
                if (obj.getNextExecutionContextList().isEmpty() && CollectionUtils.isNotEmpty(obj.getInitDataNextExecutionContextIdList())) {
                    dos.writeInt(obj.getInitDataNextExecutionContextIdList().size());
                    for (Long id : obj.getInitDataNextExecutionContextIdList()) {
                        dos.writeLong(id);
                    }
                } else {
                    List<ExecutionContext> executionContexts = obj.getNextExecutionContextList().stream()
                            .filter(ec -> ec.getRemove() == null)
                            .collect(Collectors.toList());

                    dos.writeInt(executionContexts.size());
                    for (ExecutionContext o : executionContexts) {
                        dos.writeLong(o.getId());
                    }
                }
            }

            dos.flush();
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            // On any error the record is logged and null is returned in place of the bytes.
            logger.error("error", e);
        }
        return null;
    }

    /**
     * All references are left as id lists (the configuration as a single id) for init to resolve
     * into objects.
     */
    private ExecutionContext fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             DataInputStream dis = new DataInputStream(bais)) {

            ExecutionContext obj = new ExecutionContext();
            obj.setId(dis.readLong());

            obj.setInitDataModuleConfigurationId(dis.readLong());

            obj.setName(dis.readUTF());
            if (ver >= 2) {
                obj.setType(dis.readUTF());
            }
            // Version 1 records have no type, and a blank or missing type becomes "default".
            if (StringUtils.isBlank(obj.getType())) {
                obj.setType("default");
            }

            obj.setMaxWorkInterval(dis.readInt());
            obj.setTriggerType(TriggerType.values()[dis.readInt()]);
            obj.setSystemTriggerInterval(dis.readInt());
            // Records older than version 4 carry no logger type, so it is not set here.
            if (ver >= 4) {
                obj.setLoggerType(LoggerType.values()[dis.readInt()]);
            }
            obj.setEnable(dis.readBoolean());
            obj.setVersion(new Date(dis.readLong()));
            obj.setCreated(new Date(dis.readLong()));
            // -1 is the marker toByte writes for an entity that is not removed.
            long removed = dis.readLong();
            if (removed != -1) {
                obj.setRemove(new Date(removed));
            }

            List<Long> lst = null;
            int executionContextsSize = dis.readInt();
            lst = new LinkedList<>();
            for (int i = 0; i < executionContextsSize; i++) {
                lst.add(dis.readLong());
            }
            obj.setInitDataExecutionContextIdList(lst);

            int moduleConfigurationsSize = dis.readInt();
            lst = new LinkedList<>();
            for (int i = 0; i < moduleConfigurationsSize; i++) {
                lst.add(dis.readLong());
            }
            obj.setInitDataManagedConfigurationIdList(lst);

            // For versions before 3 this stays an empty list, not null, so init can stream it.
            lst = new LinkedList<>();
            if (ver >= 3) {
                int nextExecutionContextsSize = dis.readInt();
                for (int i = 0; i < nextExecutionContextsSize; i++) {
                    lst.add(dis.readLong());
                }
            }
            obj.setInitDataNextExecutionContextIdList(lst);

            return obj;
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    private Long getDate(ExecutionContext obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(ExecutionContext obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        // Thread-safe increment, so concurrent callers always get distinct ids.
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            db.close();
            db.open();
            // Raises the id counter to the reopened store's highest id, never lowers it: ids
            // handed out since the last sync are not stored yet.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }
}
