/*
 * Holds a label string anchored either at a coordinate or in a rectangle. Each anchoring
 * constructor sets one of the two, and the setters can set both. toString and getBounds prefer the
 * point and fall back to the rectangle.
 */
package ilog.views.maps.geometry;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

public
class IlvMapText
    extends
    IlvMapGeometry {
    private IlvCoordinate point;
    private IlvRect rectangle;
    private String text = null;

    /**
     * Leaves point, rectangle and text null, so an anchor must be set before getBounds.
     */
    public IlvMapText() {
    }

    public IlvMapText(IlvCoordinate point, String text) {
	this.point = point;
	this.text = text;
    }

    public IlvMapText(IlvRect frame, String text) {
	rectangle = frame;
	this.text = text;
    }

    public IlvRect getRectangle() {
	return rectangle;
    }

    public void setRectangle(IlvRect r) {
	rectangle = r;
    }

    public IlvCoordinate getPoint() {
	return point;
    }

    public void setPoint(IlvCoordinate point) {
	this.point = point;
    }

    public String getText() {
	return text;
    }

    public void setText(String text) {
	this.text = text;
    }

    public String toString() {
	if (point != null) {
	    return "Text " + text + " at " + point;
	}
	return "Text " + text + " at " + rectangle;
    }

    /**
     * The point is used when set; otherwise the rectangle is used.
     */
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D target) {
	if (target == null) {
	    target = new java.awt.geom.Rectangle2D.Double();
	}
	// A rectangle must be set when the point is null; the point case gives a zero-size frame.
	if (getPoint() == null) {
	    target.setFrame(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
	} else {
	    target.setFrame(getPoint().getX(), getPoint().getY(), 0, 0);
	}
	return target;
    }

}
