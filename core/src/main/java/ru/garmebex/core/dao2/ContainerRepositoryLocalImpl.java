/*
 * Keeps containers in a concurrent map that serves every read, and mirrors changes into a DB file
 * store. save and delete change the map at once and queue the entity or id. sync writes queued
 * saves and then removals, but only after no change has happened for 60 seconds; stop forces a
 * final sync. init loads records that are not removed and then links parents from the stored
 * parent id, so parent links exist only after init has run. New ids come from an AtomicLong seeded
 * from the store's highest id.
 */
package ru.garmebex.core.dao2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.utils.CollectionUtils;

public class ContainerRepositoryLocalImpl implements ContainerRepositoryLocal {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Passed to DB and handed back as ver to toByte and fromByte, which do not use it.
     */
    private static final int DB_VER = 1;

    private final ValidateUtilsService validateUtilsService;

    private final String directoryDBContainer;

    private final boolean dbLoadData;

    private final boolean dbSaveData;

    /**
     * Holds only live containers, because delete removes the entry; findAll still filters on
     * remove as well.
     */
    private final Map<Long, Container> map;

    private final DB<Container> db;

    /**
     * Saves and removals wait in these queues until sync writes them to the store.
     */
    private final Queue<Container> elementsForSave;

    private final Queue<Long> elementsForRemove;

    /**
     * Time of the last change, in epoch milliseconds. The value 1 lies far in the past, so sync is
     * not held back by the quiet period.
     */
    private long changeElementLastTime;

    private final AtomicLong idGenerator;

