/*
 * Container entity: id, enable flag and removal come from the extended interfaces. It adds parent,
 * name and creation date, and setters that are meant for the copy from getCopyForChange.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * A container: a named folder in the tree that holds configurations and applications. The
 * setters work only on the copy returned by getCopyForChange, and the change takes effect through
 * the container service's update.
 */
public interface IContainerBean extends IIdGet, IEnableGet, IRemove {
    /**
     * The parent container's id; null for a root container.
     */
    Long getParentId();

    void setParentId(Long parentId);

    String getName();

    void setName(String name);

    void setEnable(Boolean enable);

    Date getCreated();

    IContainerBean getCopyForChange();
}
