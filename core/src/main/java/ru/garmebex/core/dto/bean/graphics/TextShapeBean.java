/*
 * Text shape bean that adds a text string and a font size to the shared shape state. It can be
 * built from raw values, from a TextShape entity or from another bean, and getCopyForChange yields
 * a copy marked with allowChanges(true).
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.TextShape;

public class TextShapeBean extends ShapeBean {
    private String text;
    private Integer fontSize;

    /**
     * Argument order differs from the parent: text and fontSize come before remove, which is last;
     * a null fontSize becomes 12.
     */
    public TextShapeBean(Long id, String name, Long containerId, Long parentId, Point point, Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version, Date created, String text, Integer fontSize, Date remove) {
        super(id, name, containerId, parentId, point, width, height, offset, color, strokeWidth, description, version, created, remove);
        this.text = text;
        this.fontSize = fontSize != null? fontSize:12;
    }

    public TextShapeBean(TextShape textShape) {
        // Container and parent are reduced to their ids, or null when absent; the entity's colour
        // int goes through new Color(int), which drops alpha and gives an opaque colour.
        this(textShape.getId(), textShape.getName(), textShape.getContainer() != null? textShape.getContainer().getId():null, textShape.getParent() != null? textShape.getParent().getId():null, new Point(textShape.getX(), textShape.getY()), textShape.getWidth(), textShape.getHeight(), new Point(textShape.getOffsetX(), textShape.getOffsetY()), new Color(textShape.getColor()), textShape.getStrokeWidth(), textShape.getDescription(), textShape.getVersion(), textShape.getCreated(), textShape.getText(), textShape.getFontSize(), textShape.getRemove());
    }

    public TextShapeBean(TextShapeBean textShapeBean) {
        // Point and offset are passed as the source's own objects, but the parent constructor
        // copies them, so moving the copy does not move the source.
        this(textShapeBean.getId(), textShapeBean.getName(), textShapeBean.getContainerId(), textShapeBean.getParentId(), textShapeBean.getPoint(), textShapeBean.getWidth(), textShapeBean.getHeight(), textShapeBean.getOffset(), textShapeBean.getColor(), textShapeBean.getStrokeWidth(), textShapeBean.getDescription(), textShapeBean.getVersion(), textShapeBean.getCreated(), textShapeBean.getText(), textShapeBean.getFontSize(), textShapeBean.getRemove());
    }

    @Override
    public TextShapeBean getCopyForChange() {
        // Built through the copy constructor, so its point and offset are objects separate from
        // this bean's.
        TextShapeBean textShapeBean = new TextShapeBean(this);
        textShapeBean.allowChanges(true);
        return textShapeBean;
    }

    public String getText() {
        return text;
    }
    public void setText(String text) {
        changeProperty("text", text, this.text);
    }
    public void setTextDirect(String text) {
        this.text = text;
    }

    public Integer getFontSize() {
        return fontSize;
    }
    public void setFontSize(Integer fontSize) {
        changeProperty("fontSize", fontSize, this.fontSize);
    }
    public void setFontSizeDirect(Integer fontSize) {
        this.fontSize = fontSize;
    }
}
