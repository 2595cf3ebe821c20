/*
 * A diagram shape that holds a file's name and raw bytes besides the common shape fields.
 */
package ru.garmebex.remote.api.dto.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;

/**
 * A file kept in the diagram: its name and content.
 */
@Getter
@Setter
public class FileShapeDTO extends ShapeDTO {
    private static final long serialVersionUID = 1L;

    private String nameFile;
    /**
     * The whole file content sits in this array, stored by reference without a copy, and travels
     * with the shape when it is serialized.
     */
    private byte[] data;

    public FileShapeDTO(Long id, String name, ContainerDTO container, Long parentId, Point point, Point size,
                        Point offset, Color color, Double strokeWidth, String description, Date version, Date created,
                        String nameFile, byte[] data) {
        super(id, name, container, parentId, point, size, offset, color, strokeWidth, description, version,
                created);
        this.nameFile = nameFile;
        this.data = data;
    }
}
