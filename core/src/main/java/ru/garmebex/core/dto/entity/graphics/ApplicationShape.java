/*
 * Describes a diagram shape that is linked to an Application and carries an image with its own
 * width and height. The constructor passes the shared geometry and metadata on to Shape. It uses a
 * stroke width of 1 and image sizes of 25 whenever those arguments are null. The no-argument
 * constructor calls it with nulls throughout, so a blank instance still gets these defaults.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;

public class ApplicationShape extends Shape {

    @NotNull(message = "{error.value.null}")
    private Integer widthImg;

    @NotNull(message = "{error.value.null}")
    private Integer heightImg;

    private byte[] imageBytes;

    @NotNull(message = "{error.link.null}")
    private Application application;

    public ApplicationShape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                            Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                            Double strokeWidth, String description, Date version, Date created,
                            Integer widthImg, Integer heightImg, byte[] imageBytes, Application application) {
        // The ternary mixes a Double with the int literal 1, so the result is unboxed to double
        // and then boxed again. A null stroke width therefore reaches Shape as 1.0, and 2.5 stays
        // 2.5.
        super(id, name, container, parent, x, y, width, height, offsetX, offsetY, color,
                strokeWidth != null ? strokeWidth : 1, description, version, created);
        // Defaults apply only here; the setters below accept null, which the @NotNull constraints
        // then report on validation.
        this.widthImg = widthImg != null ? widthImg : 25;
        this.heightImg = heightImg != null ? heightImg : 25;
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // up in this shape.
        this.imageBytes = imageBytes;
        this.application = application;
    }

    /**
     * Every argument is null, so x, y and the other common fields stay null, while stroke width
     * and image sizes take their defaults.
     */
    public ApplicationShape() {
        this(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null);
    }

    public Integer getWidthImg() {
        return widthImg;
    }

    public void setWidthImg(Integer widthImg) {
        this.widthImg = widthImg;
    }

    public Integer getHeightImg() {
        return heightImg;
    }

    public void setHeightImg(Integer heightImg) {
        this.heightImg = heightImg;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
