/*
 * Keeps a Vector of coordinates in insertion order as one point-set geometry; removePoint drops
 * only the first element equal to p.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.util.Iterator;
import java.util.Vector;

public
class IlvMapMultiPoint
    extends
    IlvMapGeometry
    implements IlvMapMultiPointInterface {
    private Vector points = new Vector(0, 0);

    public final void removeAll() {
	points.setSize(0);
    }

    public final boolean removePoint(IlvCoordinate p) {
	return points.removeElement(p);
    }

    public final int getPointCount() {
	return points.size();
    }

    public final void addPoint(IlvCoordinate p) {
	points.addElement(p);
    }

    public final IlvCoordinate getPoint(int i) {
	return (IlvCoordinate) points.elementAt(i);
    }

    /**
     * Starts a zero-size frame at the first point and grows it with each later one, e.g. (1,5) and
     * (3,2) give x 1, y 2, width 2, height 3; an empty set gives all zeros.
     */
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D result) {
	if (result == null) {
	    result = new java.awt.geom.Rectangle2D.Double();
	}
	if (getPointCount() > 0) {
	    Iterator it = points.iterator();
	    IlvCoordinate point = (IlvCoordinate) it.next();
	    result.setFrame(point.getX(), point.getY(), 0, 0);
	    while (it.hasNext()) {
		point = (IlvCoordinate) it.next();
		result.add(point.getX(), point.getY());
	    }
	} else {
	    result.setFrame(0, 0, 0, 0);
	}
	return result;
    }
}
