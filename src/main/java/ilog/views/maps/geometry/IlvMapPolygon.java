/*
 * Models an area as one exterior ring plus any number of interior rings kept in a Vector. A point
 * is inside when the exterior ring contains it and no interior ring does. Bounds come from the
 * outline, which joins the exterior outline with each interior outline.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.util.Vector;

public
class IlvMapPolygon
    extends
    IlvMapArea {
    private IlvMapRingInterface ext = null;
    private Vector interiors = new Vector(0, 0);
    private IlvMapMultiCurve outline = null;

    /**
     * The exterior ring is read without null checks by getOutline, contains and getBounds.
     */
    public IlvMapPolygon(IlvMapRingInterface external) {
	ext = external;
    }

    public IlvMapRingInterface getExteriorRing() {
	return ext;
    }

    public IlvMapRingInterface setExteriorRing(IlvMapRingInterface external) {
	IlvMapRingInterface old = ext;
	ext = external;
	return old;
    }

    public int getInteriorRingCount() {
	return interiors.size();
    }

    public void removeInteriorRings() {
	interiors.setSize(0);
    }

    public IlvMapRingInterface removeInteriorRing(IlvMapRingInterface interior) {
	if (interiors.removeElement(interior)) {
	    return interior;
	}
	return null;
    }

    public void addInteriorRing(IlvMapRingInterface interior) {
	interiors.addElement(interior);
    }

    public IlvMapRingInterface getInteriorRing(int i) {
	return (IlvMapRingInterface) interiors.elementAt(i);
    }

    /**
     * With no interior rings the exterior outline is returned directly. Otherwise one cached
     * multi-curve is cleared and refilled, exterior first and then the interiors in insertion
     * order, so an outline returned earlier changes on the next call.
     */
    public IlvMapCurve getOutline() {
	int ic = interiors.size();
	if (ic == 0) {
	    return ext.getOutline();
	}
	if (outline == null) {
	    outline = new IlvMapMultiCurve();
	} else {
	    outline.removeAll();
	}
	outline.addCurve(ext.getOutline());
	for (int i = 0; i < ic; i++) {
	    IlvMapRingInterface interior = (IlvMapRingInterface) interiors.elementAt(i);
	    outline.addCurve(interior.getOutline());
	}
	return outline;
    }

    public boolean contains(IlvCoordinate p) {
	if (!ext.contains(p)) {
	    return false;
	}
	int ic = interiors.size();
	for (int i = 0; i < ic; i++) {
	    if (((IlvMapRingInterface) interiors.elementAt(i)).contains(p)) {
		return false;
	    }
	}
	return true;
    }

    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D target) {
	if (target == null) {
	    target = new java.awt.geom.Rectangle2D.Double();
	}
	getOutline().getBounds(target);
	return target;
    }
}
