/*
 * Keeps ContextSource records in an in-memory map for lookups and writes changes to a file store
 * through a record-per-id database. save and delete update the map at once and queue the entity or
 * id, and sync later drains those queues into the store. init rebuilds the map at startup from
 * stored records, turning the stored ids into links to execution contexts, module configurations
 * and parent sources. The toByte and fromByte methods define the binary record layout. stop forces
 * a final sync and closes the store.
 */
package ru.garmebex.core.dao2.execution;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

public class ContextSourceRepositoryLocalImpl implements ContextSourceRepositoryLocal {

    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Format version passed to the store; fromByte reads the additional-param block only for
     * records of version 2 or later.
     */
    private final static int DB_VER = 2;
    private final ValidateUtilsService validateUtilsService;
    private final boolean dbLoadData;
    private final boolean dbSaveData;
    /**
     * Live entities keyed by id. Deleted entities are taken out, so findOne returns null for them.
     */
    private final Map<Long, ContextSource> map;
    private final DB<ContextSource> db;
    /**
     * Pending writes filled by save and delete and drained only by sync. Removals are always
     * applied after the saves of the same pass.
     */
    private final java.util.Queue<ContextSource> elementsForSave;
    private final java.util.Queue<Long> elementsForRemove;
    /**
     * Time of the last change in milliseconds. The starting value of 1 makes the quiet-period
     * check in sync pass at once.
     */
    private long changeElementLastTime;
    private final AtomicLong idGenerator;

    public ContextSourceRepositoryLocalImpl(
            ValidateUtilsService validateUtilsService,
            String directoryDataContextSource,
            Boolean dbLoadData,
            Boolean dbSaveData
    ) throws IOException {
        this.validateUtilsService = validateUtilsService;

        map = new ConcurrentHashMap<>();

        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;

        // The store uses toByte and fromByte to serialize records, the id getter and setter as its
        // key, and getDate and setDate as the record timestamp.
        db = new DB<>(
                new File(directoryDataContextSource),
                "Source",
                DB_VER,
                this::fromByte,
                (Integer ver, ContextSource obj) -> toByte(ver, obj),
                ContextSource::getId, ContextSource::setId,
                this::getDate, this::setDate,
                null, null,
                null, null
        );
        db.open();

        elementsForSave = new ConcurrentLinkedQueue<>();
        elementsForRemove = new ConcurrentLinkedQueue<>();
        changeElementLastTime = 1L;
        // Id allocation continues after the largest stored id. For example, with a stored maximum
        // of 41 the first getNewId returns 42.
        idGenerator = new AtomicLong(db.getMaxId());
    }

