/*
 * Caches Language records in a concurrent map and persists them through a file-based DB using the
 * binary codec in toByte and fromByte. Saves and deletes change the map at once and are queued.
 * sync writes queued saves, then queued removals, but only after a minute without changes; stop
 * forces that flush before closing. init reads stored records back, relinks each to its container
 * by the stored container id, and drops those whose container is not supplied. New ids come from a
 * counter seeded with the store's highest id.
 */
package ru.garmebex.core.dao2;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.Language;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

public class LanguageRepositoryLocalImpl implements LanguageRepositoryLocal {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Passed to the store as the record format version; toByte and fromByte receive it but use one
     * layout for every value.
     */
    private static final int DB_VER = 1;
    private final ValidateUtilsService validateUtilsService;

    /**
     * dbLoadData gates init, and dbSaveData gates sync, which discards both queues instead of
     * writing when it is false.
     */
    private final boolean dbLoadData;
    private final boolean dbSaveData;

    /**
     * Live records by id; delete takes entries out, and findAll also skips any record with a
     * remove date.
     */
    private final Map<Long, Language> map;

    private final DB<Language> db;
    /**
     * May hold the same entity several times; sync keeps one entry per id.
     */
    private final Queue<Language> elementsForSave;
    private final Queue<Long> elementsForRemove;
    /**
     * Millisecond time of the last change; the value 1 makes the one-minute wait in sync count as
     * already elapsed, which the constructor and stop rely on.
     */
    private long changeElementLastTime;
    /**
     * Seeded with the store's highest id, so with a maximum of 41 the first getNewId returns 42.
     */
    private final AtomicLong idGenerator;

    public LanguageRepositoryLocalImpl(ValidateUtilsService validateUtilsService, String directoryDBLanguage, Boolean dbLoadData, Boolean dbSaveData) throws IOException {
        this.validateUtilsService = validateUtilsService;

        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;

        map = new ConcurrentHashMap<>();

        db = new DB<>(new File(directoryDBLanguage), "Language", DB_VER, this::fromByte, (ver, obj) -> toByte(ver, (Language) obj),
                Language::getId,
                Language::setId,
                this::getDate, this::setDate, null, null, null, null);
        db.open();

        elementsForSave = new ConcurrentLinkedQueue<>();
        elementsForRemove = new ConcurrentLinkedQueue<>();
        changeElementLastTime = 1;
        idGenerator = new AtomicLong(db.getMaxId());
    }

    @Override
    public Language findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<Language> findAll() {
        // Builds a new list on each call, leaving out records with a remove date and sorting by
        // ascending id.
        return map.values().stream().filter(c -> c.getRemove() == null).sorted(Comparator.comparing(Language::getId)).collect(Collectors.toList());
    }

    @Override
    public Optional<Language> findByContainerId(Long containerId) {
        // Scans the sorted list, so if several languages share the container, the one with the
        // lowest id wins; records without a container are skipped.
        return findAll().stream().filter(a -> a.getContainer() != null && a.getContainer().getId().equals(containerId)).findFirst();
    }

    @Override
    public Language save(Language entity) {
        // saveDirect runs first, so an exception from validation leaves the entity unqueued; once
        // it passes, readers see the change before it reaches disk.
        saveDirect(entity);
        elementsForSave.add(entity);
        return entity;
    }

