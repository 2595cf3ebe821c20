/*
 * JAXB-bound form of a diagram shape, with every field mapped directly. Each public constructor
 * builds one kind: it calls the private common constructor with its ShapeType and its fixed or
 * defaulted values, then fills only its own fields, so the fields of other kinds stay null.
 * Readers go through the getters, where pointX and pointY fall back to point1X and point1Y.
 * userObject is the only field that can change after construction.
 */
package ru.garmebex.core.dto.xml.graphics;

import java.awt.Color;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One diagram shape in XML. A single class serves every kind; type tells them apart, and only the
 * fields of that kind are set, so the others are left out of the XML. nameMain is the shape name,
 * while name is the file name of a FILE shape. Parents are named by parentName. A shape may give
 * its position as point1X/point1Y instead of pointX/pointY; such a shape without a parentName gets
 * the smallest enclosing shape as parent on import.
 */
@XmlRootElement(name = "shape")
@XmlAccessorType(XmlAccessType.FIELD)
public class ShapeXml implements Serializable {

    /**
     * Records which constructor built the shape, and so decides which of the fields below are set.
     */
    private ShapeType type;
    private String nameMain;
    private String name;
    private String parentName;
    private Integer pointX;
    private Integer pointY;
    /**
     * No constructor sets point1X or point1Y; they get values only when read from XML.
     */
    private Integer point1X;
    private Integer point1Y;
    /**
     * End point of a LINE, set only by the LINE constructor.
     */
    private Integer point2X;
    private Integer point2Y;
    private Integer width;
    private Integer height;
    private Integer offsetX;
    private Integer offsetY;
    /**
     * Packed RGB int, as Color.getRGB() gives it.
     */
    private Integer color;
    private Double strokeWidth;
    private String description;
    private String text;
    private Boolean filled;
    private Integer fontSize;
    private Boolean showArrow1;
    private Boolean showArrow2;
    /**
     * Icon size of a CONTAINER, CONFIGURATION or APPLICATION shape, set only by that constructor.
     */
    private Integer widthImg;
    private Integer heightImg;
    /**
     * Byte arrays are written as base64 text.
     */
    private byte[] imageBytes;
    /**
     * File contents of a FILE shape, written as base64 text like imageBytes.
     */
    private byte[] data;
    /**
     * The object an imported CONTAINER, CONFIGURATION or APPLICATION shape stands for, set by the
     * importer before the shape is created. Left out of XML binding, so it is never written.
     */
    @XmlTransient
    private Object userObject;

    /**
     * Common part of every kind. Null offsets become 0, a null color black and a null stroke
     * width 2, the defaults of ShapeBean; image shapes pass their own default of 1.
     */
    private ShapeXml(ShapeType type, String nameMain, String parentName, Integer pointX, Integer pointY,
                     Integer width, Integer height, Integer offsetX, Integer offsetY, Integer color,
                     Double strokeWidth, String description) {
        // Sets only what every kind shares; each kind constructor calls this first and then adds
        // its own fields.
        this.type = type;
        this.nameMain = nameMain;
        this.parentName = parentName;
        this.pointX = pointX;
        this.pointY = pointY;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX != null ? offsetX : 0;
        this.offsetY = offsetY != null ? offsetY : 0;
        // Color.BLACK.getRGB() includes full alpha, so the stored default is the negative int
        // -16777216.
        this.color = color != null ? color : Color.BLACK.getRGB();
        // A Double and an int in the conditional give a double, so the default is stored as 2.0.
        this.strokeWidth = strokeWidth != null ? strokeWidth : 2;
        this.description = description;
    }

