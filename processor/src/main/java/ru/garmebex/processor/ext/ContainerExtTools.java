/*
 * Engine-facing storage of containers that form a tree: lookups by id, root and parent, plus
 * create, update, and a remove that only marks.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * The core's storage of containers. remove marks the container and, recursively, its child
 * containers as removed; it does nothing else.
 */
public interface ContainerExtTools {
    /**
     * Empty when no container has the id.
     */
    Optional<IContainerBean> findOne(Long id);

    List<IContainerBean> getAllRoot();

    /**
     * All containers that are not removed.
     */
    List<IContainerBean> getAll();

    /**
     * The child containers; the root containers for a null parent.
     */
    List<IContainerBean> find(IContainerBean parent);

    IContainerBean create(IContainerBean parent, String name, Boolean enable);

    IContainerBean update(IContainerBean container);

    /**
     * Marks the children too, so no separate call per child is needed.
     */
    IContainerBean remove(IContainerBean container);
}
