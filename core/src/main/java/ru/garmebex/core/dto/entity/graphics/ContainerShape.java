/*
 * Describes a diagram shape that stands for a nested Container and shows an image sized by its own
 * width and height fields. Two container references are kept apart: the one passed to Shape is
 * where the shape sits, and containerValue is the container it depicts, which validation requires.
 * Like the other image shapes, the constructor turns a null stroke width into 1.0 and null image
 * sizes into 25.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.Container;

public class ContainerShape extends Shape {

    @NotNull(message = "{error.value.null}")
    private Integer widthImg;

    @NotNull(message = "{error.value.null}")
    private Integer heightImg;

    private byte[] imageBytes;

    @NotNull(message = "{error.link.null}")
    private Container containerValue;

    public ContainerShape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                          Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                          Double strokeWidth, String description, Date version, Date created,
                          Integer widthImg, Integer heightImg, byte[] imageBytes, Container containerValue) {
        // The container argument passed to Shape is separate from containerValue; swapping the two
        // would place the shape inside the container it is meant to depict.
        super(id, name, container, parent, x, y, width, height, offsetX, offsetY, color,
                strokeWidth != null ? strokeWidth : 1, description, version, created);
        // For example, widthImg 40 with heightImg null gives a 40 by 25 image area.
        this.widthImg = widthImg != null ? widthImg : 25;
        this.heightImg = heightImg != null ? heightImg : 25;
        // The image array is kept by reference, so the caller must not reuse it for other data.
        this.imageBytes = imageBytes;
        this.containerValue = containerValue;
    }

    /**
     * A blank instance has a null containerValue, and validation reports it until it is set.
     */
    public ContainerShape() {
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

    public Container getContainerValue() {
        return containerValue;
    }

    public void setContainerValue(Container containerValue) {
        this.containerValue = containerValue;
    }
}
