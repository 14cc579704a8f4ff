/*
 * Stores a polyline as an ordered, growable array of coordinates and exposes neighbouring pairs as
 * linear segments. The no-argument constructor and removeAll put a hidden (0,0) placeholder in
 * slot 0. getPointCount and getPoint shift by one to hide it, and the other accessors go through
 * them. Bounds, corner and intersection queries scan the visible points in order.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapGeomUtils;

public
class IlvMapLineString
    extends
    IlvMapSegmentString
    implements IlvMapMultiPointInterface {

    private IlvMapLinearSegment cachedSegment = null;
    /**
     * True when slot 0 holds the placeholder; the array constructor leaves it false.
     */
    private boolean hasDummyStart = false;
    private IlvCoordinate[] points = new IlvCoordinate[10];
    private int storedPointCount = 0;

    public IlvMapLineString() {
	addPoint(new IlvCoordinate(0, 0));
	hasDummyStart = true;// the placeholder first point is hidden from callers
    }

    public IlvMapLineString(IlvCoordinate p) {
	addPoint(p);
    }

    /**
     * Copies pointCount entries from fromIndex into an array of exactly that size, with no
     * placeholder.
     */
    public IlvMapLineString(int fromIndex, int pointCount,
                            IlvCoordinate[] s) {
	points = new IlvCoordinate[pointCount];
	storedPointCount = pointCount;
	System.arraycopy(s, fromIndex, points, 0, pointCount);
    }

    public void removeAll() {
	storedPointCount = 0;
	addPoint(new IlvCoordinate(0, 0));
	hasDummyStart = true;
	// same as constructor: a hidden placeholder point is kept first
    }

    /**
     * Removes only the first visible point equal to p and shifts the later points left; the scan
     * starts after the placeholder, so it is never matched.
     */
    public boolean removePoint(IlvCoordinate p) {
	int fromrange = 0;
	if (hasDummyStart) {
	    fromrange = 1;
	}
	int size = storedPointCount;
	IlvCoordinate[] pts = points;
	for (int i = fromrange; i < size; i++) {
	    IlvCoordinate n = pts[i];
	    if (n.equals(p)) {
		int rangelen = size - i - 1;
		if (rangelen > 0) {
		    System.arraycopy(pts, i + 1, pts, i, rangelen);
		}
		storedPointCount--;
		return true;
	    }
	}
	return false;
    }

    public int getPointCount() {
	if (hasDummyStart) {
	    return storedPointCount - 1;
	}
	return storedPointCount;
    }

    /**
     * Doubles the array when it is full, e.g. the eleventh point grows 10 slots to 20.
     */
    public void addPoint(IlvCoordinate p) {
	int fl = storedPointCount;
	if (fl >= points.length) {
	    IlvCoordinate[] pts = new IlvCoordinate[fl * 2];
	    System.arraycopy(points, 0, pts, 0, fl);
	    points = pts;
	}
	points[fl] = p;
	storedPointCount = fl + 1;
    }

    public IlvCoordinate getPoint(int index) {
	if (hasDummyStart) {
	    return points[index + 1];
	}
	return points[index];
    }

    public void lineTo(IlvCoordinate p) {
	addPoint(p);
    }

    /**
     * Four points give three segments; an empty string gives -1.
     */
    public int getSegmentCount() {
	return getPointCount() - 1;
    }

    public IlvMapSegment getSegment(int i) {
	return getLinearSegment(i);
    }

    /**
     * After the first call the same cached segment object is returned, reset to points i and i+1,
     * so read it before asking for another index.
     */
    public IlvMapLinearSegment getLinearSegment(int i) {
	IlvCoordinate start = getPoint(i);
	IlvCoordinate end = getPoint(i + 1);
	IlvMapLinearSegment res = cachedSegment;
	if (res == null) {
	    res = cachedSegment = new IlvMapLinearSegment(start, end);
	} else {
	    res.setStartPoint(start);
	    res.setEndPoint(end);
	}
	return res;
    }

    public IlvCoordinate getStartPoint() {
	return getPoint(0);
    }

    public IlvCoordinate getEndPoint() {
	return getPoint(getPointCount() - 1);
    }

    /**
     * If a visible first point exists, x and y are copied into that coordinate object; otherwise
     * the given object itself is appended and becomes point 0.
     */
    public void setStartPoint(IlvCoordinate point) {
	IlvCoordinate start = null;
	if (getPointCount() > 0) {
	    start = getPoint(0);
	}
	if (start != null) {
	    start.setX(point.getX());
	    start.setY(point.getY());
	} else {
	    addPoint(point);
	}
    }

    public void setEndPoint(IlvCoordinate point) {
	IlvCoordinate end = getEndPoint();
	end.setX(point.getX());
	end.setY(point.getY());
    }

    /**
     * Tests only neighbouring visible points with IlvMapGeomUtils.IntersectHorizontal; no segment
     * from the end back to the start is counted.
     */
    public int getHorizontalIntersectionCount(IlvCoordinate p) {
	double px = p.getX();
	double py = p.getY();
	int count = 0;
	int pc = getPointCount();
	for (int i = 0; i < pc - 1; i++) {
	    IlvCoordinate p1 = getPoint(i);
	    IlvCoordinate p2 = getPoint(i + 1);
	    if (IlvMapGeomUtils.IntersectHorizontal(px, py, p1.getX(), p1.getY(), p2
						    .getX(), p2.getY()))
	    {
		count++;
	    }
	}
	return count;
    }

    /**
     * This yields the largest x and the smallest y. It returns null when there are no
     * points.
     */
    public IlvCoordinate getLowerRightCorner() {
	// Example: points (1,5) and (3,2) give (3,2).
	int pc = getPointCount();
	IlvCoordinate res = null;
	if (pc > 0) {
	    double maxx = Double.NEGATIVE_INFINITY;
	    double miny = Double.POSITIVE_INFINITY;
	    for (int i = 0; i < pc; i++) {
		IlvCoordinate cur = getPoint(i);
		maxx = Math.max(cur.getX(), maxx);
		miny = Math.min(cur.getY(), miny);
	    }
	    res = new IlvCoordinate(maxx, miny);
	}
	return res;
    }

    /**
     * Smallest x and largest y: points (1,5) and (3,2) give (1,5), and no points give null.
     */
    public IlvCoordinate getUpperLeftCorner() {
	int pc = getPointCount();
	IlvCoordinate res = null;
	if (pc > 0) {
	    double minx = Double.POSITIVE_INFINITY;
	    double maxy = Double.NEGATIVE_INFINITY;
	    for (int i = 0; i < pc; i++) {
		IlvCoordinate cur = getPoint(i);
		minx = Math.min(cur.getX(), minx);
		maxy = Math.max(cur.getY(), maxy);
	    }
	    res = new IlvCoordinate(minx, maxy);
	}
	return res;
    }

    /**
     * Grows a zero-size frame at the first point by each later one, e.g. (1,5) and (3,2) give x 1,
     * y 2, width 2, height 3; no points give all zeros.
     */
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D result) {
	if (result == null) {
	    result = new java.awt.geom.Rectangle2D.Double();
	}
	int pc = getPointCount();
	if (pc > 0) {
	    IlvCoordinate cur = getPoint(0);
	    result.setFrame(cur.getX(), cur.getY(), 0, 0);
	    for (int i = 1; i < pc; i++) {
		cur = getPoint(i);
		result.add(cur.getX(), cur.getY());
	    }
	} else {
	    result.setFrame(0, 0, 0, 0);
	}
	return result;
    }

}
