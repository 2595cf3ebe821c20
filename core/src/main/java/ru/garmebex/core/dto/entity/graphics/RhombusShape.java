/*
 * Rhombus variant of Shape: geometry, style and dates go to the Shape constructor, and this class
 * adds its own text and fill flag.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.Container;

/**
 * Rhombus inscribed in its bounds, with optional text and a fill flag.
 */
public class RhombusShape extends Shape {

    /**
     * Unconstrained and without a default, so null is kept as given.
     */
    private String text;

    @NotNull(message = "{error.value.null}")
    private Boolean filled;

    public RhombusShape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                       Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                       Double strokeWidth, String description, Date version, Date created,
                       String text, Boolean filled) {
        super(id, name, container, parent, x, y, width, height, offsetX, offsetY, color,
                strokeWidth, description, version, created);
        this.text = text;
        // A null flag means not filled, so @NotNull holds after construction.
        this.filled = filled != null ? filled : false;
    }

    public RhombusShape() {
        // All nulls: Shape fills its defaults, text stays null, filled becomes false, and name,
        // width and height stay null until set.
        this(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getFilled() {
        return filled;
    }

    public void setFilled(Boolean filled) {
        // Stores null as given; only the constructor applies the false default.
        this.filled = filled;
    }
}
