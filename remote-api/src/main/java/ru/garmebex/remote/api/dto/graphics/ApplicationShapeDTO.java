/*
 * A diagram shape bound to an application, adding an image and its size to the twelve common shape
 * fields, which the constructor passes up to ShapeDTO in declaration order.
 */
package ru.garmebex.remote.api.dto.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;

/**
 * A shape showing an application (applicationDTO) with an image.
 */
@Getter
@Setter
public class ApplicationShapeDTO extends ShapeDTO {
    private static final long serialVersionUID = 1L;

    /**
     * Width and height kept beside imageBytes; nothing here checks them against the image data.
     */
    private Integer widthImg;
    private Integer heightImg;
    /**
     * The array is stored and returned by reference, not copied, so writing into it from outside
     * changes this shape's image.
     */
    private byte[] imageBytes;
    private ApplicationDTO applicationDTO;

    public ApplicationShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point, Point size,
                               Point offset, Color color, Double strokeWidth, String description, Date version,
                               Date created, Integer widthImg, Integer heightImg, byte[] imageBytes,
                               ApplicationDTO applicationDTO) {
        super(id, name, container, parentId, point, size, offset, color, strokeWidth, description, version,
                created);
        this.widthImg = widthImg;
        this.heightImg = heightImg;
        this.imageBytes = imageBytes;
        this.applicationDTO = applicationDTO;
    }
}
