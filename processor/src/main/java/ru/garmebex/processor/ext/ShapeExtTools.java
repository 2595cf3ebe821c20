/*
 * Read-only access to the diagram shapes of a container and of single configurations, handed out
 * as ObjectArray and ObjectElement values.
 */
package ru.garmebex.processor.ext;

import java.util.Optional;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * Read access to the diagram shapes, in the object form modules understand.
 */
public interface ShapeExtTools {
    ObjectArray getAllShapes(IContainerBean container);

    /**
     * The decoration shapes of the container.
     */
    ObjectArray getAllDecorationShapes(IContainerBean container);

    /**
     * The shape of a configuration, if it has one.
     */
    Optional<ObjectElement> find(IModuleConfigurationBean moduleConfiguration);
}
