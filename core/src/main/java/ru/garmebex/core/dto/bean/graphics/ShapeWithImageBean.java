/*
 * Extends the shape bean with image width, image height and raw image bytes, using the same split
 * between change-reporting setters and Direct setters.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

public abstract class ShapeWithImageBean extends ShapeBean {
    private Integer widthImg;
    private Integer heightImg;
    private byte[] imageBytes;

    public ShapeWithImageBean(Long id, String name, Long containerId, Long parentId, Point point, Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version, Date created, Date remove, Integer widthImg, Integer heightImg, byte[] imageBytes) {
        // A null stroke width is replaced with 1 here, before the parent constructor would
        // otherwise default it to 2.
        super(id, name, containerId, parentId, point, width, height, offset, color, strokeWidth != null? strokeWidth:1, description, version, created, remove);
        // Image width and height each default to 25 when null.
        this.widthImg = widthImg != null? widthImg:25;
        this.heightImg = heightImg != null? heightImg:25;
        // The array is stored as given, not copied, so the caller and this bean share it.
        this.imageBytes = imageBytes;
    }

    public Integer getWidthImg() {
        return widthImg;
    }
    public void setWidthImg(Integer widthImg) {
        changeProperty("widthImg", widthImg, this.widthImg);
    }
    public void setWidthImgDirect(Integer widthImg) {
        this.widthImg = widthImg;
    }

    public Integer getHeightImg() {
        return heightImg;
    }
    public void setHeightImg(Integer heightImg) {
        changeProperty("heightImg", heightImg, this.heightImg);
    }
    public void setHeightImgDirect(Integer heightImg) {
        this.heightImg = heightImg;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
    public void setImageBytes(byte[] imageBytes) {
        // The arrays themselves are passed, not copies of their contents.
        changeProperty("imageBytes", imageBytes, this.imageBytes);
    }
    public void setImageBytesDirect(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }
}
