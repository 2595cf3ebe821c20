/*
 * A line shape that adds a second end point, a text and two arrow flags to the common shape
 * fields.
 */
package ru.garmebex.remote.api.dto.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;

/**
 * A line from point to point2 with a text and an optional arrow at either end.
 */
@Getter
@Setter
public class LineShapeDTO extends ShapeDTO {
    private static final long serialVersionUID = 1L;

    /**
     * A mutable java.awt.Point kept by reference, so moving the caller's Point after construction
     * moves this end too.
     */
    private Point point2;
    private String text;
    /**
     * Boxed flags, so each may be null as well as true or false.
     */
    private Boolean showArrow1;
    private Boolean showArrow2;

    public LineShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point, Point size,
                        Point offset, Color color, Double strokeWidth, String description, Date version, Date created,
                        Point point2, String text, Boolean showArrow1, Boolean showArrow2) {
        super(id, name, container, parentId, point, size, offset, color, strokeWidth, description, version,
                created);
        this.point2 = point2;
        this.text = text;
        this.showArrow1 = showArrow1;
        this.showArrow2 = showArrow2;
    }
}
