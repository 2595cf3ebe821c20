/*
 * Holds the common state of a drawn shape: identity, container and parent ids, position, size,
 * offset, colour, stroke, description and timestamps, with nulls filled by defaults when it is
 * built. Each editable property has two writers. The plain setter passes the property name, the
 * new value and the current value to the inherited changeProperty. The Direct setter writes the
 * field itself. The values given to changeProperty have the same types the Direct setters take, so
 * a Point splits into two ints and a Color becomes its RGB int. Equality and hashing use the id
 * only.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;
import java.util.Objects;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;

public abstract class ShapeBean extends EditableBean<ShapeBean> implements IIdGet, IDateGet, IRemove {
    /**
     * Property names that setContainerId and setParentId report; the other setters pass string
     * literals instead.
     */
    public static final String EDITABLE_FIELD_CONTAINER = "container";
    public static final String EDITABLE_FIELD_PARENT = "parent";

    private Long id;
    private String name;
    private Long containerId;
    private Long parentId;
    /**
     * Owned copy made in the constructor, but getPoint returns this same object, so changing the
     * returned Point moves the shape.
     */
    private Point point;
    private Integer width;
    private Integer height;
    private Point offset;
    private Color color;
    private Double strokeWidth;
    private String description;
    private Date version;
    private Date created;
    private Date remove;

    public ShapeBean(Long id, String name, Long containerId, Long parentId, Point point, Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version, Date created, Date remove) {
        this.id = id;
        this.name = name;
        this.containerId = containerId;
        this.parentId = parentId;
        // Copying keeps later changes to the caller's Point from moving the shape; a missing point
        // becomes (1,1) and a missing offset (0,0).
        this.point = point != null? new Point(point):new Point(1,1);
        this.width = width;
        this.height = height;
        this.offset = offset != null? new Point(offset):new Point(0,0);
        this.color = color != null? color:Color.BLACK;
        // A null stroke width becomes 2.0 here; a subclass can substitute its own value before
        // passing null up.
        this.strokeWidth = strokeWidth != null? strokeWidth:2;
        this.description = description != null? description:"";
        // Missing version and created timestamps each take the time of construction, while remove
        // stays null with no default.
        this.version = version != null? version:new Date();
        this.created = created != null? created:new Date();
        this.remove = remove;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        changeProperty("name", name, this.name);
    }
    public void setNameDirect(String name) {
        this.name = name;
    }

    public Long getContainerId() {
        return containerId;
    }
    public void setContainerId(Long containerId) {
        changeProperty(EDITABLE_FIELD_CONTAINER, containerId, this.containerId);
    }
    public void setContainerDirect(Long containerId) {
        this.containerId = containerId;
    }

    public Long getParentId() {
        return parentId;
    }
    public void setParentId(Long parentId) {
        changeProperty(EDITABLE_FIELD_PARENT, parentId, this.parentId);
    }
    public void setParentDirect(Long parentId) {
        this.parentId = parentId;
    }

    public Point getPoint() {
        return point;
    }
    public void setPoint(Point point) {
        // The argument must not be null; x and y are reported as two separate properties, so
        // moving from (1,1) to (5,1) reports x as 5 against 1 and y as 1 against 1.
        changeProperty("x", point.x, this.point.x);
        changeProperty("y", point.y, this.point.y);
    }
    public void setXDirect(Integer value) {
        // Mutates the existing Point in place rather than replacing it, so a Point obtained
        // earlier from getPoint sees the change; a null value throws when unboxed.
        point.x = value;
    }
    public void setYDirect(Integer value) {
        point.y = value;
    }

    public Integer getWidth() {
        return width;
    }
    public void setWidth(Integer width) {
        changeProperty("width", width, this.width);
    }
    public void setWidthDirect(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }
    public void setHeight(Integer height) {
        changeProperty("height", height, this.height);
    }
    public void setHeightDirect(Integer height) {
        this.height = height;
    }

    public Point getOffset() {
        return offset;
    }
    public void setOffset(Point offset) {
        changeProperty("offsetX", offset.x, this.offset.x);
        changeProperty("offsetY", offset.y, this.offset.y);
    }
    public void setOffsetXDirect(Integer value) {
        offset.x = value;
    }
    public void setOffsetYDirect(Integer value) {
        offset.y = value;
    }

    public Color getColor() {
        return color;
    }
    public void setColor(Color color) {
        // Both the new and the current colour must be non-null; they are reported as packed ARGB
        // ints, not Color objects.
        changeProperty("color", color.getRGB(), this.color.getRGB());
    }
    public void setColorDirect(Integer rgb) {
        // new Color(int) uses only the low 24 bits and makes the colour opaque, so an ARGB value
        // 0x80FF0000 comes back as 0xFFFF0000.
        this.color = new Color(rgb);
    }

    public Double getStrokeWidth() {
        return strokeWidth;
    }
    public void setStrokeWidth(Double strokeWidth) {
        changeProperty("strokeWidth", strokeWidth, this.strokeWidth);
    }
    public void setStrokeWidthDirect(Double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        changeProperty("description", description, this.description);
    }
    public void setDescriptionDirect(String description) {
        this.description = description;
    }

    @Override
    public Date getVersion() {
        return version;
    }
    @Override
    public Date getCreated() {
        return created;
    }

    public Date getRemove() {
        return remove;
    }
    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }
    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so shapes of different subclasses never compare equal
        // even with the same id; two beans of one class with null ids are equal.
        if (o == null || getClass() != o.getClass()) return false;

        ShapeBean shapeBean = (ShapeBean) o;

        return Objects.equals(getId(), shapeBean.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        return Objects.hash(getId());
    }
}