    @Override
    public ContextSource findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ContextSource> findAll() {
        // Skips entities marked removed and sorts by id. Every finder below filters this list, so
        // each result is id-ordered and excludes removed entities.
        return map.values().stream()
                .filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(ContextSource::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findByExecutionContextId(Long executionContextId) {
        // Each call scans all live entities and compares ids with equals, so a null argument
        // matches nothing.
        return findAll().stream()
                .filter(o -> o.getExecutionContext() != null && o.getExecutionContext().getId().equals(executionContextId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findByParentId(Long contextSourceId) {
        return findAll().stream()
                .filter(o -> o.getParent() != null && o.getParent().getId().equals(contextSourceId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findBySource(Long moduleConfigurationId) {
        return findAll().stream()
                .filter(o -> o.getSource() != null && o.getSource().getId().equals(moduleConfigurationId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findByExecutionContextSource(Long executionContextId) {
        return findAll().stream()
                .filter(o -> o.getExecutionContextSource() != null && o.getExecutionContextSource().getId().equals(executionContextId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findByContainerId(Long containerId) {
        // Walks execution context, then configuration, then container, and stops at the first null
        // link.
        return findAll().stream()
                .filter(o -> o.getExecutionContext() != null
                        && o.getExecutionContext().getConfiguration() != null
                        && o.getExecutionContext().getConfiguration().getContainer() != null
                        && o.getExecutionContext().getConfiguration().getContainer().getId().equals(containerId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findByCfgEventDriven(Long cfgId) {
        return findAll().stream()
                .filter(o -> o.getEventDriven() && o.getSource() != null && o.getSource().getId().equals(cfgId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ContextSource> findByExecutionContextEventDriven(Long executionContextId) {
        return findAll().stream()
                .filter(o -> o.getEventDriven() && o.getExecutionContextSource() != null && o.getExecutionContextSource().getId().equals(executionContextId))
                .collect(Collectors.toList());
    }

    @Override
    public ContextSource save(ContextSource entity) {
        // saveDirect runs first, so an entity that fails validation throws before it is queued.
        // Saving one entity several times queues it several times.
        saveDirect(entity);

        elementsForSave.add(entity);

        return entity;
    }

    /**
     * Validation happens before the map update, so an invalid entity never reaches the map. Every
     * accepted change moves the sync quiet-period clock.
     */
    private void saveDirect(ContextSource entity) {
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);

        PropertyUtil.saveInMap(map, entity.getId(), entity);

        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        // An id that is not in the map is ignored, so nothing is queued for removal.
        ContextSource obj = findOne(id);
        if (obj != null)
            delete(obj);
    }

    @Override
    public void delete(ContextSource entity) {
        // The entity is marked removed and dropped from the map, but the stored record is deleted
        // only when sync processes the queued id.
        entity.setRemove(new Date());
        map.remove(entity.getId());

        elementsForRemove.add(entity.getId());

        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void init(Map<Long, Container> containers, Map<Long, ModuleConfiguration> moduleConfigurations, Map<Long, ExecutionContext> executionContexts) {
        // Loading is skipped when it is disabled or when no containers are given, and the map then
        // stays empty.
        if (!dbLoadData)
            return;

        logger.debug("start init");

        if (MapUtils.isEmpty(containers))
            return;

        // This local map of all loaded, non-removed records hides the field. Parents are resolved
        // only among these records, and only records that pass the checks below reach the field
        // map.
        Map<Long, ContextSource> map = new HashMap<>();

        try {
            // A failure while reading the store is logged and leaves the local map empty or partly
            // filled.
            db.getAll().stream().filter(c -> c.getRemove() == null).forEach(c -> map.put(c.getId(), c));
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }

        // Stored ids become object links, and each init-data id is cleared after its lookup.
        // toByte then writes the linked object's id.
        map.forEach((k, v) -> {
            if (v == null)
                return;

            v.setExecutionContext(executionContexts.get(v.getInitDataExecutionContextId()));
            v.setInitDataExecutionContextId(null);

            v.setParent(map.get(v.getInitDataParentId()));
            v.setInitDataParentId(null);

            v.setSource(moduleConfigurations.get(v.getInitDataSourceId()));
            v.setInitDataSourceId(null);

            v.setExecutionContextSource(executionContexts.get(v.getInitDataExecutionContextSourceId()));
            v.setInitDataExecutionContextSourceId(null);

            // skip sources whose references could not be resolved
            if (v.getExecutionContext() == null
                    || (SourceType.EXECUTION_CONTEXT.equals(v.getSourceType())
                        && (v.getExecutionContextSource() == null || v.getExecutionContextSource().getConfiguration() == null))
                    || (SourceType.MODULE_CONFIGURATION.equals(v.getSourceType()) && v.getSource() == null)) {
                return;
            }

            try {
                saveDirect(v);
            } catch (Exception e) {
                logger.debug(ValueUtils.getStackTraceAsString(e));
                // A record that fails validation is marked removed and queued for deletion from
                // the store on the next sync.
                delete(v);
            }
        });

        logger.debug("stop init");
    }

    @Override
    public void sync() {
        // With saving disabled, the queues are emptied so they do not grow. With saving enabled, a
        // change at time t is written no earlier than t plus 60 seconds, because any change in
        // between moves the clock forward.
        if (!dbSaveData) {
            elementsForSave.clear();
            elementsForRemove.clear();

            return;
        }

        // write only after a minute without changes
        if (System.currentTimeMillis() - changeElementLastTime < 60_000L)
            return;

        logger.debug("start sync");

        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove))
            return;

        // The queue size is taken first, so entries added while sync runs wait for the next pass.
        int size = elementsForSave.size();
        List<ContextSource> lstSave = new LinkedList<>();
        for(int i = 0; i < size; i++)
            lstSave.add(elementsForSave.poll());
        try {
            db.save(lstSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(lstSave);
            return;
        }

        // Each removal is tried on its own, so one failed delete does not block the rest.
        int size2 = elementsForRemove.size();
        List<Long> lstRemove = new LinkedList<>();
        for(int i = 0; i < size2; i++)
            lstRemove.add(elementsForRemove.poll());
        for (Long id : lstRemove) {
            try {
                db.delete(id);
            } catch (Throwable e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
                // The failed id goes back on the queue for the next sync.
                elementsForRemove.add(id);
            }
        }

        logger.debug("stop sync");
    }

    @Override
    public void stop() {
        // Resetting the change time lets sync skip its one-minute wait, so pending changes are
        // written before the store closes.
        changeElementLastTime = 1L;

        try {
            sync();

            db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    @SuppressWarnings("Duplicates")
    private byte[] toByte(Integer ver, ContextSource obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
            // The field order here must match fromByte exactly: ids, order, enum ordinals, data,
            // the optional param list, then timestamps.
            dos.writeLong(obj.getId());
            dos.writeLong(obj.getExecutionContext() != null ? obj.getExecutionContext().getId() : obj.getInitDataExecutionContextId());
            dos.writeLong(obj.getMainOrder());
            // Enums are stored as ordinals, so reordering constants in SourceType, SourceGetType
            // or ValueType changes how existing records are read.
            dos.writeInt(obj.getSourceType().ordinal());
            // A missing link is written as -1. For example, a source with no parent and no
            // init-data parent id stores -1, and fromByte then leaves the parent id null.
            dos.writeLong(obj.getParent() != null ? obj.getParent().getId() : obj.getInitDataParentId() != null ? obj.getInitDataParentId() : -1);
            dos.writeLong(obj.getSource() != null ? obj.getSource().getId() : obj.getInitDataSourceId() != null ? obj.getInitDataSourceId() : -1);
            dos.writeLong(obj.getExecutionContextSource() != null ? obj.getExecutionContextSource().getId() : obj.getInitDataExecutionContextSourceId() != null ? obj.getInitDataExecutionContextSourceId() : -1);
            dos.writeBoolean(obj.getEventDriven());
            dos.writeLong(obj.getLastCommandPosition());
            dos.writeInt(obj.getGetType().ordinal());
            dos.writeInt(obj.getCountLast());
            dos.writeInt(obj.getType().ordinal());
            dos.writeInt(obj.getData().length);
            dos.write(obj.getData());

            // The param list is written only for OBJECT_ARRAY sources, as a count followed by UTF
            // strings. A null list is written as count 0.
            if (obj.getSourceType() == SourceType.OBJECT_ARRAY) {
                List<String> additionalParam = obj.getAdditionalParam() != null ? (List<String>)obj.getAdditionalParam() : null;
                dos.writeInt(additionalParam != null ? additionalParam.size() : 0);
                if (additionalParam != null) {
                    for (String s : additionalParam)
                        dos.writeUTF(s);
                }
            }

            dos.writeLong(obj.getVersion().getTime());
            dos.writeLong(obj.getCreated().getTime());
            // -1 marks a record that is not removed.
            dos.writeLong(obj.getRemove() != null ? obj.getRemove().getTime() : -1L);

            dos.flush();
            baos.flush();

            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    @SuppressWarnings("Duplicates")
    private ContextSource fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             DataInputStream dis = new DataInputStream(bais)) {
            ContextSource obj = new ContextSource();

            obj.setId(dis.readLong());
            obj.setInitDataExecutionContextId(dis.readLong());
            obj.setMainOrder(dis.readLong());
            // The ordinal is used as an array index, so a stored value outside the current enum
            // range throws and the method returns null.
            obj.setSourceType(SourceType.values()[dis.readInt()]);

            long parentId = dis.readLong();
            if (parentId != -1L)
                obj.setInitDataParentId(parentId);

            long sourceId = dis.readLong();
            if (sourceId != -1L)
                obj.setInitDataSourceId(sourceId);

            long executionContextSourceId = dis.readLong();
            if (executionContextSourceId != -1L)
                obj.setInitDataExecutionContextSourceId(executionContextSourceId);

            obj.setEventDriven(dis.readBoolean());
            obj.setLastCommandPosition(dis.readLong());
            obj.setGetType(SourceGetType.values()[dis.readInt()]);
            obj.setCountLast(dis.readInt());
            obj.setType(ValueType.values()[dis.readInt()]);
            // Reads the length prefix written by toByte, then exactly that many bytes.
            obj.setData(dis.readNBytes(dis.readInt()));

            // additional params are stored from format version 2
            if (ver >= 2 && obj.getSourceType() == SourceType.OBJECT_ARRAY) {
                int count = dis.readInt();
                if (count > 0) {
                    List<String> additionalParam = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        additionalParam.add(dis.readUTF());
                    }
                    obj.setAdditionalParam(additionalParam);
                }
            }

            obj.setVersion(new Date(dis.readLong()));
            obj.setCreated(new Date(dis.readLong()));

            // Mirrors toByte: -1 means the remove date stays null, which keeps the record visible
            // to findAll.
            long removed = dis.readLong();
            if (removed != -1L)
                obj.setRemove(new Date(removed));

            return obj;
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * The store's record timestamp is the entity's version time in milliseconds.
     */
    private Long getDate(ContextSource obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(ContextSource obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        // Ids are unique within this instance because the increment is atomic.
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            // Closing before opening lets the store reread its files.
            db.close();

            db.open();

            // The id counter is raised to the reopened store's maximum, never lowered, since ids
            // handed out since the last sync are not stored yet; any failure is only logged.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }

}
