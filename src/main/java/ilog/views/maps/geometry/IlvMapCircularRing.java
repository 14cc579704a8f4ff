package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A ring whose outline is a circle.
 */
public
class IlvMapCircularRing
    implements
    IlvMapRingInterface {
    private IlvMapCircle circle = null;

    public IlvMapCircularRing(IlvMapCircle circle) {
	this.circle = circle;
    }

    public IlvMapCurve getOutline() {
	return circle;
    }

    /**
     * Points on the circle count as inside. A circle without a center
     * contains nothing.
     */
    public boolean contains(IlvCoordinate p) {
	IlvCoordinate center = circle.getCenter();
	if (center == null) {
	    return false;
	}
	double dx = p.getX() - center.getX();
	double dy = p.getY() - center.getY();
	double r = circle.getRadius();
	// Comparing squared distances needs no square root; the sign of the radius does not matter.
	return dx * dx + dy * dy <= r * r;
    }
}
