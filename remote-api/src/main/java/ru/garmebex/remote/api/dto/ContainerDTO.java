/*
 * Serializable carrier of one container for the remote API. Every field is mutable through Lombok
 * setters and is filled by the only constructor.
 */
package ru.garmebex.remote.api.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A container: a named folder of the object tree. The core fills parent with the whole chain of
 * ancestors, or leaves it null where only the container itself is referenced.
 */
@Getter
@Setter
public class ContainerDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ContainerDTO parent;
    private String name;
    /**
     * Boxed, so it may be null; Lombok names its getter getEnable, not isEnable.
     */
    private Boolean enable;
    private Date created;

    public ContainerDTO(Long id, ContainerDTO parent, String name, Boolean enable, Date created) {
        this.id = id;
        this.parent = parent;
        this.name = name;
        this.enable = enable;
        this.created = created;
    }
}
