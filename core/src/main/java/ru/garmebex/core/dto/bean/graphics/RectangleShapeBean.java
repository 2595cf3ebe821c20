/*
 * Carries a rectangle's text, filled flag and its own image bytes on top of the ShapeBean fields;
 * the image is a plain field here, not one inherited from ShapeWithImageBean. A bean is built from
 * the RectangleShape entity, with container and parent turned into ids (null if absent), or copied
 * from another bean through the full constructor. Each property has a setter that passes its key,
 * new value and current value to changeProperty. Each also has a Direct variant that only assigns.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.RectangleShape;

public class RectangleShapeBean extends ShapeBean {

	private String text;
	private Boolean filled;
	private byte[] imageBytes;

	public RectangleShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, String text, Boolean filled, byte[] imageBytes, Date remove) {

		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove);

		this.text = text;
		this.filled = filled;
		// The image array is stored by reference, so the copy constructor and getImageBytes hand
		// out the same array this bean holds.
		this.imageBytes = imageBytes;
	}

	public RectangleShapeBean(RectangleShape shape) {
		// x, y, offsets and color go through intValue(), so all must be non-null in the entity;
		// the colour int becomes an opaque RGB colour from its low 24 bits.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(),
				shape.getText(), shape.getFilled(), shape.getImageBytes(), shape.getRemove());
	}

	public RectangleShapeBean(RectangleShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(), shape.getText(),
				shape.getFilled(), shape.getImageBytes(), shape.getRemove());
	}
	
	@Override
	public RectangleShapeBean getCopyForChange() {
		// allowChanges(true) is called on the new copy only; this bean gets no such call.
		RectangleShapeBean shapeCopy = new RectangleShapeBean(this);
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
		changeProperty("filled", filled, this.filled);
	}

	public void setFilledDirect(Boolean filled) {
		this.filled = filled;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(byte[] imageBytes) {
		// The key "imageBytes" matches the field name; changeProperty receives the new and current
		// arrays as given.
		changeProperty("imageBytes", imageBytes, this.imageBytes);
	}

	public void setImageBytesDirect(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}
}
