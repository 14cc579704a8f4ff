package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapGeomUtils;

import java.awt.geom.Rectangle2D;

/**
 * A straight segment between two points. The points are stored as given,
 * not copied.
 */
public class IlvMapLinearSegment extends IlvMapCurve
    implements IlvMapSegment
{
    private IlvCoordinate startPoint;
    private IlvCoordinate endPoint;

    public IlvMapLinearSegment(IlvCoordinate startPoint,
                               IlvCoordinate endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
    public IlvCoordinate getStartPoint() {
        return startPoint;
    }
    public IlvCoordinate getEndPoint() {
        return endPoint;
    }
    public void setStartPoint(IlvCoordinate startPoint) {
        this.startPoint = startPoint;
    }
    public void setEndPoint(IlvCoordinate endPoint) {
        this.endPoint = endPoint;
    }
    /**
     * Gives 1 when the horizontal ray going left from the point crosses
     * the segment, 0 otherwise.
     */
    public int getHorizontalIntersectionCount(IlvCoordinate horizontalOrigin) {
        // The same test serves the chord of a collinear arc.
        return IlvMapGeomUtils.IntersectHorizontal(horizontalOrigin.x,
                                                   horizontalOrigin.y,
                                                   startPoint.x,
                                                   startPoint.y,
                                                   endPoint.x,
                                                   endPoint.y) ? 1 : 0;
    }
    /**
     * Fills the given rectangle, or a new one when it is null, with the box of the two end points;
     * a horizontal or vertical segment gives zero height or width.
     */
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        // The frame is reset, so the rectangle passed in is overwritten, not enlarged.
        bounds.setFrame(startPoint.x, startPoint.y, 0, 0);
        bounds.add(endPoint.x, endPoint.y);
        return bounds;
    }
}
