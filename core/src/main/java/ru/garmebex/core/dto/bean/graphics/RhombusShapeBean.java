/*
 * Carries a rhombus shape's text and filled flag on top of the ShapeBean fields. It is built from
 * the RhombusShape entity, turning container and parent into ids (null when absent) and stored
 * coordinates and colour into Point and Color, or copied from another bean through the same
 * constructor. setText and setFilled hand the keys "text" and "filled", with new and current
 * values, to changeProperty. The Direct setters assign the fields without that call.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.RhombusShape;

public class RhombusShapeBean extends ShapeBean {

	private String text;
	private Boolean filled;

	public RhombusShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, String text, Boolean filled, Date remove) {

		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove);
		this.text = text;
		this.filled = filled;
	}

	public RhombusShapeBean(RhombusShape shape) {
		// getX, getY, getOffsetX, getOffsetY and getColor are unboxed with intValue(), so each
		// must be set in the entity.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(),
				shape.getText(), shape.getFilled(), shape.getRemove());
	}

	public RhombusShapeBean(RhombusShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(), shape.getText(),
				shape.getFilled(), shape.getRemove());
	}
	
	@Override
	public RhombusShapeBean getCopyForChange() {
		// The clone comes from the bean constructor, and only the clone then gets
		// allowChanges(true).
		RhombusShapeBean shapeCopy = new RhombusShapeBean(this);
		shapeCopy.allowChanges(true);
		return shapeCopy;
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

	public Boolean getFilled() {
		return filled;
	}

	public void setFilled(Boolean filled) {
		// filled is a Boolean, so null can be passed here and in setFilledDirect as well as true
		// or false.
		changeProperty("filled", filled, this.filled);
	}

	public void setFilledDirect(Boolean filled) {
		this.filled = filled;
	}
}
