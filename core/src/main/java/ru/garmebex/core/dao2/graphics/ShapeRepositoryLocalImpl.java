package ru.garmebex.core.dao2.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.graphics.ApplicationShape;
import ru.garmebex.core.dto.entity.graphics.CircleShape;
import ru.garmebex.core.dto.entity.graphics.ContainerShape;
import ru.garmebex.core.dto.entity.graphics.FileShape;
import ru.garmebex.core.dto.entity.graphics.LineShape;
import ru.garmebex.core.dto.entity.graphics.ModuleConfigurationShape;
import ru.garmebex.core.dto.entity.graphics.RectangleShape;
import ru.garmebex.core.dto.entity.graphics.RhombusShape;
import ru.garmebex.core.dto.entity.graphics.Shape;
import ru.garmebex.core.dto.entity.graphics.TextShape;
import ru.garmebex.core.dto.xml.graphics.ShapeType;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.utils.CollectionUtils;

/**
 * The map is the live view of all shapes, removed ones included until restart. Saves and deletes
 * are queued and written to the DB in batches by sync(). Removal by the service is soft: it saves
 * the shape with a remove date, and such records are skipped on load.
 */
public class ShapeRepositoryLocalImpl implements ShapeRepositoryLocal {

    private final Logger logger = LogManager.getLogger(getClass());

    private static final int DB_VER = 1;

    private final ValidateUtilsService validateUtilsService;

    private final boolean dbLoadData;

    private final boolean dbSaveData;

    private final Map<Long, Shape> map;

    private final DB<Shape> db;

    private final Queue<Shape> elementsForSave;

    private final Queue<Long> elementsForRemove;

    private long changeElementLastTime;

    private final AtomicLong idGenerator;

    public ShapeRepositoryLocalImpl(ValidateUtilsService validateUtilsService, String directoryDBShape, Boolean dbLoadData, Boolean dbSaveData) throws IOException {
        this.validateUtilsService = validateUtilsService;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
        this.map = new ConcurrentHashMap<>();
        this.db = new DB<>(new File(directoryDBShape), "Shape", DB_VER, this::fromByte, this::toByte,
                Shape::getId, Shape::setId, this::getDate, this::setDate, null, null, null, null);
        this.db.open();
        this.elementsForSave = new ConcurrentLinkedQueue<>();
        this.elementsForRemove = new ConcurrentLinkedQueue<>();
        // 1 rather than 0 so the first sync is not held back by the quiet period.
        this.changeElementLastTime = 1L;
        // New ids continue after the highest stored id.
        this.idGenerator = new AtomicLong(db.getMaxId());
    }

    /**
     * A removed shape counts as absent.
     */
    @Override
    public Shape findOne(Long id) {
        Shape shape = map.get(id);
        return shape != null && shape.getRemove() == null ? shape : null;
    }

    @Override
    public List<Shape> findAll() {
        return map.values().stream()
                .filter(s -> s.getRemove() == null)
                .sorted(Comparator.comparing(Shape::getId))
                .collect(Collectors.toList());
    }

    /**
     * A null container id selects the root shapes, those in no container.
     */
    @Override
    public List<Shape> findByContainerId(Long containerId) {
        return findAll().stream()
                .filter(s -> containerId != null
                        ? s.getContainer() != null && containerId.equals(s.getContainer().getId())
                        : s.getContainer() == null)
                .collect(Collectors.toList());
    }

    @Override
    public Shape save(Shape entity) {
        // Validation runs first; an entity that fails it is neither cached nor queued.
        saveDirect(entity);
        elementsForSave.add(entity);
        return entity;
    }

    private void saveDirect(Shape entity) {
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        changeElementLastTime = System.currentTimeMillis();
    }

