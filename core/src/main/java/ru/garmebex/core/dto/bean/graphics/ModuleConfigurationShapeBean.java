/*
 * Holds a shape with an image that refers to a module configuration by id, on top of the fields of
 * ShapeWithImageBean. A bean is made from the ModuleConfigurationShape entity or copied from
 * another bean. The entity path flattens related objects to ids and stored numbers to AWT Point
 * and Color. setModuleConfigurationId passes the new and current id to changeProperty under the
 * "moduleConfiguration" key. setModuleConfigurationDirect only assigns the field.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.ModuleConfigurationShape;

public class ModuleConfigurationShapeBean extends ShapeWithImageBean {

	public static final String EDITABLE_FIELD_MODULE_CONFIGURATION = "moduleConfiguration";
	private Long moduleConfigurationId;

	public ModuleConfigurationShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, Integer widthImg, Integer heightImg, byte[] imageBytes, Long moduleConfigurationId, Date remove) {

		// The super call takes remove before widthImg, heightImg and imageBytes, while this
		// constructor lists remove last; keep both orders aligned when editing.
		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove, widthImg, heightImg, imageBytes);

		this.moduleConfigurationId = moduleConfigurationId;
	}

	public ModuleConfigurationShapeBean(ModuleConfigurationShape shape) {
		// getModuleConfiguration() is dereferenced with no null check, unlike container and
		// parent, so the entity must hold a module configuration. new Color(int) uses the low 24
		// bits as RGB with alpha 255.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(), shape.getWidthImg(), shape.getHeightImg(), shape.getImageBytes(),
				shape.getModuleConfiguration().getId(), shape.getRemove());
	}

	public ModuleConfigurationShapeBean(ModuleConfigurationShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(),
				shape.getCreated(), shape.getWidthImg(), shape.getHeightImg(), shape.getImageBytes(),
				shape.getModuleConfigurationId(), shape.getRemove());
	}
	
	@Override
	public ModuleConfigurationShapeBean getCopyForChange() {
		// The bean constructor makes the copy, and allowChanges(true) is then called on the copy
		// alone.
		ModuleConfigurationShapeBean shapeCopy = new ModuleConfigurationShapeBean(this);
		shapeCopy.allowChanges(true);
		return shapeCopy;
	}

	public Long getModuleConfigurationId() {
		return moduleConfigurationId;
	}

	public void setModuleConfigurationId(Long moduleConfigurationId) {
		// The property key is "moduleConfiguration", not the field name moduleConfigurationId.
		changeProperty(ModuleConfigurationShapeBean.EDITABLE_FIELD_MODULE_CONFIGURATION, moduleConfigurationId, this.moduleConfigurationId);
	}

	public void setModuleConfigurationDirect(Long moduleConfigurationId) {
		this.moduleConfigurationId = moduleConfigurationId;
	}
}
