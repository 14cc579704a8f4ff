package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapGeomUtils;

import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A cubic Bezier curve from a start point to an end point, shaped by two
 * control points. The points are stored as given, not copied.
 */
public class IlvMapBezierSegment extends IlvMapCurve
    implements IlvMapSegment
{
    /**
     * Flattening tolerance of the crossing count, relative to the size of
     * the control polygon.
     */
    private static final double RELATIVE_FLATNESS = 1e-4;

    private IlvCoordinate startPoint;
    private IlvCoordinate controlPoint1;
    private IlvCoordinate controlPoint2;
    private IlvCoordinate endPoint;

    public IlvMapBezierSegment(IlvCoordinate startPoint,
                               IlvCoordinate controlPoint1,
                               IlvCoordinate controlPoint2,
                               IlvCoordinate endPoint) {
        this.startPoint = startPoint;
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.endPoint = endPoint;
    }
    public IlvCoordinate getStartPoint() {
        return startPoint;
    }
    public IlvCoordinate getControlPoint1() {
        return controlPoint1;
    }
    public IlvCoordinate getControlPoint2() {
        return controlPoint2;
    }
    public IlvCoordinate getEndPoint() {
        return endPoint;
    }
    public void setStartPoint(IlvCoordinate startPoint) {
        this.startPoint = startPoint;
    }
    public void setControlPoint1(IlvCoordinate controlPoint1) {
        this.controlPoint1 = controlPoint1;
    }
    public void setControlPoint2(IlvCoordinate controlPoint2) {
        this.controlPoint2 = controlPoint2;
    }
    public void setEndPoint(IlvCoordinate endPoint) {
        this.endPoint = endPoint;
    }
    /**
     * The curve is flattened into straight pieces in double precision and
     * each piece is tested against the horizontal ray.
     */
    public int getHorizontalIntersectionCount(IlvCoordinate horizontalOrigin) {
        CubicCurve2D.Double curve =
            new CubicCurve2D.Double(startPoint.x, startPoint.y,
                                    controlPoint1.x, controlPoint1.y,
                                    controlPoint2.x, controlPoint2.y,
                                    endPoint.x, endPoint.y);
        // The bounds of a CubicCurve2D hold all four points, so they enclose the curve.
        Rectangle2D hull = curve.getBounds2D();
        double size = Math.max(hull.getWidth(), hull.getHeight());
        // Outside the vertical extent of the control polygon the ray cannot
        // cross the curve.
        if (horizontalOrigin.y < hull.getMinY() ||
            horizontalOrigin.y > hull.getMaxY() || size == 0) {
            return 0;
        }
        // The tolerance grows with the curve: a size of 1000 gives 0.1.
        PathIterator it = curve.getPathIterator(null, size * RELATIVE_FLATNESS);
        double[] coords = new double[6];
        // The flattened path starts with SEG_MOVETO, which sets px and py before any piece is
        // tested.
        double px = 0, py = 0;
        int count = 0;
        while (!it.isDone()) {
            int type = it.currentSegment(coords);
            if (type == PathIterator.SEG_LINETO) {
                if (IlvMapGeomUtils.IntersectHorizontal(horizontalOrigin.x,
                                                        horizontalOrigin.y,
                                                        px, py,
                                                        coords[0], coords[1]))
                {
                    count++;
                }
            }
            // Both a move and a line end at coords[0], coords[1], which starts the next piece.
            px = coords[0];
            py = coords[1];
            it.next();
        }
        return count;
    }
    /**
     * Gives the exact bounds of the curve: the end points and the points
     * where the curve turns back in x or in y.
     */
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        bounds.setFrame(startPoint.x, startPoint.y, 0, 0);
        bounds.add(endPoint.x, endPoint.y);
        // Each axis gives at most two roots.
        double[] roots = new double[4];
        int n = extremumParameters(startPoint.x, controlPoint1.x,
                                   controlPoint2.x, endPoint.x, roots, 0);
        n = extremumParameters(startPoint.y, controlPoint1.y,
                               controlPoint2.y, endPoint.y, roots, n);
        for (int i = 0; i < n; i++) {
            double t = roots[i];
            bounds.add(evaluate(startPoint.x, controlPoint1.x,
                                controlPoint2.x, endPoint.x, t),
                       evaluate(startPoint.y, controlPoint1.y,
                                controlPoint2.y, endPoint.y, t));
        }
        return bounds;
    }
    /**
     * Stores in roots, from index n, the parameters in (0, 1) where the
     * derivative of the one-dimensional cubic vanishes, and returns the new
     * count.
     */
    private static int extremumParameters(double p0, double p1, double p2,
                                          double p3, double[] roots, int n) {
        // derivative / 3 = a t^2 + b t + c
        double a = -p0 + 3 * p1 - 3 * p2 + p3;
        // For p0..p3 = 0, 1, 1, 0: a = 0, b = -2, c = 1, one root at t = 0.5, where the curve
        // peaks at 0.75.
        double b = 2 * (p0 - 2 * p1 + p2);
        double c = p1 - p0;
        // With a at zero the derivative is linear; b at zero too means it never changes sign.
        if (a == 0) {
            if (b != 0) {
                n = addRoot(-c / b, roots, n);
            }
            return n;
        }
        double d = b * b - 4 * a * c;
        // A negative discriminant means no turning point: the cubic is monotone.
        if (d < 0) {
            return n;
        }
        double sq = Math.sqrt(d);
        n = addRoot((-b + sq) / (2 * a), roots, n);
        n = addRoot((-b - sq) / (2 * a), roots, n);
        return n;
    }
    private static int addRoot(double t, double[] roots, int n) {
        // Only the open interval: t = 0 and t = 1 are the end points, already in the bounds.
        if (t > 0 && t < 1) {
            roots[n++] = t;
        }
        return n;
    }
    private static double evaluate(double p0, double p1, double p2,
                                   double p3, double t) {
        // Bernstein form of the cubic Bezier at t.
        double u = 1 - t;
        return u * u * u * p0 + 3 * u * u * t * p1 +
            3 * u * t * t * p2 + t * t * t * p3;
    }
}
