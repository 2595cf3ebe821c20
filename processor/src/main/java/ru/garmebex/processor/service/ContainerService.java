/*
 * Declares lookups, path building and changes for the container tree, in which a container has one
 * parent or is a root. Paths are NameUtils container paths, optionally relative to a root
 * container. Removing and copying walk the whole subtree, configurations included, and publish one
 * event per container, so handlers never need to walk the tree themselves.
 */
package ru.garmebex.processor.service;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * Containers: the core's storage plus paths, copies and cascading removes. Paths follow NameUtils.
 */
public interface ContainerService {
    /**
     * Empty when no container has the id.
     */
    Optional<IContainerBean> findOne(Long id);

    /**
     * The child containers; the root containers for a null parent.
     */
    List<IContainerBean> find(IContainerBean parent);

    /**
     * The same set that find(null) returns.
     */
    List<IContainerBean> getAllRoot();

    /**
     * Searches only the root containers, by name.
     */
    Optional<IContainerBean> findRootByName(String name);

    /**
     * The container at a path relative to root; with a null root, or when the relative lookup finds
     * nothing, the path is read from the root containers.
     */
    Optional<IContainerBean> findByPath(String path, IContainerBean root);

    /**
     * The path of a container relative to root, empty for root itself; absolute when root is null
     * or not an ancestor.
     */
    String genPath(IContainerBean container, IContainerBean root);

    IContainerBean create(IContainerBean parent, String name, Boolean enable);

    IContainerBean update(IContainerBean container);

    /**
     * Removes the container with its child containers and all their configurations, and
     * publishes a ContainerRemoveEvent for every removed container.
     */
    IContainerBean remove(IContainerBean container);

    /**
     * Copies the container with its child containers and configurations under targetParent (a
     * root container when null) and publishes a ContainerCopyEvent for every copied container.
     * The copy takes the first free name among "name", "name-1", "name-2", ...
     */
    IContainerBean copy(IContainerBean container, IContainerBean targetParent);

    /**
     * Whether the container and all its ancestors are enabled and not removed.
     */
    boolean isReady(IContainerBean container);
}
