package ilog.views.maps.internalutil;

import ilog.views.IlvPoint;

/**
 * Turns the circular arc going from a start point through an intermediate
 * point to an end point into points that a path can draw: either the
 * control points of cubic Bezier curves ({@link #computeArcControlPoints})
 * or a polyline ({@link #computeArcPoints}). The results are written in
 * a pool of points reused from call to call; only the first
 * {@link #poolCount} entries of the returned array are valid.
 */
public class IlvMapArcInfo {

    /**
     * Upper limit of the number of polyline points made for one arc.
     */
    static final int maxArcPoints = 10000;

    /**
     * The circle of the last arc given to {@link #makeArc}.
     */
    public final IlvMapCircleInfo circleInfo = new IlvMapCircleInfo();

    /**
     * The number of valid points in the array last returned.
     */
    public int poolCount = 0;

    /**
     * Grown on demand and never shrunk. Its IlvPoint objects are reused, so a returned point
     * changes on the next call.
     */
    private IlvPoint[] pool = new IlvPoint[16];

    // end points of the last arc
    private double startX, startY, endX, endY;

    /**
     * Records the arc and computes its circle.
     * @return false when the three points are collinear, so that there is
     * no arc (the caller then draws a straight line).
     */
    public boolean makeArc(double x1, double y1,
			   double x2, double y2,
			   double x3, double y3) {
	startX = x1;
	startY = y1;
	endX = x3;
	endY = y3;
	circleInfo.makeCircle(x1, y1, x2, y2, x3, y3);
	return circleInfo.valid;
    }

    /**
     * Returns the control points of the cubic Bezier curves that follow the
     * arc given to the last successful {@link #makeArc}, one curve per
     * piece of at most a quarter circle. Points come in groups of four
     * sharing their end points (0-3, 3-6, ...), so poolCount is 3n+1 for n
     * curves. They always run with growing angles around the center: from
     * the start to the end point for a counterclockwise arc, and from the
     * end to the start point for a clockwise arc
     * (<code>circleInfo.clockwise</code>).
     */
    public IlvPoint[] computeArcControlPoints() {
	IlvMapCircleInfo c = circleInfo;
	double r = Math.sqrt(c.radius2);
	double fromX, fromY, toX, toY;
	// The pieces are built with growing angles, as sweep() measures counterclockwise. A clockwise
	// arc is therefore walked backward, from its end point.
	if (c.clockwise) {
	    fromX = endX;
	    fromY = endY;
	    toX = startX;
	    toY = startY;
	} else {
	    fromX = startX;
	    fromY = startY;
	    toX = endX;
	    toY = endY;
	}
	double from = Math.atan2(fromY - c.centerY, fromX - c.centerX);
	double sweep = sweep(from, Math.atan2(toY - c.centerY, toX - c.centerX));
	// The small margin keeps an exact quarter turn, or one a rounding error above it, from getting
	// a second, nearly empty piece. A full turn gives 4 pieces.
	int pieces = (int)Math.ceil(sweep / (Math.PI / 2) - 1e-9);
	if (pieces < 1) {
	    pieces = 1;
	}
	// For a half turn, step is pi/2, so h = 4/3 tan(pi/8) r, about 0.5523 r.
	double step = sweep / pieces;
	// distance of each control point from its end point along the tangent
	double h = 4.0 / 3.0 * Math.tan(step / 4) * r;
	ensurePool(3 * pieces + 1);
	set(0, fromX, fromY);
	double a0 = from;
	double cos0 = Math.cos(a0), sin0 = Math.sin(a0);
	for (int i = 0; i < pieces; i++) {
	    double a1 = from + (i + 1) * step;
	    double cos1 = Math.cos(a1), sin1 = Math.sin(a1);
	    // (-sin, cos) is the counterclockwise tangent at an angle, so the first control point
	    // leads forward along it and the second trails back from the next point.
	    double x0 = c.centerX + r * cos0, y0 = c.centerY + r * sin0;
	    double x1, y1;
	    if (i == pieces - 1) {
		// the last point is the exact end point
		x1 = toX;
		y1 = toY;
	    } else {
		x1 = c.centerX + r * cos1;
		y1 = c.centerY + r * sin1;
	    }
	    set(3*i + 1, x0 - h * sin0, y0 + h * cos0);
	    set(3*i + 2, x1 + h * sin1, y1 - h * cos1);
	    set(3*i + 3, x1, y1);
	    cos0 = cos1;
	    sin0 = sin1;
	}
	poolCount = 3 * pieces + 1;
	return pool;
    }

