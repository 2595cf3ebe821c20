/*
 * A diagram shape bound to a module configuration, with an image and its size, built by passing
 * the twelve common fields to ShapeDTO and storing the rest.
 */
package ru.garmebex.remote.api.dto.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;

/**
 * A shape showing a module configuration (moduleConfigurationDTO) with an image.
 */
@Getter
@Setter
public class ModuleConfigurationShapeDTO extends ShapeDTO {
    private static final long serialVersionUID = 1L;

    private Integer widthImg;
    private Integer heightImg;
    /**
     * Stored by reference without a copy, so the caller and the shape share one array.
     */
    private byte[] imageBytes;
    /**
     * Holds the whole configuration object, so serializing the shape writes that configuration and
     * what it references as well.
     */
    private ModuleConfigurationDTO moduleConfigurationDTO;

    public ModuleConfigurationShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point,
                                       Point size, Point offset, Color color, Double strokeWidth, String description,
                                       Date version, Date created, Integer widthImg, Integer heightImg,
                                       byte[] imageBytes, ModuleConfigurationDTO moduleConfigurationDTO) {
        super(id, name, container, parentId, point, size, offset, color, strokeWidth, description, version,
                created);
        this.widthImg = widthImg;
        this.heightImg = heightImg;
        this.imageBytes = imageBytes;
        this.moduleConfigurationDTO = moduleConfigurationDTO;
    }
}
