/*
 * Keeps the shapes drawn on container diagrams: it creates, updates, marks as removed and copies
 * shape entities through ShapeRepositoryLocal, and hands them out as ShapeBean views. Reads go
 * through one shared cache map that CacheUtils fills lazily. After each write, updateCache or
 * clearCache patch that map in place, and creates and updates also record a per-container change
 * time in containerLastChange. init(Processor) must run before update, the event handlers, copying
 * or the ObjectArray exports, since those reach other services through the processor. Remove
 * events for applications, configurations and containers delete the shapes linked to them, and a
 * container copy event clones the source container's shape tree into the new container.
 */
package ru.garmebex.core.service.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.core.dao2.graphics.ShapeRepositoryLocal;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.graphics.ApplicationShapeBean;
import ru.garmebex.core.dto.bean.graphics.CircleShapeBean;
import ru.garmebex.core.dto.bean.graphics.ContainerShapeBean;
import ru.garmebex.core.dto.bean.graphics.FileShapeBean;
import ru.garmebex.core.dto.bean.graphics.LineShapeBean;
import ru.garmebex.core.dto.bean.graphics.ModuleConfigurationShapeBean;
import ru.garmebex.core.dto.bean.graphics.RectangleShapeBean;
import ru.garmebex.core.dto.bean.graphics.RhombusShapeBean;
import ru.garmebex.core.dto.bean.graphics.ShapeBean;
import ru.garmebex.core.dto.bean.graphics.ShapeWithImageBean;
import ru.garmebex.core.dto.bean.graphics.TextShapeBean;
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
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.StringUtils;

/**
 * Every public read returns beans built from repository entities. Every write saves the entity
 * first and then rebuilds the bean from what save returned, so cached beans match stored data.
 */
public class ShapeServiceImpl implements ShapeService {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Holds the shape entities and gives out new ids; init() loads it with the containers,
     * configurations and applications that shapes refer to.
     */
    private final ShapeRepositoryLocal shapeRepository;
    private final ContainerService containerService;
    private final ApplicationService applicationService;
    private final ModuleConfigurationService moduleConfigurationService;
    /**
     * Shared by all cached reads; entries are addressed through CacheUtils by a tag (getAll,
     * findOne, findByContainer, getAllRoot) plus the call's arguments. A ConcurrentHashMap, so
     * concurrent reads and writes don't corrupt the map itself.
     */
    private final Map<String, Object> cache;
    /**
     * Maps a container id to the time in milliseconds of the latest create or update that passed
     * through updateCache; shapes with no container are stamped under key 0L.
     */
    private final Map<Long, Long> containerLastChange;
    /**
     * Not final and null until init(Processor) is called; update, the remove and copy handlers,
     * copy and the ObjectArray methods dereference it.
     */
    private Processor processor;

    /**
     * Only stores the collaborators and creates the two empty concurrent maps; no repository
     * access happens here.
     */
    public ShapeServiceImpl(
            ShapeRepositoryLocal shapeRepository,
            ContainerService containerService,
            ApplicationService applicationService,
            ModuleConfigurationService moduleConfigurationService
    ) {
        this.shapeRepository = shapeRepository;
        this.containerService = containerService;
        this.applicationService = applicationService;
        this.moduleConfigurationService = moduleConfigurationService;
        cache = new ConcurrentHashMap<>();
        containerLastChange = new ConcurrentHashMap<>();
    }

    /**
     * Инициализация процессора для доступа к другим объектам.
     */
    public void init(Processor processor) {
        this.processor = processor;
    }

    /**
     * Инициализация репозитория контейнерами, конфигурациями и приложениями, очистка кэша.
     */
    @Override
    public void init() {
        // Each service's DAO list becomes an id-keyed map for the repository; Collectors.toMap
        // throws IllegalStateException if two entities share an id.
        shapeRepository.init(
                containerService.getAllDAO().stream().collect(Collectors.toMap(Container::getId, c -> c)),
                moduleConfigurationService.getAllDAO().stream().collect(Collectors.toMap(ModuleConfiguration::getId, c -> c)),
                applicationService.getAllDAO().stream().collect(Collectors.toMap(Application::getId, c -> c)));
        // Cleared after the reload so no bean built from earlier repository state survives.
        cache.clear();
    }

    /**
     * Остановка репозитория.
     */
    @Override
    public void stop() {
        shapeRepository.stop();
    }

    /**
     * On the first call, builds a bean for every stored shape and stores the list under the tag
     * getAll. Later writes patch that entry through updateCache and clearCache instead of dropping
     * it.
     */
    @Override
    public List<ShapeBean> getAll() {
        return CacheUtils.getOrCreateAsArrayList(
                cache,
                () -> getAllDAO().stream().map(this::build).collect(Collectors.toList())
                , "getAll"
        );
    }

    /**
     * Uncached; returns exactly what the repository's findAll gives.
     */
    @Override
    public List<Shape> getAllDAO() {
        return shapeRepository.findAll();
    }