    /**
     * Validates, caches and stamps the change time without queueing; init calls it directly so
     * records just read from disk are not written back.
     */
    private void saveDirect(Language entity) {
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        Language obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(Language entity) {
        // Marks the passed object itself as removed, so toByte now yields null for this instance
        // even if a save of it is still queued.
        entity.setRemove(new Date());
        map.remove(entity.getId());
        elementsForRemove.add(entity.getId());
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void init(Map<Long, Container> containers) {
        if (!dbLoadData) {
            return;
        }
        logger.debug("start init");
        if (MapUtils.isEmpty(containers)) {
            return;
        }

        Map<Long, Language> map = new HashMap<>();
        try {
            // A read failure is logged, and init carries on with whatever records were collected.
            db.getAll().stream().filter(c -> c.getRemove() == null).forEach(c -> map.put(c.getId(), c));
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }

        map.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            // Resolves the stored container id against the supplied containers and clears the
            // temporary id; a record whose container is missing stays out of the cache.
            v.setContainer(containers.get(v.getInitDataContainerId()));
            v.setInitDataContainerId(null);
            if (v.getContainer() == null) {
                return;
            }
            try {
                // A record that fails validation is logged at debug level and skipped, so one bad
                // record does not stop the rest.
                saveDirect(v);
            } catch (Exception e) {
                logger.debug(ValueUtils.getStackTraceAsString(e));
            }
        });
        logger.debug("stop init");
    }

    @Override
    public void sync() {
        if (!dbSaveData) {
            elementsForSave.clear();
            elementsForRemove.clear();
            return;
        }
        // write only after a minute without changes
        if (System.currentTimeMillis() - changeElementLastTime < 60_000) {
            return;
        }

        logger.debug("start sync");
        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove)) {
            return;
        }

        // Drains only the entries present now; entities queued meanwhile wait for the next sync.
        // Keying by id keeps one copy per id, so saving id 5 twice and id 7 once writes two
        // records.
        int size = elementsForSave.size();
        Map<Long, Language> lstSave = new HashMap<>();
        for (int i = 0; i < size; i++) {
            Language o = elementsForSave.poll();
            if (o == null) {
                break;
            }
            lstSave.put(o.getId(), o);
        }
        List<Language> listSave = new ArrayList<>(lstSave.values());
        try {
            db.save(listSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(listSave);
            return;
        }

        // Removals run only after the saves succeed; each id is deleted once, and a failed delete
        // is re-queued on its own.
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
    public void stop() {
        // Resetting the change time lets the minute check in sync pass, so pending changes are
        // written before the store closes; a failure is logged, not thrown.
        changeElementLastTime = 1;
        try {
            sync();
            db.close();
        } catch (
                Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    private byte[] toByte(Integer ver, Language c) {
        // Removed records serialize to null. Fields go in the order id, container id (the linked
        // container's, else the stored one), content, version, created, then -1 for the remove
        // time. writeUTF fails on content over 65535 encoded bytes, and that case also returns
        // null.
        if (c.getRemove() != null) {
            return null;
        }
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
            dos.writeLong(c.getId());
            dos.writeLong(c.getContainer() != null ? c.getContainer().getId() : c.getInitDataContainerId());
            dos.writeUTF(c.getContent());
            dos.writeLong(c.getVersion().getTime());
            dos.writeLong(c.getCreated().getTime());
            dos.writeLong(c.getRemove() != null ? c.getRemove().getTime() : -1);
            dos.flush();
            baos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * Reads fields in the order toByte writes them; truncated input raises an IOException and
     * returns null.
     */
    private Language fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             DataInputStream dis = new DataInputStream(bais)) {
            Language obj = new Language();
            obj.setId(dis.readLong());
            // The container id is kept aside for init to resolve against the supplied containers.
            obj.setInitDataContainerId(dis.readLong());
            obj.setContent(dis.readUTF());
            obj.setVersion(new Date(dis.readLong()));
            obj.setCreated(new Date(dis.readLong()));
            long removed = dis.readLong();
            if (removed != -1) {
                obj.setRemove(new Date(removed));
            }
            return obj;
        } catch (IOException e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * getDate and setDate expose the version timestamp to the store as its date field.
     */
    private Long getDate(Language obj) {
        return obj.getVersion().getTime();

    }

    private void setDate(Language obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        // Atomic, so concurrent callers get distinct ids; the counter itself is not stored and is
        // only seeded from the store's maximum.
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            db.close();
            db.open();
            // Raises the id counter to the reopened store's maximum so new ids stay above it; it is
            // never lowered, since ids handed out since the last sync are not stored yet.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }
}
