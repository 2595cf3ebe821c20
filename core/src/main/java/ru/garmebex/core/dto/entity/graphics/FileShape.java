/*
 * File variant of Shape: the Shape constructor takes the common geometry, style and dates, and
 * this class adds the file name and its content bytes.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.util.Date;

import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.Container;

/**
 * Shape that carries a file: its name and its bytes.
 */
public class FileShape extends Shape {

    @NotNull(message = "{error.value.null}")
    private String nameFile;

    @NotNull(message = "{error.value.null}")
    private byte[] data;

    public FileShape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                     Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                     Double strokeWidth, String description, Date version, Date created,
                     String nameFile, byte[] data) {
        super(id, name, container, parent, x, y, width, height, offsetX, offsetY, color,
                strokeWidth, description, version, created);
        // No defaults here: a null name or null data is stored as is, and only validation reports
        // it.
        this.nameFile = nameFile;
        // Kept by reference, not copied.
        this.data = data;
    }

    /**
     * nameFile and data stay null, so validation fails until they are set.
     */
    public FileShape() {
        this(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    public String getNameFile() {
        return nameFile;
    }

    public void setNameFile(String nameFile) {
        this.nameFile = nameFile;
    }

    public byte[] getData() {
        // Returns the stored array itself, so a caller's writes to it change this shape's data.
        return data;
    }

    public void setData(byte[] data) {
        // Stores the caller's array without a copy.
        this.data = data;
    }
}
