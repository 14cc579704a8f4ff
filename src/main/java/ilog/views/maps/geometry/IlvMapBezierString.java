/*
 * Chain of cubic Bezier curves kept as one flat point list: the start point, then two control
 * points and an end point per curve, so curve k uses elements 3k to 3k + 3. Segment access fills a
 * single shared IlvMapBezierSegment, and intersection counting and bounds go through it curve by
 * curve. Start and end setters write into the stored point objects.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class IlvMapBezierString extends IlvMapSegmentString
{
    /**
     * Reused by every getBezierSegment call; a segment kept across calls changes on the next call.
     */
    private IlvMapBezierSegment bezierSegment = null;
    private Vector points = new Vector(0,0);
    public IlvMapBezierString(IlvCoordinate startPoint) {
        points.addElement(startPoint);
    }
    public void bezierTo(IlvCoordinate controlPoint1,
                         IlvCoordinate controlPoint2,
                         IlvCoordinate endPoint) {
        points.addElement(controlPoint1);
        points.addElement(controlPoint2);
        points.addElement(endPoint);
    }
    public int getSegmentCount() {
        // Seven points give (7 - 1) / 3 = 2 curves.
        return (points.size()-1)/3;
    }
    public IlvMapSegment getSegment(int index) {
        return getBezierSegment(index);
    }
    public IlvMapBezierSegment getBezierSegment(int index) {
        // Curve 2 starts at element 6 and ends at element 9.
        index *= 3;
        IlvCoordinate startPoint = (IlvCoordinate) points.elementAt(index),
            controlPoint1 = (IlvCoordinate) points.elementAt(index+1),
            controlPoint2 = (IlvCoordinate) points.elementAt(index+2),
            endPoint = (IlvCoordinate) points.elementAt(index+3);
        if (bezierSegment == null)
            bezierSegment = new IlvMapBezierSegment(startPoint,
                                                    controlPoint1,
                                                    controlPoint2,
                                                    endPoint);
        else {
            bezierSegment.setStartPoint(startPoint);
            bezierSegment.setControlPoint1(controlPoint1);
            bezierSegment.setControlPoint2(controlPoint2);
            bezierSegment.setEndPoint(endPoint);
        }
        return bezierSegment;
    }
    public void removeAll() {
        points.setSize(0);
        points.addElement(new IlvCoordinate(0, 0));
    }
    public IlvCoordinate getStartPoint() {
        return (IlvCoordinate) points.firstElement();
    }
    public IlvCoordinate getEndPoint() {
        // With no curves the last element is the start point itself, so end equals start.
        return (IlvCoordinate) points.lastElement();
    }
    public void setStartPoint(IlvCoordinate startPoint) {
        IlvCoordinate p = (IlvCoordinate) points.firstElement();
        p.x = startPoint.x;
        p.y = startPoint.y;
    }
    public void setEndPoint(IlvCoordinate endPoint) {
        // With no curves this moves the start point as well, since both ends are the same object.
        IlvCoordinate p = (IlvCoordinate) points.lastElement();
        p.x = endPoint.x;
        p.y = endPoint.y;
    }
    public int getHorizontalIntersectionCount(IlvCoordinate horizontalOrigin) {
        int intersectionCount = 0;
        // Each count is taken before the shared segment is refilled, so reusing it here is sound.
        int loopEnd = getSegmentCount();
        for (int i = 0; i < loopEnd; i++) {
            intersectionCount +=
                getBezierSegment(i).
                getHorizontalIntersectionCount(horizontalOrigin);
        }
        return intersectionCount;
    }
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        int loopEnd = getSegmentCount();
        if (loopEnd > 0) {
            Rectangle2D.Double segmentBounds = new Rectangle2D.Double();
            // The first curve writes straight into bounds; segmentBounds is scratch reused for the
            // others.
            getBezierSegment(0).getBounds(bounds);
            for (int i = 1; i < loopEnd; i++) {
                bounds.add(getBezierSegment(i).getBounds(segmentBounds));
            }
        }
        else {
            // No curves gives an empty rectangle at the origin, not a box at the start point.
            bounds.setFrame(0, 0, 0, 0);
        }
        return bounds;
    }
}
