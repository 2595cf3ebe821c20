/*
 * Declares the contract of a service for diagram shapes, built on ShapeExtTools. Reads come in two
 * forms: ShapeBean views, and Shape entities from the methods ending in DAO. Single lookups by id
 * are wrapped in Optional, and lists cover all shapes, root shapes or one container. Each shape
 * kind has one create method that takes a shared block of leading parameters (name, container,
 * parent id, position, size, an lt point, color, opacity, description), then fields for that kind,
 * and returns the matching bean subtype. Update, remove, lifecycle, sync, cache cleanup and
 * handlers for removal and copy events complete the contract.
 */
package ru.garmebex.core.service.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.bean.graphics.ApplicationShapeBean;
import ru.garmebex.core.dto.bean.graphics.CircleShapeBean;
import ru.garmebex.core.dto.bean.graphics.ContainerShapeBean;
import ru.garmebex.core.dto.bean.graphics.FileShapeBean;
import ru.garmebex.core.dto.bean.graphics.LineShapeBean;
import ru.garmebex.core.dto.bean.graphics.ModuleConfigurationShapeBean;
import ru.garmebex.core.dto.bean.graphics.RectangleShapeBean;
import ru.garmebex.core.dto.bean.graphics.RhombusShapeBean;
import ru.garmebex.core.dto.bean.graphics.ShapeBean;
import ru.garmebex.core.dto.bean.graphics.TextShapeBean;
import ru.garmebex.core.dto.entity.graphics.Shape;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;

public interface ShapeService extends ShapeExtTools {
    /**
     * Interface fields are implicitly public, static and final; the first three values equal the
     * names of getAll, findOne and getAllRoot declared below.
     */
    static final String CACHE_METHOD_NAME_getAll = "getAll";
    static final String CACHE_METHOD_NAME_findOne = "findOne";
    static final String CACHE_METHOD_NAME_getAllRoot = "getAllRoot";
    static final String CACHE_METHOD_NAME_findByContainer = "findByContainer";
    /**
     * A constant every implementor inherits; no method in this interface reads it.
     */
    static final String NAME_PREFIX = "s-";

    /**
     * Lifecycle hooks paired with stop; both take and return nothing, so any state they set up is
     * held by the implementation.
     */
    void init();

    void stop();

    List<ShapeBean> getAll();

    /**
     * Returns persistent Shape entities rather than the ShapeBean views that getAll gives.
     */
    List<Shape> getAllDAO();

    /**
     * Same bean type as getAll; parentId on the create methods is the only parent link this
     * interface exposes.
     */
    List<ShapeBean> getAllRoot();

    /**
     * The Optional makes callers handle an unknown id explicitly; findOneDAO follows the same rule
     * for entities.
     */
    Optional<ShapeBean> findOne(Long id);

    Optional<Shape> findOneDAO(Long id);

    /**
     * Looks shapes up by an IContainerBean rather than by id, the same type passed as container to
     * every create method.
     */
    List<ShapeBean> find(final IContainerBean container);

    /**
     * Takes two IContainerBean arguments: container in the shared leading position and
     * containerBean as the kind-specific last value; borderWidth, zOrder and icon bytes form the
     * same extra block that the application and module configuration shapes use.
     */
    ContainerShapeBean createContainerShape(
            String name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            Integer    borderWidth,
            Integer    zOrder,
            byte[]     icon,
            IContainerBean containerBean
            );

    /**
     * Same parameter list as createContainerShape, except the last argument is the
     * IApplicationBean linked to the shape.
     */
    ApplicationShapeBean createApplicationShape(
            String name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            Integer    borderWidth,
            Integer    zOrder,
            byte[]     icon,
            IApplicationBean application
    );

    /**
     * Same pattern again, ending in an IModuleConfigurationBean instead.
     */
    ModuleConfigurationShapeBean createModuleConfigurationShape(
        String name,
        IContainerBean container,
        Long parentId,
        Point pos,
        Integer width,
        Integer height,
        Point lt,
        Color color,
        Double opacity,
        String description,
        Integer borderWidth,
        Integer zOrder,
        byte[] icon,
        IModuleConfigurationBean moduleConfigurationBean
    );

    /**
     * Has no borderWidth, zOrder or icon; adds endPoint next to pos, an arrowsType string and
     * separate Boolean flags for an arrow at each end.
     */
    LineShapeBean createLineShape(
            String     name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            Point      endPoint,
            String     arrowsType,
            Boolean    hasFromArrow,
            Boolean    hasToArrow
            );

    /**
     * Signature is identical to createRhombusShape: the shared block plus a border style string
     * and a filled flag.
     */
    CircleShapeBean createCircleShape(
            String     name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            String     borderStyle,
            Boolean    filled
            );

    /**
     * The circle and rhombus extras plus raw image bytes.
     */
    RectangleShapeBean createRectangleShape(
            String     name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            String     borderStyle,
            Boolean    filled,
            byte[]     image
            );

    /**
     * The shared block plus a font style string and a font size.
     */
    TextShapeBean createTextShape(
            String     name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            String     fontStyle,
            Integer    fontSize
            );

    RhombusShapeBean createRhombusShape(
            String     name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            String     borderStyle,
            Boolean    filled
            );

    /**
     * The shared block plus a file name and its raw content bytes.
     */
    FileShapeBean createFileShape(
            String     name,
            IContainerBean container,
            Long       parentId,
            Point      pos,
            Integer    width,
            Integer    height,
            Point      lt,
            Color      color,
            Double     opacity,
            String     description,
            String     fileName,
            byte[]     content
            );

    /**
     * The result is typed ShapeBean, not the subtype of source, so a caller that needs the
     * concrete kind must cast.
     */
    ShapeBean update(ShapeBean source);

    /**
     * Like update, it returns the base ShapeBean type.
     */
    ShapeBean remove(final ShapeBean source);

    /**
     * Takes and returns boxed Long, so null is possible on both sides of the call.
     */
    Long getContainerLastChange(Long containerId);

    void clean();

    void sync();

    /**
     * Each handler receives only the event object: removal of a module configuration, an
     * application or a container, and copying of a container.
     */
    void handleModuleConfigurationRemove(final ModuleConfigurationRemoveEvent event);
    void handleApplicationRemoveEvent(final ApplicationRemoveEvent event);
    void handleContainerRemoveEvent(final ContainerRemoveEvent event);
    void handleContainerCopy(final ContainerCopyEvent event);
    void cleanCache();
}
