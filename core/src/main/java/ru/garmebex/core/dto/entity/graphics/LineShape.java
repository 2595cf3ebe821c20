/*
 * Describes a straight line on a diagram, from the Shape start point (x, y) to a second point,
 * with optional text and a flag for an arrow at each end. The constructor passes the common fields
 * to Shape, fills a missing end point from the start, and then replaces the width and height that
 * were passed with 1. Unlike the image shapes, it hands the stroke width to Shape unchanged, so a
 * null stroke width stays null.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.Container;

public class LineShape extends Shape {

    /**
     * Together with point2Y this is the second end of the line; the inherited x and y are the
     * first end.
     */
    @NotNull(message = "{error.value.null}")
    private Integer point2X;

    @NotNull(message = "{error.value.null}")
    private Integer point2Y;

    /**
     * Optional label with no constraint, so null and empty text are both allowed.
     */
    private String text;

    @NotNull(message = "{error.value.null}")
    private Boolean showArrow1;

    @NotNull(message = "{error.value.null}")
    private Boolean showArrow2;

    public LineShape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                     Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                     Double strokeWidth, String description, Date version, Date created,
                     Integer point2X, Integer point2Y, String text,
                     Boolean showArrow1, Boolean showArrow2) {
        // The superclass stores the given width and height first; the calls to setWidth and
        // setHeight below overwrite them.
        super(id, name, container, parent, x, y, width, height, offsetX, offsetY,
                color, strokeWidth, description, version, created);
        // A null end point defaults to one unit past the start on each axis, e.g. start (10, 20)
        // gives (11, 21); if the start is also null, the end point stays null.
        this.point2X = point2X != null ? point2X : x != null ? x + 1 : null;
        this.point2Y = point2Y != null ? point2Y : y != null ? y + 1 : null;
        this.text = text;
        // The arrow flags get no default, so null arguments leave them null, and the @NotNull
        // checks reject them until they are set.
        this.showArrow1 = showArrow1;
        this.showArrow2 = showArrow2;
        // Whatever width and height were passed, for example 40 by 10, the line ends up 1 by 1;
        // its extent is given by the two end points.
        setWidth(1);
        setHeight(1);
    }

    /**
     * With every argument null, x and y are null, so the end point stays null too, and both arrow
     * flags stay null until set.
     */
    public LineShape() {
        this(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    public Integer getPoint2X() {
        return point2X;
    }

    public void setPoint2X(Integer point2X) {
        this.point2X = point2X;
    }

    public Integer getPoint2Y() {
        return point2Y;
    }

    public void setPoint2Y(Integer point2Y) {
        this.point2Y = point2Y;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getShowArrow1() {
        return showArrow1;
    }

    public void setShowArrow1(Boolean showArrow1) {
        this.showArrow1 = showArrow1;
    }

    public Boolean getShowArrow2() {
        return showArrow2;
    }

    public void setShowArrow2(Boolean showArrow2) {
        this.showArrow2 = showArrow2;
    }
}