    public ContainerRepositoryLocalImpl(ValidateUtilsService validateUtilsService,
                                        String directoryDBContainer,
                                        Boolean dbLoadData,
                                        Boolean dbSaveData
    ) throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.directoryDBContainer = directoryDBContainer;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
        this.map = new ConcurrentHashMap<>();
        // Wires the byte codec, id getter and setter, and the version date used as the record date
        // into the store; the last four arguments are null.
        this.db = new DB<>(new File(directoryDBContainer), "container", DB_VER, this::fromByte, this::toByte,
                Container::getId, Container::setId, this::getDate, this::setDate, null, null, null, null
        );
        // Opened in the constructor, so an IOException here stops construction.
        this.db.open();
        this.elementsForSave = new ConcurrentLinkedQueue<>();
        this.elementsForRemove = new ConcurrentLinkedQueue<>();
        this.changeElementLastTime = 1L;
        // Seeded with the highest stored id, so if the store's max id is 41 the first getNewId
        // returns 42.
        this.idGenerator = new AtomicLong(this.db.getMaxId());
    }

    @Override
    public Container findOne(Long id) {
        return this.map.get(id);
    }

    @Override
    public List<Container> findAll() {
        // Returns a new list sorted by ascending id on each call.
        return this.map.values().stream()
                .filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(Container::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<Container> findAllByParentIsNullAndRemoveIsNull() {
        return findAll().stream().filter(c -> c.getParent() == null).collect(Collectors.toList());
    }

    @Override
    public List<Container> findAllByParentAndRemoveIsNull(Container parent) {
        // Parent matching uses Objects.equals, so a null parent selects the same root containers
        // as findAllByParentIsNullAndRemoveIsNull.
        return findAll().stream().filter(c -> Objects.equals(c.getParent(), parent)).collect(Collectors.toList());
    }

    @Override
    public Container save(Container entity) {
        // Validation runs first, so an entity that fails throws before it is stored or queued.
        saveDirect(entity);
        this.elementsForSave.add(entity);
        return entity;
    }

    private void saveDirect(Container entity) {
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        this.validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        // Every change restarts the 60-second quiet period that sync waits for.
        this.changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        Container obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(Container entity) {
        // The object is marked removed and dropped from the map right away; the record leaves the
        // store at the next sync.
        entity.setRemove(new Date());
        this.map.remove(entity.getId());
        this.elementsForRemove.add(entity.getId());
        this.changeElementLastTime = System.currentTimeMillis();
    }

    /**
     * Record layout: id, parent id (linked parent, else the pending initDataParentId, else -1),
     * name as UTF, enable flag, version ms, created ms, and remove ms or -1. Any exception is
     * logged and null is returned.
     */
    private byte[] toByte(Integer ver, Container c) {
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 DataOutputStream dos = new DataOutputStream(baos)) {
                dos.writeLong(c.getId());
                dos.writeLong(c.getParent() != null ? c.getParent().getId() : (c.getInitDataParentId() != null ? c.getInitDataParentId() : -1L));
                dos.writeUTF(c.getName());
                dos.writeBoolean(c.getEnable());
                dos.writeLong(c.getVersion().getTime());
                dos.writeLong(c.getCreated().getTime());
                dos.writeLong(c.getRemove() != null ? c.getRemove().getTime() : -1);
                dos.flush();
                baos.flush();
                return baos.toByteArray();
            }
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * Reads the layout written by toByte. The parent is kept only as initDataParentId until init
     * links it, and -1 means no parent or no remove date.
     */
    private Container fromByte(Integer ver, byte[] bytes) {
        try {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                 DataInputStream dis = new DataInputStream(bais)) {
                Container obj = new Container();
                obj.setId(dis.readLong());
                long parentId = dis.readLong();
                if (parentId != -1L) {
                    obj.setInitDataParentId(parentId);
                }
                obj.setName(dis.readUTF());
                obj.setEnable(dis.readBoolean());
                obj.setVersion(new Date(dis.readLong()));
                obj.setCreated(new Date(dis.readLong()));
                long removed = dis.readLong();
                if (removed != -1L) {
                    obj.setRemove(new Date(removed));
                }
                return obj;
            }
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * The version timestamp serves as the record date the store reads and sets.
     */
    private Long getDate(Container obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(Container obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public void init() {
        // With loading off the map stays empty, while the id generator is still seeded from the
        // store.
        if (!this.dbLoadData) {
            return;
        }
        logger.debug("start init");
        try {
            // Records that carry a remove date are skipped. A record that fails validation is
            // logged and deleted, which queues its id for removal from the store.
            this.db.getAll().stream().filter(c -> c.getRemove() == null).forEach(v -> {
                try {
                    saveDirect(v);
                } catch (Exception e1) {
                    logger.error(ValueUtils.getStackTraceAsString(e1));
                    this.delete(v);
                }
            });
        } catch (Exception e) {
            // If reading the store fails, it is logged at debug level and parent linking still
            // runs over whatever was loaded.
            logger.debug(ValueUtils.getStackTraceAsString(e));
        }
        // Linking happens only after every record is loaded, so it does not depend on load order.
        // A parent id missing from the map leaves the parent null, making the container a root,
        // and the pending id is cleared in every case.
        this.map.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            if (v.getInitDataParentId() != null) {
                v.setParent(this.map.get(v.getInitDataParentId()));
            }
            v.setInitDataParentId(null);
        });
        logger.debug("stop init");
    }

    @Override
    public void sync() {
        // With saving off, queued changes are discarded and nothing is written.
        if (!this.dbSaveData) {
            this.elementsForSave.clear();
            this.elementsForRemove.clear();
            return;
        }
        // For example, after a change at t=0 a sync at 30 s returns at once, while one at 61 s
        // writes.
        if ((System.currentTimeMillis() - this.changeElementLastTime) < 60_000) {
            return;
        }
        logger.debug("start sync");
        if (CollectionUtils.isEmpty(this.elementsForSave) && CollectionUtils.isEmpty(this.elementsForRemove)) {
            return;
        }
        // Takes only as many items as were queued when it started, so entries added during the
        // sync wait for the next one.
        int size = this.elementsForSave.size();
        List<Container> lstSave = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            lstSave.add(this.elementsForSave.poll());
        }
        try {
            this.db.save(lstSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            this.elementsForSave.addAll(lstSave);
            return;
        }

        int size2 = this.elementsForRemove.size();
        List<Long> lstRemove = new LinkedList<>();
        for (int i = 0; i < size2; i++) {
            lstRemove.add(this.elementsForRemove.poll());
        }

        // Each id is deleted on its own; any that fail are queued again for the next sync.
        for (Long id : lstRemove) {
            try {
                db.delete(id);
            } catch (Throwable e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
                this.elementsForRemove.add(id);
            }
        }
        logger.debug("stop sync");
    }

    @Override
    public void stop() {
        // Resetting the timestamp skips the quiet period, so pending changes are written before
        // the store closes.
        this.changeElementLastTime = 1;
        try {
            sync();
            this.db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    @Override
    public long getNewId() {
        // Atomic increment keeps ids unique across threads within this process.
        return this.idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            this.db.close();
            this.db.open();
            // The id generator is raised to the max id of the reopened store, never lowered: ids
            // handed out since the last sync are not in the store yet and stay taken.
            this.idGenerator.accumulateAndGet(this.db.getMaxId(), Math::max);
        } catch (Throwable e) {
            // Errors from closing, reopening or reading the max id are logged and not rethrown.
            logger.error("error", e);
        }
    }
}
