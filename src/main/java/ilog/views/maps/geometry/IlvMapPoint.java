/*
 * Wraps a single coordinate reference, which the no-argument constructor creates and setPoint
 * replaces without copying.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

public
class IlvMapPoint
    extends
    IlvMapGeometry {
    private IlvCoordinate point = null;

    public IlvMapPoint() {
	point = new IlvCoordinate();
    }

    public IlvMapPoint(IlvCoordinate point) {
	this.point = point;
    }

    public final void setPoint(IlvCoordinate p) {
	point = p;
    }

    public final IlvCoordinate getPoint() {
	return point;
    }

    /**
     * The bounds are a zero-size frame at the point, so the point must be non-null.
     */
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D target) {
	if (target == null) {
	    target = new java.awt.geom.Rectangle2D.Double();
	}
	target.setFrame(getPoint().getX(), getPoint().getY(), 0, 0);
	return target;
    }
}
