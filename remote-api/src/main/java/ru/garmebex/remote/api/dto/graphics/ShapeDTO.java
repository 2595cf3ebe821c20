/*
 * Base of all diagram shapes: holds the position, size, styling and ownership fields every shape
 * shares, and sets them through a protected constructor that each subclass calls with the same
 * twelve arguments.
 */
package ru.garmebex.remote.api.dto.graphics;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;

/**
 * A shape of the diagram of a container. size holds the width in x and the height in y. The core
 * tells shapes apart by their class, so no shape class extends another concrete one.
 */
@Getter
@Setter
public abstract class ShapeDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private ContainerDTO container;
    private Long parentId;
    private Point point;
    /**
     * A shape 120 wide and 40 tall has new Point(120, 40) here; the Point is mutable and kept by
     * reference, so changing it later resizes the shape.
     */
    private Point size;
    private Point offset;
    private Color color;
    private Double strokeWidth;
    private String description;
    private Date version;
    private Date created;

    protected ShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point, Point size,
                       Point offset, Color color, Double strokeWidth, String description, Date version,
                       Date created) {
        this.id = id;
        this.name = name;
        this.container = container;
        this.parentId = parentId;
        this.point = point;
        this.size = size;
        this.offset = offset;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.description = description;
        this.version = version;
        this.created = created;
    }
}
