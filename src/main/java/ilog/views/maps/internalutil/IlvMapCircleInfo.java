package ilog.views.maps.internalutil;

/**
 * The circle going through three points, as computed by
 * {@link #makeCircle}. The object is meant to be reused: each call
 * overwrites the previous result.
 */
public class IlvMapCircleInfo {

    /**
     * Below this ratio between the cross product of the two chords and the
     * product of their lengths, the points are taken as collinear.
     */
    static final double eps = 1e-12;

    /**
     * False when the three points are collinear or coincide, in which case
     * the other fields are meaningless.
     */
    public boolean valid;

    /**
     * The center of the circle.
     */
    public double centerX;
    public double centerY;

    /**
     * The squared radius of the circle.
     */
    public double radius2;

    /**
     * True when going from the first point through the second to the third
     * turns clockwise, with y growing upward (that is, with decreasing
     * angles around the center).
     */
    public boolean clockwise;

    /**
     * Computes the circle through (xa, ya), (xb, yb) and (xc, yc). The
     * computation is done relative to the first point so that large
     * coordinates keep their precision. For example (1,0), (0,1), (-1,0)
     * give center (0,0), radius2 1, counterclockwise.
     */
    public void makeCircle(double xa, double ya,
			   double xb, double yb,
			   double xc, double yc) {
	double bx = xb - xa;
	double by = yb - ya;
	double cx = xc - xa;
	double cy = yc - ya;
	// twice the signed area of the triangle; also the turn of a-b-c
	double cross = bx*cy - by*cx;
	double b2 = bx*bx + by*by;
	double c2 = cx*cx + cy*cy;
	// The threshold is relative to the chord lengths, so scaling every coordinate does not change
	// the test. Coincident points make a chord zero and cross zero.
	if (cross == 0 || Math.abs(cross) <= eps * Math.sqrt(b2 * c2)) {
	    valid = false;
	    return;
	}
	double d = 2 * cross;
	// u is the center relative to the first point: it is as far from 0 as from b and from c.
	double ux = (cy*b2 - by*c2) / d;
	double uy = (bx*c2 - cx*b2) / d;
	centerX = xa + ux;
	centerY = ya + uy;
	radius2 = ux*ux + uy*uy;
	// A negative cross product is a right turn, with y growing upward.
	clockwise = cross < 0;
	valid = true;
    }
}
