/*
 * Treats a segment string as a closed ring and tests points by even-odd counting of the horizontal
 * intersections reported for its segments.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapGeomUtils;

public
class IlvMapSegmentRing
    implements
    IlvMapRingInterface {
    private IlvMapSegmentString stri = null;

    public IlvMapSegmentRing() {
    }

    public IlvMapSegmentRing(IlvMapSegmentString ring) {
	stri = ring;
    }

    public IlvMapCurve getOutline() {
	return stri;
    }

    public IlvMapSegmentString setOutline(IlvMapSegmentString stri) {
	IlvMapSegmentString tmp = this.stri;
	this.stri = stri;
	return tmp;
    }

    public boolean contains(IlvCoordinate ip) {
	if (stri == null) {
	    return false;
	}
	int num = stri.getHorizontalIntersectionCount(ip);
	IlvCoordinate p1 = stri.getStartPoint();
	IlvCoordinate p2 = stri.getEndPoint();
	double x = p1.getX();
	double y = p1.getY();
	double x1 = p2.getX();
	double y1 = p2.getY();
	// an open string is closed by the segment from its end back to its start
	if (Math.abs(x - x1) + Math.abs(y - y1) > 1e-10) {
	    // The closing segment is counted only when start and end differ by more than 1e-10 in
	    // summed x and y distance.
	    if (IlvMapGeomUtils.IntersectHorizontal(ip.getX(), ip.getY(), x, y, x1, y1)) {
		num++;
	    }
	}
	// An odd count means inside: 3 crossings give true, 2 give false.
	return (num & 0x1) == 1;
    }

}
