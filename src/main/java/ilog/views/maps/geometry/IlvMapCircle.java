/*
 * Circle described by center and radius, given directly or computed from three points through
 * IlvMapCircleInfo, with an axis-aligned bounding box.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapCircleInfo;

import java.awt.geom.Rectangle2D;

public class IlvMapCircle extends IlvMapCurve
{
    private double radius;
    private IlvCoordinate center;
    public IlvMapCircle(IlvCoordinate center, double radius) {
        this.center = center;
        this.radius = radius;
    }
    public IlvMapCircle(IlvCoordinate p1,
                        IlvCoordinate p2,
                        IlvCoordinate p3) {
        IlvMapCircleInfo circleInfo = new IlvMapCircleInfo();
        circleInfo.makeCircle(p1.x,
                              p1.y,
                              p2.x,
                              p2.y,
                              p3.x,
                              p3.y);
        // When makeCircle flags the input invalid, center is null and radius 0, and getBounds then
        // throws NullPointerException.
        if (circleInfo.valid) {
            center = new IlvCoordinate(circleInfo.centerX,
                                       circleInfo.centerY);
            // Radius is the square root of radius2: 25 gives 5.
            radius = Math.sqrt(circleInfo.radius2);
        }
        else {
            center = null;
            radius = 0;
        }
    }
    public IlvCoordinate getCenter() {
        return center;
    }
    public double getRadius() {
        return radius;
    }
    public void setCenter(IlvCoordinate center) {
        this.center = center;
    }
    public void setRadius(double radius) {
        this.radius = radius;
    }
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        // Center (2, 3) with radius 1 gives a frame at (1, 2) sized 2 by 2.
        bounds.setFrame(center.x-radius,
                        center.y-radius,
                        2*radius,
                        2*radius);
        return bounds;
    }
}
