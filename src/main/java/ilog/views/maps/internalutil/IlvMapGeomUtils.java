/*
 * Counts where a horizontal ray running left from a point (p,q) crosses a segment, a circle or a
 * circular arc, for even/odd inside tests, and flattens cubic Bezier curves into point lists. The
 * arc count first calls the circle intersection, which fills the caller's IlvMapCircleInfo through
 * makeCircle and leaves the crossing x values in an IlvCoordinate. Bezier flattening splits the
 * curve in half recursively until each half is flat within a squared tolerance.
 */
package ilog.views.maps.internalutil;

import ilog.views.IlvPoint;
import ilog.views.maps.IlvCoordinate;

import java.util.ArrayList;

/**
 * A class providing utility methods that perform geometric computations.
 */
public class IlvMapGeomUtils {

    /**
     * A circle whose remaining squared half-chord at height q is below this is treated as tangent
     * to the ray.
     */
    static final double eps = 1e-10;

    // Return true if the horizontal axis passing through the point
    // (p,q), on the left of that point, intersects with the segment
    // going from point (x1,y1) to point (x2,y2), false otherwise.
    // If the horizontal axis intersect an end of the segment,
    // the segment is considered to be increasing. I.e., false is
    // returned if y2 == q and y2 > y1.
    // Also false is returned if y1 == q and y1 > y2.
    public static boolean IntersectHorizontal(double p, double q,
                                              double x1, double y1,
                                              double x2, double y2) {
        // Cross product telling which side of the segment (p,q) lies on; for (0,0)-(0,2) and point
        // (1,1) it is 2*(0-1)+1*0 = -2, so the increasing segment lies left of the point and is
        // crossed.
        double side = (y2 - y1) * (x1 - p) + (q - y1) * (x2 - x1);
        if (y2 > y1) {
            return (q >= y1) && (q < y2) && (side < 0);
        }
        return (q >= y2) && (q < y1) && (side >= 0);
    }

    /**
     * Zero counts as negative, so a value of exactly zero falls on the same side as negative
     * values.
     */
    static int sign(double v) {
        return ((v <= 0) ? -1 : 1);
    }

    public static int GetArcHorizontalIntersectionCount(double p, double q,
                                                        double xa, double ya,
                                                        double xb, double yb,
                                                        double xc, double yc,
                                                        IlvMapCircleInfo cinfo)
    {
        IlvCoordinate px = new IlvCoordinate();
        int intersectcount = GetCircleHorizontalIntersection(p, q,
                                                             xa, ya,
                                                             xb, yb,
                                                             xc, yc,
                                                             px, cinfo);
        double xd = px.x, xe = px.y;
        if (intersectcount == 0) {
            return 0;
        }
        // Sign of v1 tells on which side of the chord a-c the middle point b lies, and so on which
        // side the arc runs.
        double v1 = (xa - xb)*(yc - yb) - (xc - xb)*(ya - yb);
        // A crossing belongs to the arc only when it lies on the same side of the chord as b; at
        // exactly zero it is on the chord line and is not counted for counterclockwise arcs.
        double v2 = (xa - xd)*(yc - q) - (xc - xd)*(ya - q);
        int ncross = 0;
        if (sign(v1) == sign(v2)) {
            ncross++;
            if (!cinfo.clockwise) {
                if (v2 == 0) {
                    ncross--;
                }
            }
        }
        // With one crossing, only px.x lies left of p, so px.y is tested only when both do.
        if (intersectcount == 2) {
            double v3 = (xa - xe)*(yc - q) - (xc - xe)*(ya - q);
            if (sign(v1) == sign(v3)) {
                ncross++;
                if (!cinfo.clockwise) {
                    if (v3 == 0) {
                        ncross--;
                    }
                }
            }
        }
        return ncross;
    }

