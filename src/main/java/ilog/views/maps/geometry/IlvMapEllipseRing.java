package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A ring whose outline is an ellipse. When the beginning and ending
 * angles of the ellipse differ, the ring is the pie slice between them.
 */
public
class IlvMapEllipseRing
    implements
    IlvMapRingInterface {
    private IlvMapEllipse ellipse = null;

    public IlvMapEllipseRing(IlvMapEllipse ellipse) {
	this.ellipse = ellipse;
    }

    public IlvMapEllipse getEllipse() {
	return ellipse;
    }

    public IlvMapCurve getOutline() {
	return ellipse;
    }

    /**
     * The angles are in degrees, counterclockwise from the east, measured
     * on the ellipse scaled to a circle. Both angles at zero give the whole
     * ellipse. Points on the border count as inside.
     */
    public boolean contains(IlvCoordinate p) {
	IlvCoordinate ul = ellipse.getUpperLeftCorner();
	IlvCoordinate lr = ellipse.getLowerRightCorner();
	// The absolute values let the corners come in either order.
	double rx = Math.abs(lr.getX() - ul.getX()) / 2;
	double ry = Math.abs(ul.getY() - lr.getY()) / 2;
	if (rx == 0 || ry == 0) {
	    return false;
	}
	// u and v scale the ellipse to the unit circle, so 1 is its border.
	double u = (p.getX() - (ul.getX() + lr.getX()) / 2) / rx;
	double v = (p.getY() - (ul.getY() + lr.getY()) / 2) / ry;
	if (u * u + v * v > 1) {
	    return false;
	}
	double start = ellipse.getBeginningAngle();
	double end = ellipse.getEndingAngle();
	if (start == 0 && end == 0) {
	    return true;
	}
	double sweep = end - start;
	// The center belongs to every slice; atan2(0, 0) would give 0 and could wrongly reject it.
	if (Math.abs(sweep) >= 360 || (u == 0 && v == 0)) {
	    return true;
	}
	if (sweep < 0) {
	    // a negative sweep runs clockwise: test the same slice the other way
	    start = end;
	    sweep = -sweep;
	}
	// Beginning 30 and ending 90: a point at 45 degrees gives 15 <= 60, inside.
	double angle = Math.toDegrees(Math.atan2(v, u)) - start;
	angle = angle % 360;
	if (angle < 0) {
	    angle += 360;
	}
	return angle <= sweep;
    }
}
