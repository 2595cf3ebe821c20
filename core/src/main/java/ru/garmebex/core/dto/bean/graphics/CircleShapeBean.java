/*
 * Carries a circle shape's text and filled flag on top of the ShapeBean fields. It is built from
 * the CircleShape entity, with container and parent reduced to ids (null when absent) and x, y,
 * offset and colour turned into AWT values, or copied from another bean through the same full
 * constructor. Each property has a setter that hands its name, new value and current value to
 * changeProperty. Each also has a Direct variant that assigns the field without that call.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.CircleShape;

public class CircleShapeBean extends ShapeBean {
	private String text;
	private Boolean filled;

	public CircleShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, String text, Boolean filled, Date remove) {

		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove);

		this.text = text;
		this.filled = filled;
	}

	public CircleShapeBean(CircleShape shape) {
		// x, y, offsetX, offsetY and color are read with intValue(), so each must be non-null in
		// the entity.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(),
				shape.getText(), shape.getFilled(), shape.getRemove());
	}

	public CircleShapeBean(CircleShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(), shape.getText(),
				shape.getFilled(), shape.getRemove());
	}
	
	@Override
	public CircleShapeBean getCopyForChange() {
		// The copy is made with the bean constructor, and allowChanges(true) is then applied to
		// the copy alone.
		CircleShapeBean shapeCopy = new CircleShapeBean(this);
		shapeCopy.allowChanges(true);
		return shapeCopy;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// The literal key "text" is the property name changeProperty receives; renaming it changes
		// what that call sees.
		changeProperty("text", text, this.text);
	}

	public void setTextDirect(String text) {
		this.text = text;
	}

	public Boolean getFilled() {
		return filled;
	}

	public void setFilled(Boolean filled) {
		changeProperty("filled", filled, this.filled);
	}

	public void setFilledDirect(Boolean filled) {
		this.filled = filled;
	}
}
