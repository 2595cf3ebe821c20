/*
 * Describes a line from the inherited start point to a second point, with optional text and a flag
 * for an arrow at each end. Beans come from the LineShape entity, whose second-point coordinates
 * are read like the inherited ones, or from another bean. Every construction path goes through one
 * constructor that gives point2 its own Point. setPoint2 reports x and y as two separate changes
 * through changeProperty. The Direct setters change the stored Point in place.
 */
package ru.garmebex.core.dto.bean.graphics;

import java.awt.Color;
import java.awt.Point;
import java.util.Date;

import ru.garmebex.core.dto.entity.graphics.LineShape;

public class LineShapeBean extends ShapeBean {

	private Point point2;
	private String text;
	private Boolean showArrow1;
	private Boolean showArrow2;

	public LineShapeBean(Long id, String name, Long container, Long parent, Point point,
			Integer width, Integer height, Point offset, Color color, Double strokeWidth, String description, Date version,
			Date created, Point point2, String text, Boolean showArrow1, Boolean showArrow2, Date remove) {

		super(id, name, container, parent, point, width, height, offset, color, strokeWidth, description, version,
				created, remove);

		// With no second point, the end is placed one unit right and down from the start: a start
		// of (10,20) gives point2 (11,21). Otherwise the Point is copied, so the Direct setters
		// never alter an object the caller still holds. getPoint() works here because super has
		// already run.
		this.point2 = point2 == null ? new Point(getPoint().x + 1, getPoint().y + 1) : new Point(point2);

		this.text = text;
		this.showArrow1 = showArrow1;
		this.showArrow2 = showArrow2;
	}

	public LineShapeBean(LineShape shape) {
		// getPoint2X and getPoint2Y are unboxed with intValue() like the other coordinates, so the
		// entity must have both set.
		this(shape.getId(), shape.getName(), shape.getContainer() != null ? shape.getContainer().getId() : null,
				shape.getParent() != null ? shape.getParent().getId() : null,
				new Point(shape.getX().intValue(), shape.getY().intValue()), shape.getWidth(),
				shape.getHeight(), new Point(shape.getOffsetX().intValue(), shape.getOffsetY().intValue()),
				new Color(shape.getColor().intValue()), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(),
				new Point(shape.getPoint2X().intValue(), shape.getPoint2Y().intValue()),
				shape.getText(), shape.getShowArrow1(), shape.getShowArrow2(), shape.getRemove());
	}

	public LineShapeBean(LineShapeBean shape) {
		this(shape.getId(), shape.getName(), shape.getContainerId(), shape.getParentId(),
				shape.getPoint(), shape.getWidth(), shape.getHeight(), shape.getOffset(),
				shape.getColor(), shape.getStrokeWidth(), shape.getDescription(), shape.getVersion(), shape.getCreated(),
				shape.getPoint2(), shape.getText(), shape.getShowArrow1(), shape.getShowArrow2(), shape.getRemove());
	}
	
	@Override
	public LineShapeBean getCopyForChange() {
		// Because the constructor copies point2, the clone's second point is a separate object
		// from this bean's.
		LineShapeBean shapeCopy = new LineShapeBean(this);
		shapeCopy.allowChanges(true);
		return shapeCopy;
	}

	public Point getPoint2() {
		// Returns the stored Point itself, so a caller holding it sees later changes from
		// setPoint2XDirect and setPoint2YDirect.
		return point2;
	}

	public void setPoint2(Point point2) {
		// point2 must be non-null. x is sent under "point2X" before y under "point2Y", and both
		// are boxed to Integer for the call.
		changeProperty("point2X", point2.x, this.point2.x);
		changeProperty("point2Y", point2.y, this.point2.y);
	}

	public void setPoint2XDirect(Integer x) {
		// Writes into the existing Point rather than replacing it; a null x throws on unboxing.
		this.point2.x = x;
	}

	public void setPoint2YDirect(Integer y) {
		this.point2.y = y;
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

	public Boolean getShowArrow1() {
		return showArrow1;
	}

	public void setShowArrow1(Boolean showArrow1) {
		changeProperty("showArrow1", showArrow1, this.showArrow1);
	}

	public void setShowArrow1Direct(Boolean showArrow1) {
		this.showArrow1 = showArrow1;
	}

	public Boolean getShowArrow2() {
		return showArrow2;
	}

	public void setShowArrow2(Boolean showArrow2) {
		changeProperty("showArrow2", showArrow2, this.showArrow2);
	}

	public void setShowArrow2Direct(Boolean showArrow2) {
		this.showArrow2 = showArrow2;
	}
}
