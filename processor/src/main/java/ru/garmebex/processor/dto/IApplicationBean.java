/*
 * Read view of an application: its id comes from IIdGet, and it adds its container, its optional
 * parent application and its name.
 */
package ru.garmebex.processor.dto;

/**
 * An application: a named set of configurations in a container, possibly a child of another
 * application.
 */
public interface IApplicationBean extends IIdGet {
    Long getContainerId();

    /**
     * The parent application's id; null for a root application.
     */
    Long getParentId();

    String getName();
}
