/*
 * Holds a shape that carries an image and is linked to an application by id, on top of the fields
 * kept by ShapeWithImageBean. A bean is built either from the persisted ApplicationShape entity or
 * from another bean. The entity path turns related objects into ids and numeric position and
 * colour fields into AWT Point and Color. setApplicationId passes the new and current id to
 * changeProperty under the "application" key. setApplicationDirect only assigns the field.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.ApplicationShape;

public class ApplicationShapeBean extends ShapeWithImageBean {

	public static final String EDITABLE_FIELD_APPLICATION = "application";
	private Long applicationId;

	public ApplicationShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, Integer widthImg, Integer heightImg, byte[] imageBytes, Long applicationId, Date remove) {

		// The super call takes remove before widthImg, heightImg and imageBytes, while this
		// constructor takes remove last; keep that order when adding parameters.
		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove, widthImg, heightImg, imageBytes);

		this.applicationId = applicationId;
	}

	public ApplicationShapeBean(ApplicationShape shape) {
		// Container and parent are null-checked and become null ids, but getApplication() is not,
		// so the entity must have an application here. new Color(int) reads the low 24 bits as RGB
		// with full alpha, so 0xFF0000 gives opaque red.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(), shape.getWidthImg(), shape.getHeightImg(), shape.getImageBytes(),
				shape.getApplication().getId(), shape.getRemove());
	}

	public ApplicationShapeBean(ApplicationShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(),
				shape.getCreated(), shape.getWidthImg(), shape.getHeightImg(), shape.getImageBytes(),
				shape.getApplicationId(), shape.getRemove());
	}
	
	@Override
	public ApplicationShapeBean getCopyForChange() {
		ApplicationShapeBean shapeCopy = new ApplicationShapeBean(this);
		// allowChanges(true) is called on the copy only; the bean this method runs on gets no such
		// call.
		shapeCopy.allowChanges(true);
		return shapeCopy;
	}

	public Long getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(Long applicationId) {
		// The key passed to changeProperty is "application", not the field name applicationId.
		changeProperty(ApplicationShapeBean.EDITABLE_FIELD_APPLICATION, applicationId, this.applicationId);
	}

	public void setApplicationDirect(Long applicationId) {
		this.applicationId = applicationId;
	}
}
