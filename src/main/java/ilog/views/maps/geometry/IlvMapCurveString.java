/*
 * Chain of segments of any kind joined end to start. joinSegment moves each new segment's start
 * onto the previous segment's end, start and end accessors delegate to the first and last segment,
 * and intersection counts and bounds are combined over all segments in order.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class IlvMapCurveString extends IlvMapSegmentString
{
    /**
     * Holds the segment objects passed in; joinSegment changes their start points.
     */
    private Vector segments = new Vector(0,0);
    public IlvMapCurveString() {
    }
    public int getSegmentCount() {
        return segments.size();
    }
    public IlvMapSegment getSegment(int i) {
        return (IlvMapSegment) segments.elementAt(i);
    }
    public void removeAll() {
        segments.setSize(0);
    }
    public void joinSegment(IlvMapSegment segment) {
        // The first segment keeps its own start; each later one is given the previous end point.
        if (getSegmentCount() > 0)
            segment.setStartPoint(((IlvMapSegment) segments.lastElement()).
                                  getEndPoint());
        segments.addElement(segment);
    }
    public IlvCoordinate getStartPoint() {
        // With no segments firstElement throws NoSuchElementException; the other end accessors do
        // the same.
        return ((IlvMapSegment) segments.firstElement()).getStartPoint();
    }
    public IlvCoordinate getEndPoint() {
        return ((IlvMapSegment) segments.lastElement()).getEndPoint();
    }
    public void setStartPoint(IlvCoordinate startPoint) {
        ((IlvMapSegment) segments.firstElement()).setStartPoint(startPoint);
    }
    public void setEndPoint(IlvCoordinate endPoint) {
        ((IlvMapSegment) segments.lastElement()).setEndPoint(endPoint);
    }
    public int getHorizontalIntersectionCount(IlvCoordinate horizontalOrigin) {
        int intersectionCount = 0;
        int loopLimit = segments.size();
        for (int i = 0; i < loopLimit; i++) {
            // Sums each segment's own count for the same origin.
            intersectionCount +=
                ((IlvMapSegment) segments.elementAt(i)).
                getHorizontalIntersectionCount(horizontalOrigin);
        }
        return intersectionCount;
    }
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        int loopEnd = segments.size();
        if (loopEnd > 0) {
            // The first segment writes into bounds; segmentBounds is scratch reused for the rest.
            Rectangle2D.Double segmentBounds = new Rectangle2D.Double();
            ((IlvMapSegment) segments.firstElement()).getBounds(bounds);
            for (int i = 1; i < loopEnd; i++) {
                bounds.add(((IlvMapSegment)
                            segments.elementAt(i)).getBounds(segmentBounds));
            }
        }
        else {
            // No segments gives an empty rectangle at the origin.
            bounds.setFrame(0, 0, 0, 0);
        }
        return bounds;
    }
}
