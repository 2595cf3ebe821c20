/*
 * Plain mutable carrier of one allowed edit. The constructor only copies its arguments and
 * validates nothing, so any field, including type and action, may be null.
 */
package ru.garmebex.remote.api.dto.app;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

/**
 * One edit an application allows on its objects: what kind of element (type), what is done
 * (action), the id of the object edited (targetId), a position and a value.
 */
@Getter
@Setter
public class ApplicationChangeElementDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ChangeElementType type;
    private ChangeElementAction action;
    private Long targetId;
    /**
     * Boxed, so position may be null. What it indexes depends on type and action, and this class
     * never checks the two against each other.
     */
    private Integer position;
    private String value;

    public ApplicationChangeElementDTO(Long id, ChangeElementType type, ChangeElementAction action, Long targetId,
                                       Integer position, String value) {
        this.id = id;
        this.type = type;
        this.action = action;
        this.targetId = targetId;
        this.position = position;
        this.value = value;
    }
}
