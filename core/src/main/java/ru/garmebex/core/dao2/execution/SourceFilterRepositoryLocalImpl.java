/*
 * Keeps source filters in a concurrent in-memory map and persists them to a DB file store, writing
 * changes in batches. save and delete update the map at once and queue the entity or id. sync
 * flushes those queues only after a minute with no changes, and it writes saves before removals.
 * init loads stored filters at startup and links each one to its context source through the stored
 * source id. toByte and fromByte define the binary record layout, versioned by DB_VER, and stop
 * forces a last sync before closing the store.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilter;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterNumber;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterObjectPaths;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterPosition;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterStringContain;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterStringEquals;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

public class SourceFilterRepositoryLocalImpl implements SourceFilterRepositoryLocal {
    /**
     * Passed to DB as the format version; fromByte reads the forObject flag and the field name
     * only when ver >= 2, so version 1 records decode with forObject false and fieldName null.
     */
    final private static int DB_VER = 2;
    /**
     * Separates the start and end of one POSITION range, and also prefixes stored field names.
     */
    final private static String LIST_SEPARATOR_VALUES = ":";
    /**
     * Separates range pairs in the POSITION range string, e.g. "1:5,7".
     */
    final private static String LIST_SEPARATOR_ELEMENTS = ",";
    private final Logger logger = LogManager.getLogger(getClass());
    private final ValidateUtilsService validateUtilsService;
    private final boolean dbLoadData, dbSaveData;
    private final DB<SourceFilter> db;
    private final Map<Long, SourceFilter> cache;
    private final Queue<SourceFilter> elementsForSave;
    private final Queue<Long> elementsForRemove;
    private final AtomicLong idGenerator;
    /**
     * Time in milliseconds of the last cache change; sync waits until 60000 ms have passed since
     * then. The start value 1 makes the first sync eligible at once.
     */
    private long changeElementLastTime;

    public SourceFilterRepositoryLocalImpl(ValidateUtilsService validateUtilsService, String directoryDBSourceFilter, Boolean dbLoadData, Boolean dbSaveData) throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
        this.cache = new ConcurrentHashMap<>();
        // The store gets this class's codecs, id getter and setter, and version-date accessors, so
        // records round-trip through toByte and fromByte.
        this.db = new DB<>(
                new File(directoryDBSourceFilter),
                "SourceFilter", DB_VER, this::fromByte, (ver, obj)-> toByte(ver, (SourceFilter) obj),
                SourceFilter::getId, SourceFilter::setId, this::getDate, this::setDate,
                null, null, null, null);
        this.db.open();
        this.elementsForSave = new ConcurrentLinkedQueue<>();
        this.elementsForRemove = new ConcurrentLinkedQueue<>();
        this.changeElementLastTime = 1L;
        // Starts at the stored maximum id, so getNewId first returns max + 1, e.g. 41 then 42.
        this.idGenerator = new AtomicLong(db.getMaxId());
    }

    @Override
    public SourceFilter findOne(Long id) {
        return cache.get(id);
    }

    @Override
    public List<SourceFilter> findAll() {
        // Entities flagged with a removal date are filtered out, and the result is ordered by
        // ascending id.
        return cache.values().stream().filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(SourceFilter::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<SourceFilter> findByContextSourceId(Long contextSourceId) {
        return cache.values().stream()
                .filter(s -> contextSourceId != null && contextSourceId > 0 ? (s.getContextSource() != null && s.getContextSource().getId().equals(contextSourceId)) : s.getContextSource() == null)
                .filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(SourceFilter::getId))
                .collect(Collectors.toList());
    }

    @Override
    public SourceFilter save(SourceFilter entity) {
        // saveDirect runs before queueing, so if validation throws, nothing is queued for the
        // store; the same instance is returned.
        saveDirect(entity);
        elementsForSave.add(entity);
        return entity;
    }

    private void saveDirect(SourceFilter entity) {
        // Both checks run before the cache is touched, so if either throws, the cache and the
        // change time stay as they were.
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(cache, entity.getId(), entity);
        // Restarts the one-minute quiet period that sync waits for.
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        // An id missing from the cache is ignored, so nothing is queued for it.
        SourceFilter obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(SourceFilter entity) {
        // The entity is flagged, dropped from the cache and its id queued; the stored row goes
        // away only when sync runs.
        entity.setRemove(new Date());
        cache.remove(entity.getId());
        elementsForRemove.add(entity.getId());
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void init(Map<Long, ContextSource> sources) {
        // Nothing is loaded when loading is off or no sources are given, and the cache then starts
        // empty.
        if (!dbLoadData) { return; }
        logger.debug("start init");
        if (MapUtils.isEmpty(sources)) {
            return;
        }
        Map<Long, SourceFilter> map = new HashMap<>();
        try {
            // Only rows without a removal date are kept; if reading fails, the error is logged and
            // init goes on with the rows gathered before the failure.
            db.getAll().stream()
                    .filter(c -> c.getRemove() == null)
                    .forEach(c -> map.put(c.getId(), c));
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
        map.forEach((k, v) -> {
            if (v == null) return;
            // The source id that fromByte stored is resolved against the given sources and then
            // cleared; a filter whose source is absent stays out of the cache but is left in the
            // store.
            v.setContextSource(sources.get(v.getInitDataSourceId()));
            v.setInitDataSourceId(null);
            if (v.getContextSource() == null) return;
            try {
                // saveDirect is used instead of save so loaded rows are not queued to be written
                // again; a filter that fails validation is deleted, which queues its id for
                // removal from the store.
                saveDirect(v);
            } catch (Exception e) {
                logger.debug(ValueUtils.getStackTraceAsString(e));
                delete(v);
            }
        });
        logger.debug("stop init");
    }

    @Override
    public void sync() {
        // With saving off, the queues are emptied on each call so they do not keep growing.
        if (!dbSaveData) {
            elementsForSave.clear();
            elementsForRemove.clear();
            return;
        }
        // Runs only after 60 seconds without changes; e.g. with the last change at 100000 ms,
        // calls before 160000 ms return at once.
        if (System.currentTimeMillis() - changeElementLastTime < 60000) { return; }
        logger.debug("start sync");
        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove)) {
            return;
        }
        // The size is read first, so entries added while polling are left for the next sync.
        int size = elementsForSave.size();
        List<SourceFilter> lstSave = new LinkedList<>();
        for (int i=0; i < size; i++) {
            lstSave.add(elementsForSave.poll());
        }
        try {
            // All pending saves go to the store in one call; on failure the whole batch is
            // requeued.
            db.save(lstSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(lstSave);
            return;
        }

        // Removals run after saves, so a filter saved and then deleted within one window ends up
        // deleted; each id is deleted separately and only the failed ids are requeued.
        int size2 = elementsForRemove.size();
        List<Long> lstRemove = new LinkedList<>();
        for (int i=0; i < size2; i++) {
            lstRemove.add(elementsForRemove.poll());
        }
        for (Long id: lstRemove) {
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
        // Setting the time back to 1 skips the 60-second wait, so pending changes are flushed
        // before the store closes.
        changeElementLastTime = 1L;
        try {
            sync();
            db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    /**
     * Layout: int type ordinal, long id, long source id (the context source id, else the pending
     * init id, else -1), long main order, long version millis, long created millis, long removal
     * millis or -1, then type-specific fields. fromByte must read them in the same order.
     */
    private byte[] toByte(Integer ver, SourceFilter obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)
        ) {
            dos.writeInt(obj.getType().ordinal());
            dos.writeLong(obj.getId());
            dos.writeLong(obj.getContextSource() != null ? obj.getContextSource().getId()
                    : (obj.getInitDataSourceId() != null ? obj.getInitDataSourceId() : -1));
            dos.writeLong(obj.getMainOrder());
            dos.writeLong(obj.getVersion().getTime());
            dos.writeLong(obj.getCreated().getTime());
            dos.writeLong(obj.getRemove() != null ? obj.getRemove().getTime() : -1);
            switch (obj.getType()) {
                case POSITION:
                    SourceFilterPosition objCur = (SourceFilterPosition) obj;
                    dos.writeBoolean(objCur.getForObject());
                    StringBuilder sb = new StringBuilder();
                    // Ranges are a flat list of start/end pairs, and i + 1 < size skips an odd
                    // last element; e.g. [1, 5, 7, null] gives "1:5,7", because a null end leaves
                    // out the ":".
                    for (int i = 0; i+1 < objCur.getRanges().size(); i+=2) {
                        if (i > 0) sb.append(LIST_SEPARATOR_ELEMENTS);
                        sb.append(objCur.getRanges().get(i));
                        Integer val2 = objCur.getRanges().get(i+1);
                        if (val2 != null) {
                            sb.append(LIST_SEPARATOR_VALUES);
                            sb.append(val2);
                        }
                    }
                    // The length is written before the bytes so fromByte can read exactly that
                    // many; writeBytes keeps only the low byte of each char, which holds for
                    // digits, signs and separators.
                    dos.writeInt(sb.length());
                    dos.writeBytes(sb.toString());
                    dos.writeInt(objCur.getPeriod());
                    dos.writeInt(objCur.getCountPeriods());
                    dos.writeInt(objCur.getStartOffset());
                    break;
                case NUMBER:
                    SourceFilterNumber objCur1 = (SourceFilterNumber) obj;
                    // The ":" prefix means even a null or empty name writes a non-empty string;
                    // e.g. "price" is stored as ":price" and null as ":", which fromByte reads
                    // back as null.
                    dos.writeUTF(LIST_SEPARATOR_VALUES + StringUtils.defaultString(objCur1.getFieldName(), ""));
                    dos.writeDouble(objCur1.getMin());
                    dos.writeDouble(objCur1.getMax());
                    break;
                case STRING_EQUAL:
                    SourceFilterStringEquals objCur2 = (SourceFilterStringEquals) obj;
                    dos.writeUTF(LIST_SEPARATOR_VALUES + StringUtils.defaultString(objCur2.getFieldName(), ""));
                    dos.writeBoolean(objCur2.getNeedEquals());
                    dos.writeUTF(objCur2.getValue());
                    break;
                case STRING_CONTAIN:
                    SourceFilterStringContain objCur3 = (SourceFilterStringContain) obj;
                    dos.writeUTF(LIST_SEPARATOR_VALUES + StringUtils.defaultString(objCur3.getFieldName(), ""));
                    dos.writeBoolean(objCur3.getNeedContain());
                    dos.writeUTF(objCur3.getValue());
                    break;
                case OBJECT_PATHS:
                    SourceFilterObjectPaths objCur4 = (SourceFilterObjectPaths) obj;
                    // Writes the count first so fromByte knows how many UTF strings follow.
                    dos.writeInt(objCur4.getPaths().size());
                    for (String path: objCur4.getPaths()) {
                        dos.writeUTF(path);
                    }
                    break;
            }
            dos.flush();
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            // Any failure is logged and the record gets null instead of bytes.
            logger.error("error", e);
            return null;
        }
    }

    private SourceFilter fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             DataInputStream dis = new DataInputStream(bais))
        {
            // The type is stored by ordinal, so reordering the SourceFilterType constants changes
            // what stored records mean.
            SourceFilterType type = SourceFilterType.values()[dis.readInt()];
            SourceFilter obj = null;
            long id = dis.readLong();
            long contextSourceId = dis.readLong();
            long mainOrder = dis.readLong();
            Date version = new Date(dis.readLong());
            Date created = new Date(dis.readLong());
            long removed = dis.readLong();
            switch (type) {
                case POSITION:
                    boolean forObject = false;
                    if (ver >= 2) {
                        forObject = dis.readBoolean();
                    }
                    int length = dis.readInt();
                    List<Integer> ranges = new ArrayList<>(length);
                    if (length > 0) {
                        byte[] arr = new byte[length];
                        dis.readFully(arr);
                        // Splits pairs by "," and then start from end by ":"; an element without
                        // ":" gets a null end, so "1:5,7" becomes [1, 5, 7, null].
                        String[] elements = new String(arr).split(LIST_SEPARATOR_ELEMENTS);
                        for (String element: elements) {
                            String[] values = element.split(LIST_SEPARATOR_VALUES);
                            ranges.add(Integer.valueOf(values[0]));
                            if (values.length > 1) {
                                ranges.add(Integer.valueOf(values[1]));
                            } else {
                                ranges.add(null);
                            }
                        }
                    }
                    int period = dis.readInt();
                    int countPeriods = dis.readInt();
                    int startOffset = dis.readInt();
                    // Built without a context source; init attaches it later through the init
                    // source id set below.
                    obj = new SourceFilterPosition(id, null, mainOrder, forObject, ranges, period, countPeriods, startOffset);
                    break;
                case NUMBER:
                    String fieldName = null;
                    if (ver >= 2) {
                        fieldName = dis.readUTF();
                        // Drops the ":" prefix written by toByte; a length of 1 means an empty
                        // name, which becomes null.
                        fieldName = fieldName.length() > 1 ? fieldName.substring(1) : null;
                    }
                    double min = dis.readDouble();
                    double max = dis.readDouble();
                    obj = new SourceFilterNumber(id, null, mainOrder, fieldName, min, max);
                    break;
                case STRING_EQUAL:
                    fieldName = null;
                    if (ver >= 2) {
                        fieldName = dis.readUTF();
                        fieldName = fieldName.length() > 1 ? fieldName.substring(1) : null;
                    }
                    boolean needEquals = dis.readBoolean();
                    String value = dis.readUTF();
                    obj = new SourceFilterStringEquals(id, null, mainOrder, fieldName, needEquals, value);
                    break;
                case STRING_CONTAIN:
                    fieldName = null;
                    if (ver >= 2) {
                        fieldName = dis.readUTF();
                        fieldName = fieldName.length() > 1 ? fieldName.substring(1) : null;
                    }
                    boolean needContain = dis.readBoolean();
                    value = dis.readUTF();
                    obj = new SourceFilterStringContain(id, null, mainOrder, fieldName, needContain, value);
                    break;
                case OBJECT_PATHS:
                    int countPaths = dis.readInt();
                    ArrayList<String> paths = new ArrayList<>(countPaths);
                    for (int i=0; i < countPaths; i++) {
                        paths.add(dis.readUTF());
                    }
                    obj = new SourceFilterObjectPaths(id, null, mainOrder, paths);
                    break;
            }
            // Common fields are set after the switch, so each type-specific constructor only needs
            // id, order and its own fields.
            obj.setCreated(created);
            obj.setVersion(version);
            if (removed != -1) {
                obj.setRemove(new Date(removed));
            }
            // -1 is the marker toByte writes when there is no source id.
            if (contextSourceId != -1) {
                obj.setInitDataSourceId(contextSourceId);
            }
            return obj;
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * Exposes the version date as milliseconds for the store's date accessors.
     */
    private Long getDate(SourceFilter obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(SourceFilter obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        // Atomic increment, so concurrent callers each get a different id.
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            // Errors from closing or reopening are logged and not rethrown.
            db.close();
            db.open();
            // The generator is raised to the stored maximum, never lowered: ids handed out since
            // the last sync are not stored yet.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable t) {
            logger.error("error", t);
        }
    }
}