    @Override
    public void delete(Long id) {
        Shape obj = map.get(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(Shape entity) {
        // The entity leaves the map at once; its record is deleted on the next sync.
        entity.setRemove(new Date());
        map.remove(entity.getId());
        elementsForRemove.add(entity.getId());
        changeElementLastTime = System.currentTimeMillis();
    }

    /**
     * Binds the stored ids to live objects. A shape whose container, or whose linked container,
     * configuration or application, is not among the given ones never enters the map; its record
     * stays as it is, as with configurations whose container is missing. A shape that fails
     * validation otherwise is deleted. Parents are linked in a second pass, once every shape is in
     * the map; a missing parent leaves the shape at the top level of its container.
     */
    @Override
    public void init(Map<Long, Container> containers, Map<Long, ModuleConfiguration> moduleConfigurations, Map<Long, Application> applications) {
        if (!dbLoadData) {
            return;
        }
        logger.debug("start init");
        Map<Long, Shape> loaded = new HashMap<>();
        try {
            db.getAll().stream()
                    .filter(s -> s.getRemove() == null)
                    .forEach(s -> loaded.put(s.getId(), s));
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
        loaded.forEach((k, v) -> {
            if (v.getInitDataContainerId() != null) {
                v.setContainer(lookup(containers, v.getInitDataContainerId()));
                if (v.getContainer() == null) {
                    return;
                }
            }
            v.setInitDataContainerId(null);
            // The object a linked shape stands for.
            Long linkId = v.getInitDataLinkId();
            Object link = null;
            if (v instanceof ContainerShape) {
                link = lookup(containers, linkId);
                ((ContainerShape) v).setContainerValue((Container) link);
            } else if (v instanceof ModuleConfigurationShape) {
                link = lookup(moduleConfigurations, linkId);
                ((ModuleConfigurationShape) v).setModuleConfiguration((ModuleConfiguration) link);
            } else if (v instanceof ApplicationShape) {
                link = lookup(applications, linkId);
                ((ApplicationShape) v).setApplication((Application) link);
            }
            if (linkId != null && link == null) {
                return;
            }
            v.setInitDataLinkId(null);
            try {
                saveDirect(v);
            } catch (Exception e) {
                logger.debug(ValueUtils.getStackTraceAsString(e));
                delete(v);
            }
        });
        map.values().forEach(v -> {
            if (v.getInitDataParentId() != null) {
                v.setParent(map.get(v.getInitDataParentId()));
            }
            v.setInitDataParentId(null);
        });
        logger.debug("stop init");
    }

    @Override
    public void sync() {
        // With saving disabled, the queues are drained so they do not grow without bound.
        if (!dbSaveData) {
            elementsForSave.clear();
            elementsForRemove.clear();
            return;
        }
        // Writes wait until 60 seconds have passed with no change, so a burst of edits is written
        // as one batch.
        if (System.currentTimeMillis() - changeElementLastTime < 60_000) {
            return;
        }
        logger.debug("start sync");
        if (CollectionUtils.isEmpty(elementsForSave) && CollectionUtils.isEmpty(elementsForRemove)) {
            return;
        }
        // Only the entries present now are taken; entries added meanwhile wait for the next sync.
        int size = elementsForSave.size();
        List<Shape> lstSave = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            lstSave.add(elementsForSave.poll());
        }
        try {
            db.save(lstSave);
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync; removals wait too, so they still run after these saves.
            elementsForSave.addAll(lstSave);
            return;
        }

        // Removals run after saves, so a shape saved and deleted in one window ends up deleted.
        int size2 = elementsForRemove.size();
        List<Long> lstRemove = new LinkedList<>();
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
        // Resets the change time so the final sync passes the quiet-period check.
        changeElementLastTime = 1L;
        try {
            sync();
            db.close();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    /**
     * Record layout: kind (ShapeType ordinal), id, container id, parent id, the common fields,
     * version, created, remove, then the fields of the kind. Missing ids and dates are written as
     * -1. Ids not yet bound by init fall back to their stored init-data ids, so a save made before
     * init keeps the links. Field order must match fromByte.
     */
    private byte[] toByte(Integer ver, Shape obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
            ShapeType type = typeOf(obj);
            dos.writeInt(type.ordinal());
            dos.writeLong(obj.getId());
            dos.writeLong(obj.getContainer() != null ? obj.getContainer().getId()
                    : (obj.getInitDataContainerId() != null ? obj.getInitDataContainerId() : -1L));
            dos.writeLong(obj.getParent() != null ? obj.getParent().getId()
                    : (obj.getInitDataParentId() != null ? obj.getInitDataParentId() : -1L));
            writeString(dos, obj.getName());
            dos.writeInt(obj.getX());
            dos.writeInt(obj.getY());
            dos.writeInt(obj.getWidth());
            dos.writeInt(obj.getHeight());
            dos.writeInt(obj.getOffsetX());
            dos.writeInt(obj.getOffsetY());
            dos.writeInt(obj.getColor());
            dos.writeDouble(obj.getStrokeWidth());
            writeString(dos, obj.getDescription());
            dos.writeLong(obj.getVersion().getTime());
            dos.writeLong(obj.getCreated().getTime());
            dos.writeLong(obj.getRemove() != null ? obj.getRemove().getTime() : -1L);
            switch (type) {
                case LINE: {
                    LineShape shape = (LineShape) obj;
                    dos.writeInt(shape.getPoint2X());
                    dos.writeInt(shape.getPoint2Y());
                    writeString(dos, shape.getText());
                    dos.writeBoolean(shape.getShowArrow1());
                    dos.writeBoolean(shape.getShowArrow2());
                    break;
                }
                case CIRCLE: {
                    CircleShape shape = (CircleShape) obj;
                    writeString(dos, shape.getText());
                    dos.writeBoolean(shape.getFilled());
                    break;
                }
                case RHOMBUS: {
                    RhombusShape shape = (RhombusShape) obj;
                    writeString(dos, shape.getText());
                    dos.writeBoolean(shape.getFilled());
                    break;
                }
                case RECTANGLE: {
                    RectangleShape shape = (RectangleShape) obj;
                    writeString(dos, shape.getText());
                    dos.writeBoolean(shape.getFilled());
                    writeBytes(dos, shape.getImageBytes());
                    break;
                }
                case TEXT: {
                    TextShape shape = (TextShape) obj;
                    writeString(dos, shape.getText());
                    dos.writeInt(shape.getFontSize());
                    break;
                }
                case CONTAINER: {
                    ContainerShape shape = (ContainerShape) obj;
                    dos.writeInt(shape.getWidthImg());
                    dos.writeInt(shape.getHeightImg());
                    writeBytes(dos, shape.getImageBytes());
                    dos.writeLong(shape.getContainerValue() != null ? shape.getContainerValue().getId() : linkIdOf(obj));
                    break;
                }
                case CONFIGURATION: {
                    ModuleConfigurationShape shape = (ModuleConfigurationShape) obj;
                    dos.writeInt(shape.getWidthImg());
                    dos.writeInt(shape.getHeightImg());
                    writeBytes(dos, shape.getImageBytes());
                    dos.writeLong(shape.getModuleConfiguration() != null ? shape.getModuleConfiguration().getId() : linkIdOf(obj));
                    break;
                }
                case APPLICATION: {
                    ApplicationShape shape = (ApplicationShape) obj;
                    dos.writeInt(shape.getWidthImg());
                    dos.writeInt(shape.getHeightImg());
                    writeBytes(dos, shape.getImageBytes());
                    dos.writeLong(shape.getApplication() != null ? shape.getApplication().getId() : linkIdOf(obj));
                    break;
                }
                case FILE: {
                    FileShape shape = (FileShape) obj;
                    writeString(dos, shape.getNameFile());
                    writeBytes(dos, shape.getData());
                    break;
                }
            }
            dos.flush();
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * Reads in exactly toByte's order. Container, parent and link are kept as init-data ids until
     * init binds them. An unreadable record yields null.
     */
    private Shape fromByte(Integer ver, byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             DataInputStream dis = new DataInputStream(bais)) {
            ShapeType type = ShapeType.values()[dis.readInt()];
            long id = dis.readLong();
            long containerId = dis.readLong();
            long parentId = dis.readLong();
            String name = readString(dis);
            int x = dis.readInt();
            int y = dis.readInt();
            int width = dis.readInt();
            int height = dis.readInt();
            int offsetX = dis.readInt();
            int offsetY = dis.readInt();
            int color = dis.readInt();
            double strokeWidth = dis.readDouble();
            String description = readString(dis);
            Date version = new Date(dis.readLong());
            Date created = new Date(dis.readLong());
            long removed = dis.readLong();
            Shape obj = null;
            Long linkId = null;
            switch (type) {
                case LINE: {
                    int point2X = dis.readInt();
                    int point2Y = dis.readInt();
                    String text = readString(dis);
                    boolean showArrow1 = dis.readBoolean();
                    boolean showArrow2 = dis.readBoolean();
                    obj = new LineShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, point2X, point2Y, text, showArrow1, showArrow2);
                    break;
                }
                case CIRCLE: {
                    String text = readString(dis);
                    boolean filled = dis.readBoolean();
                    obj = new CircleShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, text, filled);
                    break;
                }
                case RHOMBUS: {
                    String text = readString(dis);
                    boolean filled = dis.readBoolean();
                    obj = new RhombusShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, text, filled);
                    break;
                }
                case RECTANGLE: {
                    String text = readString(dis);
                    boolean filled = dis.readBoolean();
                    byte[] imageBytes = readBytes(dis);
                    obj = new RectangleShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, text, filled, imageBytes);
                    break;
                }
                case TEXT: {
                    String text = readString(dis);
                    int fontSize = dis.readInt();
                    obj = new TextShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, text, fontSize);
                    break;
                }
                case CONTAINER: {
                    int widthImg = dis.readInt();
                    int heightImg = dis.readInt();
                    byte[] imageBytes = readBytes(dis);
                    linkId = dis.readLong();
                    obj = new ContainerShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, widthImg, heightImg, imageBytes, null);
                    break;
                }
                case CONFIGURATION: {
                    int widthImg = dis.readInt();
                    int heightImg = dis.readInt();
                    byte[] imageBytes = readBytes(dis);
                    linkId = dis.readLong();
                    obj = new ModuleConfigurationShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, widthImg, heightImg, imageBytes, null);
                    break;
                }
                case APPLICATION: {
                    int widthImg = dis.readInt();
                    int heightImg = dis.readInt();
                    byte[] imageBytes = readBytes(dis);
                    linkId = dis.readLong();
                    obj = new ApplicationShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, widthImg, heightImg, imageBytes, null);
                    break;
                }
                case FILE: {
                    String nameFile = readString(dis);
                    byte[] data = readBytes(dis);
                    obj = new FileShape(id, name, null, null, x, y, width, height, offsetX, offsetY, color,
                            strokeWidth, description, version, created, nameFile, data);
                    break;
                }
            }
            if (removed != -1L) {
                obj.setRemove(new Date(removed));
            }
            if (containerId != -1L) {
                obj.setInitDataContainerId(containerId);
            }
            if (parentId != -1L) {
                obj.setInitDataParentId(parentId);
            }
            if (linkId != null && linkId != -1L) {
                obj.setInitDataLinkId(linkId);
            }
            return obj;
        } catch (Exception e) {
            logger.error("error", e);
            return null;
        }
    }

    /**
     * The stored kind of a shape. Every kind extends Shape directly, so the order of the checks
     * does not matter.
     */
    private static ShapeType typeOf(Shape obj) {
        if (obj instanceof LineShape) return ShapeType.LINE;
        if (obj instanceof CircleShape) return ShapeType.CIRCLE;
        if (obj instanceof RhombusShape) return ShapeType.RHOMBUS;
        if (obj instanceof RectangleShape) return ShapeType.RECTANGLE;
        if (obj instanceof TextShape) return ShapeType.TEXT;
        if (obj instanceof ContainerShape) return ShapeType.CONTAINER;
        if (obj instanceof ModuleConfigurationShape) return ShapeType.CONFIGURATION;
        if (obj instanceof ApplicationShape) return ShapeType.APPLICATION;
        if (obj instanceof FileShape) return ShapeType.FILE;
        throw new IllegalArgumentException("unknown shape " + obj.getClass().getName());
    }

    private static <T> T lookup(Map<Long, T> objects, Long id) {
        return id != null ? objects.get(id) : null;
    }

    private static long linkIdOf(Shape obj) {
        return obj.getInitDataLinkId() != null ? obj.getInitDataLinkId() : -1L;
    }

    /**
     * Length-prefixed UTF-8, with -1 for null, so texts are not limited to writeUTF's 64 KB and
     * null survives the round trip.
     */
    private static void writeString(DataOutputStream dos, String value) throws IOException {
        writeBytes(dos, value != null ? value.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static String readString(DataInputStream dis) throws IOException {
        byte[] bytes = readBytes(dis);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    private static void writeBytes(DataOutputStream dos, byte[] value) throws IOException {
        dos.writeInt(value != null ? value.length : -1);
        if (value != null) {
            dos.write(value);
        }
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        return length >= 0 ? dis.readNBytes(length) : null;
    }

    /**
     * The database uses the version timestamp as the record date.
     */
    private Long getDate(Shape obj) {
        return obj.getVersion().getTime();
    }

    private void setDate(Shape obj, Long date) {
        obj.setVersion(new Date(date));
    }

    @Override
    public long getNewId() {
        return idGenerator.incrementAndGet();
    }

    @Override
    public void reopenDB() {
        try {
            db.close();
            db.open();
            // The generator is raised to the stored maximum, never lowered: ids handed out since
            // the last sync are not stored yet.
            idGenerator.accumulateAndGet(db.getMaxId(), Math::max);
        } catch (Throwable e) {
            logger.error("error", e);
        }
    }
}
