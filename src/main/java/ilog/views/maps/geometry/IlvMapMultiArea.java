/*
 * Groups any number of areas into one area, held in a Vector in insertion order. A point is
 * contained if any member contains it. The outline and bounds are built from the members'
 * outlines.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.util.Vector;

public class IlvMapMultiArea
    extends
    IlvMapArea {

    private Vector areas = new Vector(0, 0);
    private IlvMapMultiCurve cachedCurve = null;

    public int getCardinal() {
	return areas.size();
    }

    public IlvMapArea getArea(int index) {
	return (IlvMapArea) areas.elementAt(index);
    }

    public void addArea(IlvMapArea a) {
	areas.addElement(a);
    }

    public IlvMapArea removeArea(IlvMapArea a) {
	if (areas.removeElement(a)) {
	    return a;
	}
	return null;
    }

    public void removeAll() {
	areas.setSize(0);
    }

    public boolean contains(IlvCoordinate p) {
	int c = areas.size();
	for (int i = 0; i < c; i++) {
	    IlvMapArea a = getArea(i);
	    if (a.contains(p)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * The one cached multi-curve is cleared and refilled on each call, so an outline returned
     * earlier is changed by the next call, including the call getBounds makes.
     */
    public IlvMapCurve getOutline() {
	if (cachedCurve == null) {
	    cachedCurve = new IlvMapMultiCurve();
	} else {
	    cachedCurve.removeAll();
	}
	int c = areas.size();
	for (int i = 0; i < c; i++) {
	    IlvMapArea a = getArea(i);
	    IlvMapCurve b = a.getOutline();
	    cachedCurve.addCurve(b);
	}
	return cachedCurve;
    }

    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D result) {
	if (result == null) {
	    result = new java.awt.geom.Rectangle2D.Double();
	}
	getOutline().getBounds(result);
	return result;
    }
}
