/*
 * A text shape that adds the text and a font size to the common shape fields through one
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
 * A text of the given font size.
 */
@Getter
@Setter
public class TextShapeDTO extends ShapeDTO {
    private static final long serialVersionUID = 1L;

    private String text;
    /**
     * Boxed and stored unchecked, so it may be null or zero; nothing here fixes its unit.
     */
    private Integer fontSize;

    public TextShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point, Point size,
                        Point offset, Color color, Double strokeWidth, String description, Date version, Date created,
                        String text, Integer fontSize) {
        super(id, name, container, parentId, point, size, offset, color, strokeWidth, description, version,
                created);
        this.text = text;
        this.fontSize = fontSize;
    }
}
