/*
 * A rhombus shape that adds a text and a fill flag to the common shape fields through one
 * constructor.
 */
package ru.garmebex.remote.api.dto.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;

/**
 * A rhombus with a text, filled or not.
 */
@Getter
@Setter
public class RhombusShapeDTO extends ShapeDTO {
    private static final long serialVersionUID = 1L;

    private String text;
    /**
     * Boxed and stored unchecked, so a null must be handled before using it as a condition.
     */
    private Boolean filled;

    public RhombusShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point, Point size,
                           Point offset, Color color, Double strokeWidth, String description, Date version,
                           Date created, String text, Boolean filled) {
        super(id, name, container, parentId, point, size, offset, color, strokeWidth, description, version,
                created);
        this.text = text;
        this.filled = filled;
    }
}