    /**
     * Returns points along the arc from (x1, y1) through (x2, y2) to
     * (x3, y3), in that order, without the start point and ending exactly
     * on the end point. The points are close enough for every chord to stay
     * within tolerance of the circle. Collinear points give the end point
     * alone.
     */
    public IlvPoint[] computeArcPoints(double x1, double y1,
				       double x2, double y2,
				       double x3, double y3,
				       double tolerance) {
	if (!makeArc(x1, y1, x2, y2, x3, y3)) {
	    ensurePool(1);
	    set(0, x3, y3);
	    poolCount = 1;
	    return pool;
	}
	IlvMapCircleInfo c = circleInfo;
	double r = Math.sqrt(c.radius2);
	double a1 = Math.atan2(y1 - c.centerY, x1 - c.centerX);
	double a3 = Math.atan2(y3 - c.centerY, x3 - c.centerX);
	// A clockwise arc gets a negative sweep, so that a1 + i * step runs from the start through the
	// middle point to the end.
	double sweep = c.clockwise ? -sweep(a3, a1) : sweep(a1, a3);
	// The chord of an angle da stays within r(1 - cos(da/2)) of the circle.
	double maxStep;
	// A tolerance that is zero, negative or at least the radius would put the acos argument out of
	// range or make no sense. Quarter turns are used then. For r = 100 and tolerance 1, maxStep =
	// 2 acos(0.99), about 0.283, so a half turn takes 12 points.
	if (tolerance > 0 && tolerance < r) {
	    maxStep = 2 * Math.acos(1 - tolerance / r);
	} else {
	    maxStep = Math.PI / 2;
	}
	int n = (int)Math.ceil(Math.abs(sweep) / maxStep);
	if (n < 1) {
	    n = 1;
	} else if (n > maxArcPoints) {
	    n = maxArcPoints;
	}
	double step = sweep / n;
	ensurePool(n);
	// Starts at 1 to leave the start point out. The last point is set from (x3, y3) so that no
	// rounding moves it.
	for (int i = 1; i < n; i++) {
	    double a = a1 + i * step;
	    set(i - 1, c.centerX + r * Math.cos(a), c.centerY + r * Math.sin(a));
	}
	set(n - 1, x3, y3);
	poolCount = n;
	return pool;
    }

    /**
     * The counterclockwise angle from one direction to another, in
     * (0, 2pi]: equal directions make a full turn.
     */
    static double sweep(double from, double to) {
	double twoPi = 2 * Math.PI;
	// Java's % keeps the sign of the dividend, so s lies in (-2pi, 2pi) and is lifted when not
	// positive. From 3 to -3 gives -6 + 2pi, about 0.283.
	double s = (to - from) % twoPi;
	if (s <= 0) {
	    s += twoPi;
	}
	return s;
    }

    private void ensurePool(int size) {
	if (pool.length < size) {
	    IlvPoint[] p = new IlvPoint[Math.max(size, 2 * pool.length)];
	    System.arraycopy(pool, 0, p, 0, pool.length);
	    pool = p;
	}
    }

    private void set(int index, double x, double y) {
	IlvPoint p = pool[index];
	if (p == null) {
	    p = pool[index] = new IlvPoint();
	}
	// Stored as floats, so very large coordinates lose precision here.
	p.x = (float)x;
	p.y = (float)y;
    }
}
