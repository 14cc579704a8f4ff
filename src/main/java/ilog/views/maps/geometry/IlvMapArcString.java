/*
 * Chain of arcs kept as one flat point list: the start point, then an intermediate and an end
 * point per arc, so arc k uses elements 2k, 2k+1 and 2k+2 and each arc's end is the next one's
 * start. Segment access fills a single shared IlvMapArcSegment, overwriting its points on each
 * call. Intersection counting and bounds step through the list two points at a time. Start and end
 * setters write coordinates into the stored point objects instead of replacing them.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.internalutil.IlvMapCircleInfo;
import ilog.views.maps.internalutil.IlvMapGeomUtils;

import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class IlvMapArcString extends IlvMapSegmentString
{
    /**
     * Reused by every getArcSegment call, so a segment kept across calls changes under the caller.
     */
    private IlvMapArcSegment arcSegment = null;
    /**
     * Stores the coordinate objects passed in, and always holds 1 + 2n elements for n arcs.
     */
    private Vector points = new Vector(0,0);
    public IlvMapArcString(IlvCoordinate startPoint) {
        points.addElement(startPoint);
    }
    public void arcTo(IlvCoordinate intermediatePoint,
                      IlvCoordinate endPoint) {
        points.addElement(intermediatePoint);
        points.addElement(endPoint);
    }
    public int getSegmentCount() {
        // Five points give (5 - 1) / 2 = 2 arcs.
        return (points.size()-1)/2;
    }
    public IlvMapSegment getSegment(int index) {
        return getArcSegment(index);
    }
    public IlvMapArcSegment getArcSegment(int index) {
        // Doubling turns an arc number into its first point: arc 1 starts at element 2.
        index <<= 1;
        IlvCoordinate startPoint = (IlvCoordinate) points.elementAt(index),
            intermediatePoint = (IlvCoordinate) points.elementAt(index+1),
            endPoint = (IlvCoordinate) points.elementAt(index+2);
        if (arcSegment == null)
            arcSegment = new IlvMapArcSegment(startPoint,
                                              intermediatePoint,
                                              endPoint);
        else {
            arcSegment.setStartPoint(startPoint);
            arcSegment.setIntermediatePoint(intermediatePoint);
            arcSegment.setEndPoint(endPoint);
        }
        return arcSegment;
    }
    public void removeAll() {
        points.setSize(0);
        // A new origin point keeps a start point present, so the start and end accessors still
        // work after clearing.
        points.addElement(new IlvCoordinate(0, 0));
    }
    public IlvCoordinate getStartPoint() {
        return (IlvCoordinate) points.firstElement();
    }
    public IlvCoordinate getEndPoint() {
        // With only the start point there is no arc, so the end is the start.
        if (points.size() < 3)
            return (IlvCoordinate) points.firstElement();
        return (IlvCoordinate) points.lastElement();
    }
    public void setStartPoint(IlvCoordinate startPoint) {
        IlvCoordinate p = (IlvCoordinate) points.firstElement();
        // Writes into the stored object, which is the one given to the constructor, so that
        // caller-held object moves too.
        p.x = startPoint.x;
        p.y = startPoint.y;
    }
    public void setEndPoint(IlvCoordinate endPoint) {
        IlvCoordinate p = (IlvCoordinate) points.lastElement();
        p.x = endPoint.x;
        p.y = endPoint.y;
    }
    public int getHorizontalIntersectionCount(IlvCoordinate horizontalOrigin) {
        IlvCoordinate p1, p2, p;
        IlvMapCircleInfo info = new IlvMapCircleInfo();
        int intersectionCount = 0;
        // Stopping before the last point keeps i + 2 in range; with an odd size each arc is
        // visited once.
        int loopLimit = points.size()-1;
        for (int i = 0; i < loopLimit; i+=2) {
            p = (IlvCoordinate) points.elementAt(i);
            p1 = (IlvCoordinate) points.elementAt(i+1);
            p2 = (IlvCoordinate) points.elementAt(i+2);
            intersectionCount +=
                IlvMapGeomUtils.
                GetArcHorizontalIntersectionCount(horizontalOrigin.x,
                                                  horizontalOrigin.y,
                                                  p.x,
                                                  p.y,
                                                  p1.x,
                                                  p1.y,
                                                  p2.x,
                                                  p2.y,
                                                  info);
        }
        return intersectionCount;
    }
    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        // QuadCurve2D bounds enclose its three points, so each arc contributes the box around its
        // start, intermediate and end points.
        QuadCurve2D.Double arc = new QuadCurve2D.Double();
        IlvCoordinate p1, p2, p;
        int loopEnd = points.size() - 1;
        for (int i=0; i < loopEnd; i+=2) {
            p = (IlvCoordinate) points.elementAt(i);
            p1 = (IlvCoordinate) points.elementAt(i+1);
            p2 = (IlvCoordinate) points.elementAt(i+2);
            arc.setCurve(p.x,
                         p.y,
                         p1.x,
                         p1.y,
                         p2.x,
                         p2.y);
            // The first arc sets the frame and later arcs are unioned in; with no arcs a passed
            // rectangle is returned unchanged.
            if (i == 0) {
                bounds.setFrame(arc.getBounds2D());
            }
            else {
                bounds.add(arc.getBounds2D());
            }
        }
        return bounds;
    }
}
