/*
 * Abstract base holding what every diagram shape shares: id, name, a Container and a parent Shape,
 * position, size, offset, colour, stroke width, description and the version, created and remove
 * dates. Each subclass constructor passes these fifteen values to the full constructor here. That
 * constructor fills defaults for most nulls but keeps name, width, height, container and parent
 * exactly as given. Three @XmlTransient id fields sit beside the live container and parent
 * references and change only through their own setters, and all shape subclasses inherit equals,
 * hashCode and clone unchanged.
 */
package ru.garmebex.core.dto.entity.graphics;

import java.awt.Color;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;

/**
 * Base of all diagram shapes. A shape lies in a container, or at the root when container is null,
 * and may be nested in a parent shape. x and y are relative to the parent when there is one.
 * Removal is soft: a removed shape is saved with its remove date.
 */
public abstract class Shape implements IId, IDate, IRemove, Serializable {

    /**
     * Null before saving; equals and hashCode read it, so setting it while the shape sits in a
     * hash-based set leaves it in the wrong bucket.
     */
    private Long id;

    /**
     * Required, yet no default is applied: a shape from the no-argument constructor fails
     * validation until setName is called.
     */
    @NotNull(message = "{error.value.null}")
    private String name;

    private Container container;

    /**
     * Holds the parent object itself, not its id; clone shares this reference.
     */
    private Shape parent;

    @NotNull(message = "{error.value.null}")
    private Integer x;

    @NotNull(message = "{error.value.null}")
    private Integer y;

    /**
     * Width and height are required but get no default, so a null passes construction and only
     * validation reports it.
     */
    @NotNull(message = "{error.value.null}")
    private Integer width;

    @NotNull(message = "{error.value.null}")
    private Integer height;

    @NotNull(message = "{error.value.null}")
    private Integer offsetX;

    @NotNull(message = "{error.value.null}")
    private Integer offsetY;

    /**
     * Packed RGB int, as Color.getRGB() gives it.
     */
    @NotNull(message = "{error.value.null}")
    private Integer color;

    @NotNull(message = "{error.value.null}")
    private Double strokeWidth;

    private String description;

    private Date remove;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * Ids read from storage, kept until init binds them to live objects. initDataLinkId is the
     * object a linked subclass stands for: a container, configuration or application.
     */
    @XmlTransient
    private Long initDataContainerId = null;

    @XmlTransient
    private Long initDataParentId = null;

    @XmlTransient
    private Long initDataLinkId = null;

    /**
     * Null values take the defaults of ShapeBean: position (1, 1), offset (0, 0), black, stroke
     * width 2 and an empty description. Width and height are kept as given. Null dates become the
     * current time, and remove always starts null.
     */
    public Shape(Long id, String name, Container container, Shape parent, Integer x, Integer y,
                 Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                 Double strokeWidth, String description, Date version, Date created) {
        this.id = id;
        this.name = name;
        this.container = container;
        this.parent = parent;
        // Example: x null and y 5 give the position (1, 5).
        this.x = x != null ? x : 1;
        this.y = y != null ? y : 1;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX != null ? offsetX : 0;
        this.offsetY = offsetY != null ? offsetY : 0;
        // Color.BLACK.getRGB() includes a full alpha byte, so the stored default is 0xFF000000,
        // which as an int is -16777216, not 0.
        this.color = color != null ? color : Color.BLACK.getRGB();
        // Mixing Double and int in the ternary yields a double, so the default is stored as 2.0.
        this.strokeWidth = strokeWidth != null ? strokeWidth : 2;
        // Empty text replaces a null description here, but setDescription below stores null as
        // given.
        this.description = description != null ? description : "";
        // Separate Date objects for version and created, so they never share one mutable instance.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = null;
    }

    public Shape() {
        // All nulls: position, offset, colour, stroke width, description and dates get defaults,
        // while id, name, width, height, container and parent stay null.
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        // Changes only the live reference; initDataContainerId keeps its old value.
        this.container = container;
    }

    public Shape getParent() {
        return parent;
    }

    public void setParent(Shape parent) {
        // Changes only the live reference; initDataParentId keeps its old value.
        this.parent = parent;
    }

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(Integer offsetX) {
        this.offsetX = offsetX;
    }

    public Integer getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(Integer offsetY) {
        this.offsetY = offsetY;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Double getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(Double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date remove) {
        this.remove = remove;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Long getInitDataContainerId() {
        return initDataContainerId;
    }

    public void setInitDataContainerId(Long initDataContainerId) {
        this.initDataContainerId = initDataContainerId;
    }

    public Long getInitDataParentId() {
        return initDataParentId;
    }

    public void setInitDataParentId(Long initDataParentId) {
        this.initDataParentId = initDataParentId;
    }

    public Long getInitDataLinkId() {
        return initDataLinkId;
    }

    public void setInitDataLinkId(Long initDataLinkId) {
        this.initDataLinkId = initDataLinkId;
    }

    /**
     * Equality uses only id and the runtime class, so unsaved shapes of one class with null ids
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps shapes of different kinds apart: a CircleShape and a
        // RhombusShape with id 7 are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        final Shape that = (Shape) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // The same id gives the same hash across kinds; equals then tells them apart by class.
        return Objects.hash(getId());
    }

    /**
     * Shallow copy: container, parent, dates and byte arrays are shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
