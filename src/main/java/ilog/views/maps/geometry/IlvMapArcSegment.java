package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapCircleInfo;
import ilog.views.maps.internalutil.IlvMapGeomUtils;

import java.awt.geom.Rectangle2D;

/**
 * A circular arc going from a start point through an intermediate point
 * to an end point. The points are stored as given, not copied. Three
 * collinear points make a straight segment from start to end.
 */
public class IlvMapArcSegment extends IlvMapCurve
    implements IlvMapSegment
{
    private IlvCoordinate startPoint;
    private IlvCoordinate intermediatePoint;
    private IlvCoordinate endPoint;

    public IlvMapArcSegment(IlvCoordinate startPoint,
                            IlvCoordinate intermediatePoint,
                            IlvCoordinate endPoint) {
        this.startPoint = startPoint;
        this.intermediatePoint = intermediatePoint;
        this.endPoint = endPoint;
    }
    public IlvCoordinate getStartPoint() {
        return startPoint;
    }
    public IlvCoordinate getIntermediatePoint() {
        return intermediatePoint;
    }
    public IlvCoordinate getEndPoint() {
        return endPoint;
    }
    public void setStartPoint(IlvCoordinate startPoint) {
        this.startPoint = startPoint;
    }
    public void setIntermediatePoint(IlvCoordinate intermediatePoint) {
        this.intermediatePoint = intermediatePoint;
    }
    public void setEndPoint(IlvCoordinate endPoint) {
        this.endPoint = endPoint;
    }
    /**
     * The circle through the three points is rebuilt on each call, so a point changed by a setter
     * takes effect at once.
     */
    public int getHorizontalIntersectionCount(IlvCoordinate horizontalOrigin) {
        IlvMapCircleInfo info = new IlvMapCircleInfo();
        info.makeCircle(startPoint.x, startPoint.y,
                        intermediatePoint.x, intermediatePoint.y,
                        endPoint.x, endPoint.y);
        if (!info.valid) {
            // collinear points: the arc is the chord
            return IlvMapGeomUtils.IntersectHorizontal(horizontalOrigin.x,
                                                       horizontalOrigin.y,
                                                       startPoint.x,
                                                       startPoint.y,
                                                       endPoint.x,
                                                       endPoint.y) ? 1 : 0;
        }
        return IlvMapGeomUtils.
            GetArcHorizontalIntersectionCount(horizontalOrigin.x,
                                              horizontalOrigin.y,
                                              startPoint.x,
                                              startPoint.y,
                                              intermediatePoint.x,
                                              intermediatePoint.y,
                                              endPoint.x,
                                              endPoint.y,
                                              info);
    }
    /**
     * The bounds hold the end points and each extreme point of the circle
     * (east, north, west, south) that the arc passes through.
     */
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        // The frame is reset to the start point, so the rectangle passed in is overwritten, not
        // enlarged.
        bounds.setFrame(startPoint.x, startPoint.y, 0, 0);
        bounds.add(endPoint.x, endPoint.y);
        IlvMapCircleInfo info = new IlvMapCircleInfo();
        info.makeCircle(startPoint.x, startPoint.y,
                        intermediatePoint.x, intermediatePoint.y,
                        endPoint.x, endPoint.y);
        // Collinear points: the box of the two end points is the box of the straight segment.
        if (!info.valid) {
            return bounds;
        }
        // radius2 holds the squared radius.
        double r = Math.sqrt(info.radius2);
        double startAngle = Math.atan2(startPoint.y - info.centerY,
                                       startPoint.x - info.centerX);
        double endAngle = Math.atan2(endPoint.y - info.centerY,
                                     endPoint.x - info.centerX);
        // The sweep is measured counterclockwise; a clockwise arc is the
        // counterclockwise one from its end to its start.
        double from = info.clockwise ? endAngle : startAngle;
        double to = info.clockwise ? startAngle : endAngle;
        // The sweep lies in [0, 2pi). For example, a counterclockwise arc from angle 0 to pi/2
        // gives a sweep of pi/2, so only the east and north extremes are tested as inside.
        double sweep = normalize(to - from);
        for (int k = 0; k < 4; k++) {
            // Angles 0, pi/2, pi and 3pi/2 are where the circle reaches its greatest or least x or
            // y.
            double angle = k * Math.PI / 2;
            if (normalize(angle - from) <= sweep) {
                bounds.add(info.centerX + r * Math.cos(angle),
                           info.centerY + r * Math.sin(angle));
            }
        }
        return bounds;
    }
    /**
     * Brings an angle into [0, 2pi).
     */
    private static double normalize(double angle) {
        double twoPi = 2 * Math.PI;
        // Java's % keeps the sign of the dividend, so -pi/2 stays -pi/2 and the next step makes it
        // 3pi/2.
        angle = angle % twoPi;
        if (angle < 0) {
            angle += twoPi;
        }
        return angle;
    }
}