    /**
     * The Optional produced by findOneDAO and build is what gets cached for this id; updateCache
     * later overwrites that entry with Optional.of the newly saved bean.
     */
    @Override
    public Optional<ShapeBean> findOne(Long id) {
        return (Optional<ShapeBean>) CacheUtils.getOrCreate(
                cache,
                () -> findOneDAO(id).map(this::build)
                , "findOne", id
        );
    }

    /**
     * The id is validated before any lookup; a null from the repository becomes Optional.empty
     * rather than an exception.
     */
    @Override
    public Optional<Shape> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        return Optional.ofNullable(shapeRepository.findOne(id));
    }

    /**
     * Root shapes are those stored without a container, selected by passing a null container id;
     * updateCache adds shapes without a container to this same getAllRoot entry.
     */
    @Override
    public List<ShapeBean> getAllRoot() {
        return CacheUtils.getOrCreateAsArrayList(
                cache,
                () -> shapeRepository.findByContainerId(null).stream().map(this::build).collect(Collectors.toList())
                , "getAllRoot"
        );
    }

    /**
     * Chooses the bean class by the entity's runtime type and wraps the entity in it. An entity of
     * none of these types yields null, and the create methods cast this result to their own bean
     * type.
     */
    private ShapeBean build(Shape shape) {
        ShapeBean result = null;
        if (shape instanceof ContainerShape) {
            result = new ContainerShapeBean((ContainerShape) shape);
        } else if (shape instanceof ApplicationShape) {
            result = new ApplicationShapeBean((ApplicationShape) shape);
        } else if (shape instanceof ModuleConfigurationShape) {
            result = new ModuleConfigurationShapeBean((ModuleConfigurationShape) shape);
        } else if (shape instanceof LineShape) {
            result = new LineShapeBean((LineShape) shape);
        } else if (shape instanceof CircleShape) {
            result = new CircleShapeBean((CircleShape) shape);
        } else if (shape instanceof RectangleShape) {
            result = new RectangleShapeBean((RectangleShape) shape);
        } else if (shape instanceof TextShape) {
            result = new TextShapeBean((TextShape) shape);
        } else if (shape instanceof RhombusShape) {
            result = new RhombusShapeBean((RhombusShape) shape);
        } else if (shape instanceof FileShape) {
            result = new FileShapeBean((FileShape) shape);
        }
        return result;
    }

    /**
     * The container must pass checkMainMin before its id is used; each container's list is cached
     * separately under findByContainer with that id.
     */
    @Override
    public List<ShapeBean> find(IContainerBean container) {
        ValidateUtilsServiceImpl.checkMainMin(container, "container");

        return CacheUtils.getOrCreateAsArrayList(
                cache,
                () -> shapeRepository.findByContainerId(container.getId()).stream().map(this::build).collect(Collectors.toList())
                , "findByContainer", container.getId()
        );
    }

    /**
     * Brings every cached view in line with a freshly saved bean. Create methods pass update false
     * and no old bean; update passes true and the bean built before the change. The update flag
     * tells CacheUtils whether obj replaces an element already in the cached lists or is added to
     * them.
     */
    private void updateCache(ShapeBean obj, boolean update, boolean useRollback, ShapeBean objOld) {

        // Removing the old bean first means a shape moved to another container, or renamed, leaves
        // the lists it used to be in.
        if (objOld != null) {
            clearCache(objOld);
        }

        // findOne for this id now returns the saved state, not whatever was cached before the
        // save.
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), "findOne", obj.getId());

        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "getAll");
        // Only one of the two lists receives the bean, matching how find selects by container id
        // and getAllRoot by a null id.
        if (obj.getContainerId() != null) {
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "findByContainer", obj.getContainerId());
        } else {
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "getAllRoot");
        }


        // The ternary mixes Long and int, so it is promoted to long and the key boxes to 0L, the
        // same key getContainerLastChange reads for a null id.
        containerLastChange.put(obj.getContainerId() != null ? obj.getContainerId() : 0, System.currentTimeMillis());

    }

    /**
     * Used after a removal. Unlike updateCache, it removes the bean from both the container's list
     * and the root list without checking the container id, so whichever list held it loses it.
     */
    private void clearCache(ShapeBean obj) {

        CacheUtils.removeInCacheWithoutTransaction(cache, "findOne", obj.getId());

        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "getAll");
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "findByContainer", obj.getContainerId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "getAllRoot");

    }

    /**
     * Validates the geometry and style arguments, picks a name that is unique among shapes in the
     * same container (or at root level), then builds and saves an entity with a new repository id.
     * The saved entity is wrapped as a bean and registered in the cache. A null container puts the
     * shape at root level; containerValueBean names the container this shape stands for.
     */
    @Override
    public ContainerShapeBean createContainerShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                                   Color color, Double strokeWidth, String description, Integer widthImg, Integer heightImg, byte[] imageBytes,
                                                   IContainerBean containerValueBean) {

        logger.debug("start create");

        // The container is optional, so only a non-null one is validated.
        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        ValidateUtilsServiceImpl.checkObject(widthImg, "widthImg");
        ValidateUtilsServiceImpl.checkObject(heightImg, "heightImg");
        // imageBytes may be null; it is checked only when given and otherwise passed to the entity
        // as null.
        if (imageBytes != null) {
            ValidateUtilsServiceImpl.checkObject(imageBytes, "imageBytes");
        }

        // Unlike the owning container, the container this shape points to is required.
        ValidateUtilsServiceImpl.checkMainMin(containerValueBean, "containerValue");

        // Sibling shapes, those in the same container or all root shapes, are loaded only to test
        // and generate names.
        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        // A lambda can capture only effectively final locals, and name is reassigned below, so the
        // original value is copied first.
        String nameTmp = name;
        // A blank name, or one already used by a sibling, is replaced by a name genFirstFreeName
        // generates from prefix "s-" against the non-null sibling names. A unique non-blank name
        // is kept as given.
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        // Both container ids are resolved to entities with Optional.get, which throws
        // NoSuchElementException if an id is unknown; an unknown parentId simply gives a null
        // parent. The colour is stored as the packed int from getRGB, and points are split into
        // separate x and y values.
        ContainerShape shape = new ContainerShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, widthImg, heightImg, imageBytes,
                (Container) containerService.findOneDAO(containerValueBean.getId()).get());
        // The entity returned by save is used from here on, so the bean reflects what the
        // repository stored.
        shape = (ContainerShape) shapeRepository.save(shape);

        // build maps a ContainerShape to a ContainerShapeBean, so this cast holds for the saved
        // entity.
        ContainerShapeBean shapeBean = (ContainerShapeBean) build(shape);
        // update is false because the shape is new and has no old cached state to remove.
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Same steps as createContainerShape, but the shape is linked to an application instead of a
     * container value.
     */
    @Override
    public ApplicationShapeBean createApplicationShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                                       Color color, Double strokeWidth, String description, Integer widthImg, Integer heightImg, byte[] imageBytes,
                                                       IApplicationBean applicationBean) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        ValidateUtilsServiceImpl.checkObject(widthImg, "widthImg");
        ValidateUtilsServiceImpl.checkObject(heightImg, "heightImg");
        if (imageBytes != null) {
            ValidateUtilsServiceImpl.checkObject(imageBytes, "imageBytes");
        }

        // The linked application is required; its id is resolved below through applicationService.
        ValidateUtilsServiceImpl.checkMainMin(applicationBean, "applicationBean");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        // An application id that applicationService cannot find makes Optional.get throw
        // NoSuchElementException before anything is saved.
        ApplicationShape shape = new ApplicationShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, widthImg, heightImg, imageBytes,
                (Application) applicationService.findOneDAO(applicationBean.getId()).get());
        shape = (ApplicationShape) shapeRepository.save(shape);

        ApplicationShapeBean shapeBean = (ApplicationShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Same steps as createContainerShape, but the shape is linked to a module configuration
     * resolved through moduleConfigurationService.
     */
    @Override
    public ModuleConfigurationShapeBean createModuleConfigurationShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                                                       Color color, Double strokeWidth, String description, Integer widthImg, Integer heightImg, byte[] imageBytes,
                                                                       IModuleConfigurationBean moduleConfigurationBean) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        ValidateUtilsServiceImpl.checkObject(widthImg, "widthImg");
        ValidateUtilsServiceImpl.checkObject(heightImg, "heightImg");
        if (imageBytes != null) {
            ValidateUtilsServiceImpl.checkObject(imageBytes, "imageBytes");
        }

        // The linked configuration is required and resolved by id below; an unknown id makes
        // Optional.get throw before the save.
        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        ModuleConfigurationShape shape = new ModuleConfigurationShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, widthImg, heightImg, imageBytes,
                (ModuleConfiguration) moduleConfigurationService.findOneDAO(moduleConfigurationBean.getId()).get());
        shape = (ModuleConfigurationShape) shapeRepository.save(shape);

        ModuleConfigurationShapeBean shapeBean = (ModuleConfigurationShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Builds a line shape. Besides the common geometry it takes a second end point, optional text
     * and two required arrow flags; there are no image arguments.
     */
    @Override
    public LineShapeBean createLineShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                         Color color, Double strokeWidth, String description,
                                         Point point2, String text, Boolean showArrow1, Boolean showArrow2) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        // point2 must be present because its x and y are read when the entity is built.
        ValidateUtilsServiceImpl.checkObject(point2, "point2");
        if (text != null) {
            ValidateUtilsServiceImpl.checkObject(strokeWidth, "text");
        }
        ValidateUtilsServiceImpl.checkObject(showArrow1, "showArrow1");
        ValidateUtilsServiceImpl.checkObject(showArrow2, "showArrow2");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        // The second point is stored as separate x and y values, just like the first.
        LineShape shape = new LineShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, point2.x, point2.y, text, showArrow1, showArrow2);
        shape = (LineShape) shapeRepository.save(shape);

        LineShapeBean shapeBean = (LineShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Builds a circle shape with optional text and a filled flag on top of the common geometry;
     * naming and caching follow the other create methods.
     */
    @Override
    public CircleShapeBean createCircleShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                             Color color, Double strokeWidth, String description,
                                             String text, Boolean filled) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        if (text != null) {
            ValidateUtilsServiceImpl.checkObject(strokeWidth, "text");
        }
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "filled");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        CircleShape shape = new CircleShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, text, filled);
        shape = (CircleShape) shapeRepository.save(shape);

        CircleShapeBean shapeBean = (CircleShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Builds a rectangle shape; text and imageBytes are optional, filled is required.
     */
    @Override
    public RectangleShapeBean createRectangleShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                                   Color color, Double strokeWidth, String description,
                                                   String text, Boolean filled, byte[] imageBytes) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        if (text != null) {
            ValidateUtilsServiceImpl.checkObject(text, "text");
        }
        // filled is required, while text above and imageBytes below are checked only when present.
        ValidateUtilsServiceImpl.checkObject(filled, "filled");
        if (imageBytes != null) {
            ValidateUtilsServiceImpl.checkObject(imageBytes, "imageBytes");
        }

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        RectangleShape shape = new RectangleShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, text, filled, imageBytes);
        shape = (RectangleShape) shapeRepository.save(shape);

        RectangleShapeBean shapeBean = (RectangleShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Builds a text shape; here text is required, unlike the other shapes, and fontSize is passed
     * through as given.
     */
    @Override
    public TextShapeBean createTextShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                         Color color, Double strokeWidth, String description,
                                         String text, Integer fontSize) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        // A text shape has no optional text, so null text is rejected here.
        ValidateUtilsServiceImpl.checkObject(text, "text");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        TextShape shape = new TextShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, text, fontSize);
        shape = (TextShape) shapeRepository.save(shape);

        TextShapeBean shapeBean = (TextShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Builds a rhombus shape with the same extra arguments as a circle: optional text and a filled
     * flag.
     */
    @Override
    public RhombusShapeBean createRhombusShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                               Color color, Double strokeWidth, String description,
                                               String text, Boolean filled) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        if (text != null) {
            ValidateUtilsServiceImpl.checkObject(strokeWidth, "text");
        }
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "filled");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        RhombusShape shape = new RhombusShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, text, filled);
        shape = (RhombusShape) shapeRepository.save(shape);

        RhombusShapeBean shapeBean = (RhombusShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Builds a file shape that stores a file name and its content.
     */
    @Override
    public FileShapeBean createFileShape(String name, IContainerBean container, Long parentId, Point point, Integer width, Integer height, Point offset,
                                         Color color, Double strokeWidth, String description,
                                         String nameFile, byte[] data) {

        logger.debug("start create");

        if (container != null) {
            ValidateUtilsServiceImpl.checkMainMin(container, "container");
        }

        ValidateUtilsServiceImpl.checkObject(point, "point");
        ValidateUtilsServiceImpl.checkObject(width, "width");
        ValidateUtilsServiceImpl.checkObject(height, "height");
        ValidateUtilsServiceImpl.checkObject(offset, "offset");
        ValidateUtilsServiceImpl.checkObject(color, "color");
        ValidateUtilsServiceImpl.checkObject(strokeWidth, "strokeWidth");
        // The file name goes through checkString and the content through checkObject; both are
        // required.
        ValidateUtilsServiceImpl.checkString(nameFile, "nameFile");
        ValidateUtilsServiceImpl.checkObject(data, "data");

        List<Shape> shapes = shapeRepository.findByContainerId(container != null ? container.getId() : null);

        String nameTmp = name;
        if (StringUtils.isBlank(name) || shapes.stream().anyMatch(s -> Objects.equals(s.getName(), nameTmp))) {
            name = CommonStrings.genFirstFreeName(shapes.stream().map(Shape::getName)
                    .filter(Objects::nonNull).collect(Collectors.toList()), "s-");
        }

        FileShape shape = new FileShape(shapeRepository.getNewId(), name, container != null ? (Container) containerService.findOneDAO(container.getId()).get() : null,
                parentId != null ? shapeRepository.findOne(parentId) : null, point.x, point.y, width, height, offset.x, offset.y, color.getRGB(),
                strokeWidth, description, null, null, nameFile, data);
        shape = (FileShape) shapeRepository.save(shape);

        FileShapeBean shapeBean = (FileShapeBean) build(shape);
        updateCache(shapeBean, false, true, null);

        logger.debug("stop create");

        return shapeBean;

    }

    /**
     * Applies the bean's pending changes to the stored entity after checking that the resulting
     * name is free among its siblings. It returns the bean built from the saved entity. If the
     * shape no longer exists, nothing is saved and the passed bean is returned unchanged.
     */
    @Override
    public ShapeBean update(ShapeBean shapeBean) {

        logger.debug("start update");

        ValidateUtilsServiceImpl.checkMainMin(shapeBean, "shape");

        // The name and container checked are the ones getCachedData returns for the keys name and
        // container, with the bean's current values passed as the fallback.
        String name = (String) shapeBean.getCachedData("name", shapeBean.getName());
        Long containerId = (Long) shapeBean.getCachedData("container", shapeBean.getContainerId());
        // A null or invalid name is rejected before any lookup.
        ValidateUtilsServiceImpl.checkString(name, "name");

        // Siblings are the target container's shapes, or root shapes when containerId is null; a
        // shape other than this one with the same name raises ArgumentException. Example: renaming
        // shape 5 to "a" in container 7 while shape 9 there is already "a" throws. An unknown
        // container id yields an empty Optional, so no check happens.
        if ((containerId != null ? processor.getContainerService().findOne(containerId).map(this::find) : Optional.of(getAllRoot()))
                .filter(l -> l.stream().anyMatch(s -> !Objects.equals(s, shapeBean) && Objects.equals(s.getName(), name))).isPresent()) {
            throw new ArgumentException("name already exist");
        }

        // Looked up again from the repository so the changes are applied to the current stored
        // entity.
        ShapeBean result = findOneDAO(shapeBean.getId()).map(c -> {
            // Built before saveChanges alters c, so updateCache can remove the old name and
            // container from the cached lists.
            ShapeBean objOld = build(c);
            // saveChanges gets two callbacks: one that saves and returns the new bean, and one
            // that turns each changed key's raw value into what the entity expects.
            return (ShapeBean) shapeBean.saveChanges(c,
                    o -> {
                        // The saved entity is rebuilt and patched into the cache with update true,
                        // replacing the old bean.
                        Shape shapeTmp = (Shape) shapeRepository.save((Shape) o);
                        ShapeBean resultTmp = build(shapeTmp);
                        updateCache(resultTmp, true, true, objOld);
                        return resultTmp;
                    },
                    (k, v) -> {

                        // Values for keys not listed below pass through unchanged; keys that hold
                        // ids are swapped for the referenced entities.
                        Object value = v;
                        switch (k) {
                            case "parent":
                                // A null parent stays null, and an id the repository doesn't know
                                // also becomes null.
                                if (value != null) {
                                    value = findOneDAO((Long) value).orElse(null);
                                }
                                break;
                            case "container":
                                // Besides resolving the new container, the bean is dropped from
                                // the cached list of the container it is leaving, or from the root
                                // list if it had none.
                                value = value != null ? containerService.findOneDAO((Long) value).orElse(null) : null;
                                if (shapeBean.getContainerId() != null) {
                                    CacheUtils.removeInCacheArrayWithoutTransaction(cache, shapeBean, "findByContainer", shapeBean.getContainerId());
                                } else {
                                    CacheUtils.removeInCacheArrayWithoutTransaction(cache, shapeBean, "getAllRoot");
                                }
                                break;
                            case "containerValue":
                                // containerValue, application and moduleConfiguration ids are
                                // resolved through their services; an unknown id becomes null.
                                value = containerService.findOneDAO((Long) value).orElse(null);
                                break;
                            case "application":
                                value = applicationService.findOneDAO((Long) value).orElse(null);
                                break;
                            case "moduleConfiguration":
                                value = moduleConfigurationService.findOneDAO((Long) value).orElse(null);
                                break;
                        }

                        return value;
                    });
        }).orElse(shapeBean);

        logger.debug("stop update");

        return result;

    }

    /**
     * Marks a shape as removed instead of deleting it. A change copy gets the current date as its
     * remove date and is saved through saveChanges with no value translator, and the saved bean is
     * taken out of every cached view. If the shape is not found, the input bean is returned.
     */
    @Override
    public ShapeBean remove(ShapeBean shapeBean) {

        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(shapeBean, "shape");

        ShapeBean result = findOneDAO(shapeBean.getId()).map(c -> {
            // Changes are made on the bean from getCopyForChange, not on shapeBean itself.
            ShapeBean shapeBeanCopy = shapeBean.getCopyForChange();
            shapeBeanCopy.setRemove(new Date());
            return (ShapeBean) shapeBeanCopy.saveChanges(c,
                    o -> {
                        Shape obj = (Shape) shapeRepository.save((Shape) o);

                        ShapeBean resultBean = build(obj);
                        // clearCache is used instead of updateCache, so the removed shape drops
                        // out of all cached lists and containerLastChange is not stamped.
                        clearCache(resultBean);
                        return resultBean;
                    }, null);
        }).orElse(shapeBean);

        logger.debug("stop remove");

        return result;

    }

    /**
     * A null id reads the root key 0L, and a container with no recorded change gives 0L. Example:
     * after a root shape is created at time T, getContainerLastChange(null) returns T.
     */
    @Override
    public Long getContainerLastChange(Long id) {
        Long result = id != null ? containerLastChange.get(id) : containerLastChange.get(0L);
        return result != null ? result : 0L;
    }

    /**
     * Delegates to the repository's reopenDB, with debug lines around the call.
     */
    @Override
    public void clean() {
        logger.debug("start clean");
        shapeRepository.reopenDB();
        logger.debug("stop clean");
    }

    /**
     * Any Throwable from the repository sync is logged at warn level with its stack trace and
     * swallowed, so this method does not throw it to callers.
     */
    @Override
    public void sync() {
        logger.debug("start sync");
        try {
            shapeRepository.sync();
        } catch (Throwable e) {
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
    }

    /**
     * Searches the removed configuration's container for a configuration shape linked to that
     * configuration's id and removes at most one match. Nothing happens if the container cannot be
     * found.
     */
    @Override
    public void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent moduleConfigurationRemoveEvent) {
        processor.getContainerService().findOne(moduleConfigurationRemoveEvent.getModuleConfigurationBean().getContainerId())
                .flatMap(c -> new ArrayList<>(find(c)).stream().filter(s -> (s instanceof ModuleConfigurationShapeBean)
                        && Objects.equals(((ModuleConfigurationShapeBean) s).getModuleConfigurationId(), moduleConfigurationRemoveEvent.getModuleConfigurationBean().getId())).findAny())
                .ifPresent(this::remove);
    }

    /**
     * Searches the removed application's container for an application shape linked to that
     * application's id and removes at most one match. Nothing happens if the container cannot be
     * found.
     */
    @Override
    public void handleApplicationRemoveEvent(ApplicationRemoveEvent applicationRemoveEvent) {
        processor.getContainerService().findOne(applicationRemoveEvent.getApplicationBean().getContainerId())
                .flatMap(c -> new ArrayList<>(find(c)).stream().filter(s -> (s instanceof ApplicationShapeBean)
                        && Objects.equals(((ApplicationShapeBean) s).getApplicationId(), applicationRemoveEvent.getApplicationBean().getId())).findAny())
                .ifPresent(this::remove);
    }

    /**
     * First removes every shape inside the removed container. It then looks in the parent
     * container, or among root shapes if there is no parent, for one container shape pointing at
     * the removed container and removes it. An unknown parent id gives an empty list.
     */
    @Override
    public void handleContainerRemoveEvent(ContainerRemoveEvent containerRemoveEvent) {
        // Iterates a copy because each remove edits the cached findByContainer list through
        // clearCache, and the loop must not run over a list that is changing.
        new ArrayList<>(find(containerRemoveEvent.getContainerBean())).forEach(this::remove);

        (new ArrayList<>(containerRemoveEvent.getContainerBean().getParentId() != null ? processor.getContainerService()
                .findOne(containerRemoveEvent.getContainerBean().getParentId()).map(this::find).orElseGet(ArrayList::new)
                : getAllRoot()))
                .stream().filter(s -> (s instanceof ContainerShapeBean)
                        && Objects.equals(((ContainerShapeBean) s).getContainerValueId(), containerRemoveEvent.getContainerBean().getId())).findAny()
                .ifPresent(this::remove);
    }

    /**
     * Copies the source container's shape tree into the new container, starting from shapes with
     * no parent; the id map begins empty and fills as shapes are copied.
     */
    @Override
    public void handleContainerCopy(ContainerCopyEvent event) {
        IContainerBean container = event.getContainerBean();
        IContainerBean containerSourceBean = event.getContainerSourceBean();

        copyWithParents(null, container, new ArrayList<>(find(containerSourceBean)), new HashMap<>());
    }

    /**
     * Copies depth-first. Each shape whose parentId equals the given one is copied, its old-to-new
     * id is recorded, and then its children are copied with the old id as their parent. Example:
     * shape 10 with child 11 copies 10 as 20 and records 10 to 20; the recursion then copies 11
     * with parent idsCopyMap.get(10), which is 20. Objects.equals lets a null parentId match
     * top-level shapes.
     */
    private void copyWithParents(Long parentId, IContainerBean container, ArrayList<ShapeBean> shapeBeans, HashMap<Long, Long> idsCopyMap) {
        shapeBeans.stream().filter(s -> Objects.equals(s.getParentId(), parentId)).forEach(s -> {
            ShapeBean copy = copy(s, container, false, idsCopyMap);
            // When copy returns null, the shape gets no map entry and its subtree is not visited.
            if (copy != null) {
                idsCopyMap.put(s.getId(), copy.getId());
                copyWithParents(s.getId(), container, shapeBeans, idsCopyMap);
            }
        });
    }

    /**
     * Recreates one shape in containerBean through the matching create method, passing the new
     * parent id from idsCopyMap. That id is null when the source has no parent, since the map
     * holds no null key. Linked applications, containers and configurations are matched by name
     * among those of the target container, and the create method may rename the copy if the name
     * is taken there. Returns null for a bean of no handled type.
     */
    private ShapeBean copy(ShapeBean shapeBean, IContainerBean containerBean, boolean allowAppAndContainers, HashMap<Long, Long> idsCopyMap) {
        if (shapeBean == null) {
            throw new ArgumentException("shapeBean");
        }

        // Application and container shapes are copied only when allowAppAndContainers is true; the
        // copy handler passes false.
        if (shapeBean instanceof ApplicationShapeBean && allowAppAndContainers) {
            IApplicationBean source = applicationService.findOne(((ApplicationShapeBean) shapeBean).getApplicationId()).orElseThrow(() -> new NotFindException("Application"));
            // The target application is the one in the destination container with the same name as
            // the source's; if there is none, NotFindException is thrown.
            IApplicationBean target = applicationService.find(containerBean).stream().filter(a -> Objects.equals(a.getName(), source.getName())).findAny().orElseThrow(() -> new NotFindException("Application"));
            return createApplicationShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((ApplicationShapeBean) shapeBean).getWidthImg(), ((ApplicationShapeBean) shapeBean).getHeightImg(), ((ApplicationShapeBean) shapeBean).getImageBytes(),
                    target);

        }
        if (shapeBean instanceof ContainerShapeBean && allowAppAndContainers) {
            // The target container value is chosen by name among the containers that processor's
            // container service finds for containerBean.
            IContainerBean source = processor.getContainerService().findOne(((ContainerShapeBean) shapeBean).getContainerValueId()).orElseThrow(() -> new NotFindException("Container"));
            IContainerBean target = processor.getContainerService().find(containerBean).stream().filter(a -> Objects.equals(a.getName(), source.getName())).findAny().orElseThrow(() -> new NotFindException("Container"));
            return createContainerShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((ContainerShapeBean) shapeBean).getWidthImg(), ((ContainerShapeBean) shapeBean).getHeightImg(), ((ContainerShapeBean) shapeBean).getImageBytes(),
                    target);
        }
        // Configuration shapes are copied regardless of the flag; the configuration they link to
        // must exist under the same name in the target container, or NotFindException is thrown.
        if (shapeBean instanceof ModuleConfigurationShapeBean) {
            IModuleConfigurationBean source = processor.getModuleConfigurationService().findOne(((ModuleConfigurationShapeBean) shapeBean).getModuleConfigurationId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
            IModuleConfigurationBean target = processor.getModuleConfigurationService().find(containerBean).stream().filter(a -> Objects.equals(a.getName(), source.getName())).findAny().orElseThrow(() -> new NotFindException("Container"));
            return createModuleConfigurationShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((ModuleConfigurationShapeBean) shapeBean).getWidthImg(), ((ModuleConfigurationShapeBean) shapeBean).getHeightImg(), ((ModuleConfigurationShapeBean) shapeBean).getImageBytes(),
                    target);
        }
        if (shapeBean instanceof CircleShapeBean) {
            return createCircleShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((CircleShapeBean) shapeBean).getText(), ((CircleShapeBean) shapeBean).getFilled());
        }
        if (shapeBean instanceof LineShapeBean) {
            return createLineShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((LineShapeBean) shapeBean).getPoint2(), ((LineShapeBean) shapeBean).getText(),
                    ((LineShapeBean) shapeBean).getShowArrow1(), ((LineShapeBean) shapeBean).getShowArrow2());
        }
        if (shapeBean instanceof RectangleShapeBean) {
            return createRectangleShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((RectangleShapeBean) shapeBean).getText(), ((RectangleShapeBean) shapeBean).getFilled(), ((RectangleShapeBean) shapeBean).getImageBytes());
        }
        if (shapeBean instanceof RhombusShapeBean) {
            return createRhombusShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((RhombusShapeBean) shapeBean).getText(), ((RhombusShapeBean) shapeBean).getFilled());
        }
        if (shapeBean instanceof TextShapeBean) {
            return createTextShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((TextShapeBean) shapeBean).getText(), ((TextShapeBean) shapeBean).getFontSize());
        }
        if (shapeBean instanceof FileShapeBean) {
            return createFileShape(shapeBean.getName(), containerBean, idsCopyMap.get(shapeBean.getParentId()), shapeBean.getPoint(), shapeBean.getWidth(), shapeBean.getHeight(), shapeBean.getOffset(),
                    shapeBean.getColor(), shapeBean.getStrokeWidth(), shapeBean.getDescription(), ((FileShapeBean) shapeBean).getNameFile(), ((FileShapeBean) shapeBean).getData());
        }
        // Reached for beans of no handled type, and for application or container shapes when the
        // flag is false; copyWithParents then skips that shape's subtree.
        return null;
    }

    /**
     * Empties the bean cache only; later reads rebuild entries from the repository, and
     * containerLastChange is kept.
     */
    @Override
    public void cleanCache() {
        cache.clear();
    }

    /**
     * Exports every shape of the container as an ObjectArray of ObjectElements. The container is
     * looked up again through the processor, so an unknown id yields an empty array rather than an
     * exception.
     */
    public ObjectArray getAllShapes(IContainerBean container) {
        return new ObjectArray(
                processor.getContainerService().findOne(container.getId()).stream().flatMap(c -> find(c).stream())
                        .map(this::convert)
                        .collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT);
    }

    /**
     * Same export as getAllShapes, but beans that are ShapeWithImageBean instances are left out.
     */
    public ObjectArray getAllDecorationShapes(IContainerBean container) {
        return new ObjectArray(
                processor.getContainerService().findOne(container.getId()).stream().flatMap(c -> find(c).stream())
                        .filter(s -> !(s instanceof ShapeWithImageBean))
                        .map(this::convert)
                        .collect(Collectors.toList()), ObjectType.OBJECT_ELEMENT);
    }

    /**
     * Returns the exported element of the first shape, in the configuration's container, that is
     * linked to this configuration; it is empty if the container or such a shape is missing.
     */
    public Optional<ObjectElement> find(IModuleConfigurationBean moduleConfigurationBean) {
        return processor.getContainerService().findOne(moduleConfigurationBean.getContainerId())
                .flatMap(c ->
                        find(c).stream().filter(s -> (s instanceof ModuleConfigurationShapeBean)
                                && Objects.equals(((ModuleConfigurationShapeBean) s).getModuleConfigurationId(), moduleConfigurationBean.getId())).findFirst()
                ).map(this::convert);
    }

    /**
     * Flattens a bean into named fields: the common ones first, then fields for its type, then a
     * type label as the last field. A null bean gives an element with no fields. Example: a circle
     * without a parent yields name, x, y, width, height, color, strokeWidth, description, text,
     * filled and type "circle".
     */
    private ObjectElement convert(ShapeBean shapeBean) {
        ObjectElement result = new ObjectElement();
        if (shapeBean == null) {
            return result;
        }

        result.getFields().add(new ObjectField("name", shapeBean.getName()));
        // parentName is added only when a parent id is set and the cached findOne finds that
        // shape.
        Optional.ofNullable(shapeBean.getParentId()).flatMap(this::findOne).map(ShapeBean::getName).ifPresent(n ->
                result.getFields().add(new ObjectField("parentName", n)));
        result.getFields().add(new ObjectField("x", shapeBean.getPoint().x));
        result.getFields().add(new ObjectField("y", shapeBean.getPoint().y));
        result.getFields().add(new ObjectField("width", shapeBean.getWidth()));
        result.getFields().add(new ObjectField("height", shapeBean.getHeight()));
        // The colour is exported as the packed int from getRGB, the same form the create methods
        // store.
        result.getFields().add(new ObjectField("color", shapeBean.getColor().getRGB()));
        result.getFields().add(new ObjectField("strokeWidth", shapeBean.getStrokeWidth()));
        result.getFields().add(new ObjectField("description", shapeBean.getDescription()));

        // Stays "shape" for a bean matching none of the checks below, which then get no
        // type-specific fields.
        String type = "shape";

        if (shapeBean instanceof CircleShapeBean) {
            type = "circle";
            CircleShapeBean shape = (CircleShapeBean) shapeBean;
            result.getFields().add(new ObjectField("text", shape.getText()));
            result.getFields().add(new ObjectField("filled", shape.getFilled()));
        } else if (shapeBean instanceof LineShapeBean) {
            type = "line";
            LineShapeBean shape = (LineShapeBean) shapeBean;
            result.getFields().add(new ObjectField("point2X", shape.getPoint2().x));
            result.getFields().add(new ObjectField("point2Y", shape.getPoint2().y));
            result.getFields().add(new ObjectField("text", shape.getText()));
            result.getFields().add(new ObjectField("showArrow1", shape.getShowArrow1()));
            result.getFields().add(new ObjectField("showArrow2", shape.getShowArrow2()));
        } else if (shapeBean instanceof RectangleShapeBean) {
            type = "rectangle";
            RectangleShapeBean shape = (RectangleShapeBean) shapeBean;
            result.getFields().add(new ObjectField("text", shape.getText()));
            result.getFields().add(new ObjectField("filled", shape.getFilled()));
            result.getFields().add(new ObjectField("imageBytes", shape.getImageBytes()));
        } else if (shapeBean instanceof RhombusShapeBean) {
            type = "rhombus";
            RhombusShapeBean shape = (RhombusShapeBean) shapeBean;
            result.getFields().add(new ObjectField("text", shape.getText()));
            result.getFields().add(new ObjectField("filled", shape.getFilled()));
        } else if (shapeBean instanceof TextShapeBean) {
            type = "text";
            TextShapeBean shape = (TextShapeBean) shapeBean;
            result.getFields().add(new ObjectField("text", shape.getText()));
            result.getFields().add(new ObjectField("fontSize", shape.getFontSize()));
        } else if (shapeBean instanceof ApplicationShapeBean) {
            type = "application";
            ApplicationShapeBean shape = (ApplicationShapeBean) shapeBean;
            // Linked names are read with Optional.get, so a linked application, container or
            // configuration that cannot be found throws NoSuchElementException.
            result.getFields().add(new ObjectField("nameObj", applicationService.findOne(shape.getApplicationId()).get().getName()));
        } else if (shapeBean instanceof ContainerShapeBean) {
            type = "container";
            ContainerShapeBean shape = (ContainerShapeBean) shapeBean;
            result.getFields().add(new ObjectField("nameObj", containerService.findOne(shape.getContainerValueId()).get().getName()));
        } else if (shapeBean instanceof ModuleConfigurationShapeBean) {
            type = "configuration";
            ModuleConfigurationShapeBean shape = (ModuleConfigurationShapeBean) shapeBean;
            result.getFields().add(new ObjectField("nameObj", moduleConfigurationService.findOne(shape.getModuleConfigurationId()).get().getName()));
        } else if (shapeBean instanceof FileShapeBean) {
            type = "file";
            FileShapeBean shape = (FileShapeBean) shapeBean;
            result.getFields().add(new ObjectField("nameFile", shape.getNameFile()));
            result.getFields().add(new ObjectField("data", shape.getData()));
        }
        // Added after the type-specific fields, so it is the last field of every element built
        // from a non-null bean.
        result.getFields().add(new ObjectField("type", type));

        return result;
    }

}
