/*
 * Holds a shape with an image that points at a container value by id, on top of the
 * ShapeWithImageBean fields. It is filled either from the ContainerShape entity, where related
 * objects become ids and stored numbers become Point and Color, or from another bean of this type.
 * getCopyForChange clones through the bean constructor and enables changes on the clone.
 * setContainerValueId goes through changeProperty under the "containerValue" key.
 * setContainerValueDirect writes the field without that call.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.ContainerShape;

public class ContainerShapeBean extends ShapeWithImageBean {

	public static final String EDITABLE_FIELD_CONTAINER_VALUE = "containerValue";
	private Long containerValueId;

	public ContainerShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, Integer widthImg, Integer heightImg, byte[] imageBytes, Long containerValueId, Date remove) {

		// remove is passed to super ahead of the image width, height and bytes, although this
		// constructor receives it last.
		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove, widthImg, heightImg, imageBytes);

		this.containerValueId = containerValueId;
	}

	public ContainerShapeBean(ContainerShape shape) {
		// Unlike container and parent, getContainerValue() has no null check, so the entity must
		// reference a container value.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(), shape.getWidthImg(), shape.getHeightImg(), shape.getImageBytes(),
				shape.getContainerValue().getId(), shape.getRemove());
	}

	public ContainerShapeBean(ContainerShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(),
				shape.getCreated(), shape.getWidthImg(), shape.getHeightImg(), shape.getImageBytes(),
				shape.getContainerValueId(), shape.getRemove());
	}
	
	@Override
	public ContainerShapeBean getCopyForChange() {
		// Only the clone gets allowChanges(true); the source bean is not touched by that call.
		ContainerShapeBean shapeCopy = new ContainerShapeBean(this);
		shapeCopy.allowChanges(true);
		return shapeCopy;
	}

	public Long getContainerValueId() {
		return containerValueId;
	}

	public void setContainerValueId(Long containerValueId) {
		// The key is "containerValue", which differs from the field name containerValueId.
		changeProperty(ContainerShapeBean.EDITABLE_FIELD_CONTAINER_VALUE, containerValueId, this.containerValueId);
	}

	public void setContainerValueDirect(Long containerValueId) {
		this.containerValueId = containerValueId;
	}
}