    public static int GetCircleHorizontalIntersection(double p, double q,
                                                      double xa, double ya,
                                                      double xb, double yb,
                                                      double xc, double yc,
                                                      IlvCoordinate px,
                                                      IlvMapCircleInfo cinfo) {
        // Fills cinfo with the circle through the three points; an invalid circle gives no
        // crossings.
        cinfo.makeCircle(xa, ya, xb, yb, xc, yc);
        if (!cinfo.valid) {
            return 0;
        }
        double xo = cinfo.centerX;
        double yo = cinfo.centerY;
        // Squared half-chord length at height q; with center (0,0), radius2 4, q 0 and p 1 it is
        // 4, giving x values -2 and 2, of which only -2 is left of p, so the count is 1.
        double delta = cinfo.radius2 - (q - yo)*(q - yo);
        if (delta < 0) {
            return 0;
        }
        if (delta < eps) {
            if (p > xo) {
                px.x = xo;
                px.y = xo;
                return 2;
            }
            return 0;
        }
        double roo = Math.sqrt(delta);
        int crosscount = 0;
        // px is used as a pair of x values, not a point: px.x holds the left crossing and px.y the
        // right one.
        px.x = xo - roo;
        if (p > px.x) {
            crosscount++;
        }
        px.y = xo + roo;
        if (p > px.y) {
            crosscount++;
        }
        return crosscount;
    }

    static boolean isFlatEnough(double x0, double y0,
				double x1, double y1,
				double x2, double y2,
				double eps2) {
	// Twice the signed area of the triangle; squared and divided by the squared chord length e it
	// is the squared distance of point 1 from the chord.
	double d = x0*y1
	    - x1*y0
	    + x1*y2
	    - x2*y1
	    + x2*y0
	    - x0*y2;
	d *= d;
	double e = (x2 - x0)*(x2 - x0) + (y2 - y0)*(y2 - y0);

	// For (0,0),(1,0.1),(2,0): d is 0.04 and e is 4, so the distance squared is 0.01 and eps2 0.01
	// passes.
	return d <= eps2*e;
    }

    static void subdivideBezier(double x0, double y0,
				double x1, double y1,
				double x2, double y2,
				double x3, double y3,
				double eps2, ArrayList list) {

	double xa, ya, xb, yb, xc, yc, xa1, ya1, xa2, ya2, xb1, yb1, xb2, yb2;

	// Splits the curve at t = 0.5; xa2,ya2 is the curve point there, first half uses x0,xa,xa1,xa2
	// and second half xa2,xb1,xc,x3.
	xa = (x0 + x1) / 2;
	ya = (y0 + y1) / 2;
	xb = (x1 + x2) / 2;
	yb = (y1 + y2) / 2;
	xc = (x2 + x3) / 2;
	yc = (y2 + y3) / 2;

	xa1 = (xa + xb) / 2;
	ya1 = (ya + yb) / 2;
	xb1 = (xb + xc) / 2;
	yb1 = (yb + yc) / 2;

	xa2 = (xa1 + xb1) / 2;
	ya2 = (ya1 + yb1) / 2;

	// The first half is finished before the second, so points are appended in curve order, each
	// flat half as a start and end pair.
	if (isFlatEnough(x0, y0, xa1, ya1, xa2, ya2, eps2)) {
	    list.add(new IlvPoint((float)x0,(float)y0));
	    list.add(new IlvPoint((float)xa2,(float)ya2));
	} else {
	    subdivideBezier(x0, y0, xa, ya, xa1, ya1, xa2, ya2, eps2, list);
	}

	if (isFlatEnough(xa2, ya2, xc, yc, x3, y3, eps2)) {
	    list.add(new IlvPoint((float)xa2,(float)ya2));
	    list.add(new IlvPoint((float)x3,(float)y3));
	} else {
	    subdivideBezier(xa2, ya2, xb1, yb1, xc, yc, x3, y3, eps2, list);
	}
    }

    /**
     * Returns IlvPoint objects with float coordinates; rsquare is the squared distance tolerance.
     */
    public static Object[] BezierPoints(double xfrom, double yfrom,
					double cx1, double cy1,
					double cx2, double cy2,
					double xto, double yto,
					double rsquare) {

	ArrayList result = new ArrayList(16);
	subdivideBezier(xfrom, yfrom, cx1, cy1, cx2, cy2, xto, yto, rsquare,
			result);
	return result.toArray();
    }

}