    /**
     * Used by JAXB; every field the XML leaves out keeps the common defaults or null.
     */
    public ShapeXml() {
        // Only the common defaults apply on reading. Kind defaults such as font size 12, arrow
        // flags false or image sizes 25 are not applied here, so those fields read as null when
        // the XML leaves them out.
        this(null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * LINE from (pointX, pointY) to (point2X, point2Y). Width and height are always 1, as on the
     * entity; null arrow flags become false.
     */
    public ShapeXml(String nameMain, String parentName, Integer pointX, Integer pointY, Integer offsetX, Integer offsetY,
                    Integer color, Double strokeWidth, String description, Integer point2X, Integer point2Y,
                    String text, Boolean showArrow1, Boolean showArrow2) {
        this(ShapeType.LINE, nameMain, parentName, pointX, pointY, 1, 1, offsetX, offsetY, color, strokeWidth, description);
        this.point2X = point2X;
        this.point2Y = point2Y;
        this.text = text;
        this.showArrow1 = showArrow1 != null ? showArrow1 : false;
        this.showArrow2 = showArrow2 != null ? showArrow2 : false;
    }

    /**
     * CIRCLE when kind is 0, RHOMBUS for any other kind. A null fill flag becomes false.
     */
    public ShapeXml(String nameMain, String parentName, Integer pointX, Integer pointY, Integer width, Integer height,
                    Integer offsetX, Integer offsetY, Integer color, Double strokeWidth, String description,
                    String text, Boolean filled, int kind) {
        // kind is a plain int: 0 gives CIRCLE, while 1, 2 or -1 all give RHOMBUS.
        this(kind == 0 ? ShapeType.CIRCLE : ShapeType.RHOMBUS, nameMain, parentName, pointX, pointY, width, height,
                offsetX, offsetY, color, strokeWidth, description);
        this.text = text;
        this.filled = filled != null ? filled : false;
    }

    /**
     * RECTANGLE with optional image bytes and text. A null fill flag becomes false.
     */
    public ShapeXml(String nameMain, String parentName, Integer pointX, Integer pointY, Integer width, Integer height,
                    Integer offsetX, Integer offsetY, Integer color, Double strokeWidth, String description,
                    byte[] imageBytes, String text, Boolean filled) {
        // The common stroke default of 2 applies here, unlike in the constructor for shapes that
        // stand for another object.
        this(ShapeType.RECTANGLE, nameMain, parentName, pointX, pointY, width, height, offsetX, offsetY, color,
                strokeWidth, description);
        this.imageBytes = imageBytes;
        this.text = text;
        this.filled = filled != null ? filled : false;
    }

    /**
     * TEXT. A null font size becomes 12, as in TextShapeBean.
     */
    public ShapeXml(String nameMain, String parentName, Integer pointX, Integer pointY, Integer width, Integer height,
                    Integer offsetX, Integer offsetY, Integer color, Double strokeWidth, String description,
                    String text, Integer fontSize) {
        // This constructor and the FILE constructor both take thirteen arguments ending in two
        // reference parameters after description. A call whose last argument is a bare null
        // matches both and does not compile without a cast.
        this(ShapeType.TEXT, nameMain, parentName, pointX, pointY, width, height, offsetX, offsetY, color,
                strokeWidth, description);
        this.text = text;
        this.fontSize = fontSize != null ? fontSize : 12;
    }

    /**
     * A shape standing for another object: CONTAINER, CONFIGURATION or APPLICATION. The object
     * itself is not written; the importer finds it by the XML it is nested in. Null image sizes
     * become 25 and a null stroke width 1, the defaults of ShapeWithImageBean.
     */
    public ShapeXml(ShapeType type, String nameMain, String parentName, Integer pointX, Integer pointY, Integer width,
                    Integer height, Integer offsetX, Integer offsetY, Integer color, Double strokeWidth,
                    String description, Integer widthImg, Integer heightImg, byte[] imageBytes) {
        // The stroke default of 1 is applied before the common constructor runs, so the common
        // default of 2 never reaches these kinds. type is taken as given and is not checked
        // against the three kinds.
        this(type, nameMain, parentName, pointX, pointY, width, height, offsetX, offsetY, color,
                strokeWidth != null ? strokeWidth : 1, description);
        // The two image sizes default separately, so a call giving only widthImg 40 stores a size
        // of 40 by 25.
        this.widthImg = widthImg != null ? widthImg : 25;
        this.heightImg = heightImg != null ? heightImg : 25;
        this.imageBytes = imageBytes;
    }

    /**
     * FILE; the file name goes to name, the shape name to nameMain.
     */
    public ShapeXml(String nameMain, String parentName, Integer pointX, Integer pointY, Integer width, Integer height,
                    Integer offsetX, Integer offsetY, Integer color, Double strokeWidth, String description,
                    String nameFile, byte[] data) {
        this(ShapeType.FILE, nameMain, parentName, pointX, pointY, width, height, offsetX, offsetY, color,
                strokeWidth, description);
        this.name = nameFile;
        // data holds the file contents, separate from imageBytes, which the FILE constructor never
        // sets.
        this.data = data;
    }

    public ShapeType getType() {
        return type;
    }

    public String getNameMain() {
        return nameMain;
    }

    /**
     * File name of a FILE shape; null for other kinds.
     */
    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }

    /**
     * Falls back to point1X when pointX is not given.
     */
    public Integer getPointX() {
        // For example, pointX null and point1X 40 give 40; if both are null, the result is null.
        return pointX != null ? pointX : point1X;
    }

    /**
     * Falls back to point1Y when pointY is not given.
     */
    public Integer getPointY() {
        // The same fallback as getPointX, applied to the vertical coordinate.
        return pointY != null ? pointY : point1Y;
    }

    public Integer getPoint1X() {
        return point1X;
    }

    public Integer getPoint1Y() {
        return point1Y;
    }

    public Integer getPoint2X() {
        return point2X;
    }

    public Integer getPoint2Y() {
        return point2Y;
    }

    public Integer getWidth() {
        // The given width for most kinds; always 1 for a LINE built by its constructor.
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getOffsetX() {
        return offsetX;
    }

    public Integer getOffsetY() {
        return offsetY;
    }

    public Integer getColor() {
        return color;
    }

    public Double getStrokeWidth() {
        return strokeWidth;
    }

    public String getDescription() {
        return description;
    }

    public String getText() {
        return text;
    }

    public Boolean getFilled() {
        // Null for kinds other than CIRCLE, RHOMBUS and RECTANGLE built by their constructors.
        return filled;
    }

    public Integer getFontSize() {
        // Null unless the TEXT constructor set it or the XML carried it.
        return fontSize;
    }

    public Boolean getShowArrow1() {
        return showArrow1;
    }

    public Boolean getShowArrow2() {
        return showArrow2;
    }

    public Integer getWidthImg() {
        return widthImg;
    }

    public Integer getHeightImg() {
        return heightImg;
    }

    public byte[] getImageBytes() {
        // Returns the stored array itself, so changes to it change this shape.
        return imageBytes;
    }

    public byte[] getData() {
        // Also returns the stored array, not a copy.
        return data;
    }

    public Object getUserObject() {
        // Null after reading XML, since the field is not bound, until setUserObject is called.
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }
}
