/*
 * Flattens curves into arrays of points for polylines and polygon-like paths. Each beginSegment
 * starts a new array in the PointArrayVector and records the transformed start point. Linear
 * segments append their end point, and arcs and Béziers append points approximating them at the
 * inherited tolerance. lastPoint carries the current position between calls. createLineGraphic
 * builds an IlvPolyline only when exactly one non-empty array was collected, while
 * createAreaGraphic puts every array into one IlvGraphicPath; both clear the vector once a graphic
 * is made so the next geometry starts fresh.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapBezierSegment;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.internalutil.IlvMapArcInfo;
import ilog.views.maps.internalutil.IlvMapGeomUtils;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

class IlvMapCurveParser1 extends IlvMapCurveParser {
    /**
     * Holds one point array per beginSegment call since the last graphic was created.
     */
    private PointArrayVector pointVector = new PointArrayVector();
    /**
     * Start point for the next arc or Bézier, taken as view coordinates already transformed; it is
     * null until the first beginSegment.
     */
    private IlvPoint lastPoint;
    /**
     * Reused for every transformInto call, so each result is copied into local doubles before the
     * next call overwrites it.
     */
    private IlvPoint scratchPoint = new IlvPoint();
    
    IlvMapCurveParser1(IlvCoordinateTransformation transformation) {
        super(transformation);
    }
    
    void beginSegment(IlvMapSegment seg) throws IlvCoordinateTransformationException {
        IlvPoint pt = toPoint(seg.getStartPoint());
        pointVector.startArray();
        lastPoint = pt;
        pointVector.addPoint(pt);
    }
    
    void addLinearSegment(IlvMapLinearSegment segment) throws IlvCoordinateTransformationException {
        lastPoint = toPoint(segment.getEndPoint());
        pointVector.addPoint(lastPoint);
    }
    
    /**
     * The arc runs from lastPoint through the transformed intermediate point to the transformed
     * end point. Only the first poolCount entries of the returned array are used, and each is
     * copied into a new IlvPoint before being stored. If poolCount is zero, lastPoint becomes
     * null.
     */
    void addArcSegment(IlvMapArcSegment segment) throws IlvCoordinateTransformationException {
        IlvPoint result = scratchPoint;
        double x1 = lastPoint.x;
        double y1 = lastPoint.y;
        transformInto(segment.getIntermediatePoint(), result);
        double x2 = result.x;
        double y2 = result.y;
        transformInto(segment.getEndPoint(), result);
        double x3 = result.x;
        double y3 = result.y;

        if (_arcInfo == null) {
            _arcInfo = new IlvMapArcInfo();
        }
        IlvPoint[] points = _arcInfo.computeArcPoints(x1, y1, x2, y2, x3, y3, tolerance);
        int n = _arcInfo.poolCount;
        IlvPoint pt = null;
        for (int i = 0; i < n; i++) {
            pt = new IlvPoint(points[i]);
            pointVector.addPoint(pt);
        }
        lastPoint = pt;
    }

    /**
     * The four transformed control values feed BezierPoints, and the returned points are stored as
     * they are without copying. An empty result leaves lastPoint null.
     */
    void addBezierSegment(IlvMapBezierSegment segment) throws IlvCoordinateTransformationException {
        IlvPoint result = scratchPoint;
        double x1 = lastPoint.x;
        double y1 = lastPoint.y;
        transformInto(segment.getControlPoint1(), result);
        double x2 = result.x;
        double y2 = result.y;
        transformInto(segment.getControlPoint2(), result);
        double x3 = result.x;
        double y3 = result.y;
        transformInto(segment.getEndPoint(), result);
        double x4 = result.x;
        double y4 = result.y;
        Object[] points = IlvMapGeomUtils.BezierPoints(x1, y1, x2, y2, x3, y3, x4, y4, tolerance);
        int n = points.length;
        IlvPoint pt = null;
        for (int i = 0; i < n; i++) {
            pt = (IlvPoint)points[i];
            pointVector.addPoint(pt);
        }
        lastPoint = pt;
    }
    
    /**
     * Returns null when no array or more than one array was collected, for example a multi-curve
     * with two members, and also when the single array is empty.
     */
    IlvGraphic createLineGraphic(IlvMapLineRenderingStyle lineStyle) {
        PointArrayVector polylines = pointVector;
        IlvGraphic graphic;
        if (polylines.getArrayCount() != 1) {
            // not a single polyline
            polylines.clear();
            graphic =  null;
        } else {
            IlvPoint[] polyline = polylines.getPoints(); // raw array of points
            if (polyline.length == 0) {
                polylines.clear();
                graphic = null;
            } else {
                graphic = createPolyline(lineStyle, polyline);
                polylines.clear();
            }
        }
        return graphic;
    }
    
    /**
     * A zoomed width is scaled between the source and target systems, while the maximum line width
     * is always set to the unscaled width.
     */
    IlvGraphic createPolyline(IlvMapLineRenderingStyle lineStyle, IlvPoint[] pts) {
        IlvPolyline poly = new IlvPolyline(pts, false);
        poly.setForeground(lineStyle.getForeground());
        float width;
        if (lineStyle.isLineWidthZoomed()) {
            width = lineStyle.getScaledLineWidth(super.sourceCS, super.targetCS);
        } else {
            width = lineStyle.getLineWidth();
        }
        poly.setLineWidth(width);
        poly.setMaximumLineWidth(lineStyle.getLineWidth());
        poly.setLineStyle(lineStyle.getScaledLineStyle(super.sourceCS, super.targetCS));
        poly.setEndCap(lineStyle.getEndCap());
        poly.setLineJoin(lineStyle.getLineJoin());
        return poly;
    }
    
    /**
     * With no arrays collected it returns null and leaves the vector as it is. Otherwise every
     * array becomes one subpath of the same graphic.
     */
    IlvGraphic createAreaGraphic(IlvMapAreaRenderingStyle areaStyle) {
        PointArrayVector paths = pointVector;
        IlvGraphic graphic;
        if (paths.getArrayCount() == 0) {
            graphic = null;
        } else {
            IlvPointArray[] path = (paths.getPointArrays());
            graphic = createPath(areaStyle, path);
            paths.clear();
        }
        return graphic;
    }

    /**
     * Draw rule 2 when the style both fills and strokes, 0 when it only strokes, and 1 otherwise,
     * which includes the case where neither flag is set. The fill color is set as background in
     * every case.
     */
    IlvGraphic createPath(IlvMapAreaRenderingStyle areaStyle, IlvPointArray[] paths) {
        IlvGraphicPath poly = new IlvGraphicPath(paths, false);
        int drawRule = 1; // fill only
        boolean filled = areaStyle.isFillingObject();
        boolean drawn = areaStyle.isDrawingStroke();
        if (filled && drawn) {
            drawRule = 2; // stroke and fill
        } else if (drawn) {
            drawRule = 0; // stroke only
        }
        poly.setDrawRule(drawRule);
        IlvMapLineRenderingStyle lineStyle = areaStyle.getLineRenderingStyle();
        if (lineStyle != null) {
            poly.setForeground(lineStyle.getForeground());
        }
        poly.setBackground(areaStyle.getFillColor());
        return poly;
    }
}
