/*
 * Entity for a text label shape. The common geometry, color and bookkeeping fields go up to Shape
 * unchanged, and this class adds the label text and its font size, both of which bean validation
 * requires to be non-null.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.Container;

/**
 * Text label drawn in its bounds with the given font size.
 */
public class TextShape extends Shape {

    @NotNull(message = "{error.value.null}")
    private String text;

    @NotNull(message = "{error.value.null}")
    private Integer fontSize;

    public TextShape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                     Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                     Double strokeWidth, String description, Date version, Date created,
                     String text, Integer fontSize) {
        super(id, name, container, parent, x, y, width, height, offsetX, offsetY, color,
                strokeWidth, description, version, created);
        this.text = text;
        // A missing font size defaults to 12, as in TextShapeBean.
        this.fontSize = fontSize != null ? fontSize : 12;
    }

    /**
     * text stays null, so validation fails until it is set.
     */
    public TextShape() {
        // Every null argument goes through the main constructor, including fontSize, so a new
        // instance starts with font size 12.
        this(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        // Unlike the constructor, this applies no default, so passing null leaves fontSize null
        // and validation then rejects it.
        this.fontSize = fontSize;
    }
}
