/*
 * Holds a Vector of curves as one curve, in insertion order, whose bounds are the union of the
 * members' bounds.
 */
package ilog.views.maps.geometry;

import java.util.Vector;

public
class IlvMapMultiCurve
    extends
    IlvMapCurve {
    private Vector curves = new Vector(0, 0);

    public int getCardinal() {
	return curves.size();
    }

    public IlvMapCurve getCurve(int i) {
	return (IlvMapCurve) curves.elementAt(i);
    }

    public void addCurve(IlvMapCurve a) {
	curves.addElement(a);
    }

    public IlvMapCurve removeCurve(IlvMapCurve a) {
	if (curves.removeElement(a)) {
	    return a;
	}
	return null;
    }

    public void removeAll() {
	curves.setSize(0);
    }

    /**
     * The first curve writes its bounds straight into b, and each later one is added through one
     * reused temporary rectangle; with no curves the frame is all zeros.
     */
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D b) {
	if (b == null) {
	    b = new java.awt.geom.Rectangle2D.Double();
	}
	int c = curves.size();
	java.awt.geom.Rectangle2D.Double tmp = new java.awt.geom.Rectangle2D.Double();
	if (c > 0) {
	    ((IlvMapCurve) curves.firstElement()).getBounds(b);
	    for (int i = 1; i < c; i++) {
		b.add(((IlvMapCurve) curves.elementAt(i)).getBounds(tmp));
	    }
	} else {
	    b.setFrame(0, 0, 0, 0);
	}
	return b;
    }
}
