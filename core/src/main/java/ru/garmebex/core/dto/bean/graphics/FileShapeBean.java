/*
 * Stores an attached file's name and raw bytes on top of the ShapeBean fields. A bean is built
 * from the FileShape entity, with container and parent turned into ids (null if absent) and
 * position and colour into AWT values, or from another bean via the same full constructor. The
 * setters pass the "nameFile" and "data" keys to changeProperty. The Direct setters assign the
 * fields without that call.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.FileShape;

public class FileShapeBean extends ShapeBean {

	private String nameFile;
	private byte[] data;

	public FileShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, String nameFile, byte[] data, Date remove) {

		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove);

		this.nameFile = nameFile;
		// The array is kept by reference. getData returns it as is, and the copy constructor
		// passes it on, so a bean and its copy hold the same byte array.
		this.data = data;
	}

	public FileShapeBean(FileShape shape) {
		// getX, getY, getOffsetX, getOffsetY and getColor are unboxed through intValue(), so none
		// may be null in the entity.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(),
				shape.getNameFile(), shape.getData(), shape.getRemove());
	}

	public FileShapeBean(FileShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(),
				shape.getCreated(), shape.getNameFile(), shape.getData(), shape.getRemove());
	}
	
	@Override
	public FileShapeBean getCopyForChange() {
		// The copy comes from the bean constructor; allowChanges(true) is then called on that copy
		// only.
		FileShapeBean shapeCopy = new FileShapeBean(this);
		shapeCopy.allowChanges(true);
		return shapeCopy;
	}

	public String getNameFile() {
		return nameFile;
	}

	public void setNameFile(String name) {
		changeProperty("nameFile", name, this.nameFile);
	}

	public void setNameFileDirect(String name) {
		this.nameFile = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		changeProperty("data", data, this.data);
	}

	public void setDataDirect(byte[] data) {
		this.data = data;
	}
}
