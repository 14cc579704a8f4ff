/*
 * Turns map curve geometries into calls on four abstract segment handlers, which subclasses use to
 * collect drawing data and then turn into a graphic. processCurve is the entry point: it splits
 * circles into four arcs, and it opens a single segment with beginSegment before dispatching it.
 * Multi-curves recurse member by member, and segment strings are expanded into their parts. Every
 * coordinate goes through toPoint or transformInto, which apply the optional coordinate
 * transformation and negate y for view space. The add methods continue from the point the subclass
 * last produced, so beginSegment must run before them for each curve.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapArcString;
import ilog.views.maps.geometry.IlvMapBezierSegment;
import ilog.views.maps.geometry.IlvMapBezierString;
import ilog.views.maps.geometry.IlvMapCircle;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.internalutil.IlvMapArcInfo;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

abstract class IlvMapCurveParser {
    
    /**
     * May be null; getTransformation then rebuilds it from sourceCS and targetCS and caches it
     * here.
     */
    protected IlvCoordinateTransformation _transform;
    /**
     * Kept from the last non-null transformation, so setTransformation(null) leaves both systems
     * in place; subclasses also pass them to the style to scale line widths and dash patterns.
     */
    IlvCoordinateSystem sourceCS;
    IlvCoordinateSystem targetCS;
    /**
     * Created lazily by the subclasses on their first arc and then reused for every later arc of
     * this parser.
     */
    protected IlvMapArcInfo _arcInfo = null;
    
    // used to control number of points to compute for Bezier and arcs
    double tolerance = 0.1;

    IlvMapCurveParser(IlvCoordinateTransformation transform) {
        setTransformation(transform);
    }
    
    /**
     * false gives IlvMapCurveParser1, which flattens arcs and Béziers into point arrays; true
     * gives IlvMapCurveParser2, which keeps them as cubic curves in a GeneralPath.
     */
    static IlvMapCurveParser create(IlvCoordinateTransformation transform, boolean drawCurve) {
        if (!drawCurve) {
            return new IlvMapCurveParser1(transform);
        } else {
            return new IlvMapCurveParser2(transform);
        }
    }
    
    /**
     * A null transform clears _transform but keeps any previously stored coordinate systems, so a
     * transformation can still be built later from them.
     */
    void setTransformation(IlvCoordinateTransformation transform) {
        _transform = transform;
        if (transform != null) {
            sourceCS = transform.getSourceCS();
            targetCS = transform.getTargetCS();
        }
    }
    
    /**
     * Returns null only when no transformation was set and one of the coordinate systems is
     * unknown, in which case callers use coordinates unchanged; a transformation built here is
     * cached for later calls.
     */
    IlvCoordinateTransformation getTransformation() {
        if (_transform != null) {
            return _transform;
        } else if (sourceCS != null && targetCS != null) {
            _transform = IlvCoordinateTransformation.CreateTransformation(sourceCS, targetCS);
            return _transform;
        } else {
            return null;
        }
    }
  
    /**
     * Allocates a new point on every call, so callers may keep it. The result is narrowed to float
     * and y is negated: with no transformation, (10, 20) becomes (10, -20).
     */
    IlvPoint toPoint(IlvCoordinate pt) throws IlvCoordinateTransformationException {
        IlvPoint result = new IlvPoint();
        IlvCoordinateTransformation t = getTransformation();
        if (t != null) {
            IlvCoordinate target = new IlvCoordinate();
            t.transform(pt, target);
            result.x = (float)target.x;
            result.y = -(float)target.y;
        } else {
            result.x = (float)pt.x;
            result.y = -(float)pt.y;
        }
        return result;
    }

    /**
     * Same conversion as toPoint, but writes into the caller's point so scratch points can be
     * reused; the transformed branch still allocates a temporary IlvCoordinate.
     */
    void transformInto(IlvCoordinate pt, IlvPoint result) throws IlvCoordinateTransformationException {        
        IlvCoordinateTransformation t = getTransformation();
        if (t != null) {
            IlvCoordinate target = new IlvCoordinate();
            t.transform(pt, target);
            result.x = (float)target.x;
            result.y = -(float)target.y;
        } else {
            result.x = (float)pt.x;
            result.y = -(float)pt.y;
        }
    }

    /**
     * Called once at the start of each curve with its start point; the add methods then extend
     * from the current point without reading a segment's start point.
     */
    abstract void beginSegment(IlvMapSegment seg) throws IlvCoordinateTransformationException;
    
    abstract void addLinearSegment(IlvMapLinearSegment segment) throws IlvCoordinateTransformationException;
    
    abstract void addArcSegment(IlvMapArcSegment segment) throws IlvCoordinateTransformationException;
    
    abstract void addBezierSegment(IlvMapBezierSegment segment) throws IlvCoordinateTransformationException;
    
    void processLineString(IlvMapLineString lineString) throws IlvCoordinateTransformationException {
        int count = lineString.getSegmentCount();
        for (int i = 0; i < count; i++) {
            addLinearSegment(lineString.getLinearSegment(i));
        }
    }

    void processArcString(IlvMapArcString arcString) throws IlvCoordinateTransformationException {
        int count = arcString.getSegmentCount();
        for (int i = 0; i < count; i++) {
            IlvMapArcSegment segment = arcString.getArcSegment(i);
            addArcSegment(segment);
        }
    }

    /**
     * Curve strings may mix segment kinds, including nested strings, so each part goes back
     * through dispatchSegment rather than a single handler.
     */
    void processCurveString(IlvMapCurveString curveString) throws IlvCoordinateTransformationException {
        int count = curveString.getSegmentCount();
        for (int i = 0; i < count; i++) {
            dispatchSegment(curveString.getSegment(i));
        }
    }

    void processBezierString(IlvMapBezierString bezierString) throws IlvCoordinateTransformationException {
        int count = bezierString.getSegmentCount();
        for (int i = 0; i < count; i++) {
            addBezierSegment(bezierString.getBezierSegment(i));
        }
    }
    
    /**
     * Expands nested strings into the same open subpath and never calls beginSegment. Any segment
     * type not listed here raises IllegalArgumentException.
     */
    void dispatchSegment(IlvMapSegment segment) throws IlvCoordinateTransformationException {
        if (segment instanceof IlvMapLinearSegment) {
            addLinearSegment((IlvMapLinearSegment)segment);
        } else if (segment instanceof IlvMapArcSegment) {
            addArcSegment((IlvMapArcSegment)segment);
        } else if (segment instanceof IlvMapLineString) {
            processLineString((IlvMapLineString)segment);
        } else if (segment instanceof IlvMapArcString) {
            processArcString((IlvMapArcString) segment);
        } else if (segment instanceof IlvMapCurveString) {
            processCurveString((IlvMapCurveString) segment);
        } else if (segment instanceof IlvMapBezierSegment) {
            addBezierSegment((IlvMapBezierSegment) segment);
        } else if (segment instanceof IlvMapBezierString) {
            processBezierString((IlvMapBezierString) segment);
        } else {
            throw new IllegalArgumentException("Not an IlvMapSegment");
        }
    }
        
    /**
     * Circles are tested before plain segments, and each member of a multi-curve reaches this
     * method again, so it gets its own beginSegment and therefore its own array or subpath.
     */
    void processCurve(IlvMapCurve curve) throws IlvCoordinateTransformationException {
        if (curve instanceof IlvMapCircle) {
            processCircle((IlvMapCircle)curve);
        } else if (curve instanceof IlvMapSegment) {
            IlvMapSegment seg = (IlvMapSegment)curve;
            beginSegment(seg);
            dispatchSegment(seg);
        } else if (curve instanceof IlvMapMultiCurve) {
            processMultiCurve((IlvMapMultiCurve)curve);
        } else {
            throw new IllegalArgumentException("Not an IlvMapCurve : " + curve.getClass());
        }
    }
    
    /**
     * 1/√2, the x and y offset from the center of the point at 45 degrees on a unit circle; it
     * gives the midpoint of each quarter arc.
     */
    static final double SQRT_HALF = 0.7071067811865476;

    /**
     * Builds the circle as four quarter arcs that go west, north, east, south and back west,
     * reusing one arc object and three coordinates. For center (0,0) and radius 2, y is about
     * 1.414. The first arc runs from (-2,0) through (-1.414,1.414) to (0,2), and the second goes
     * through (1.414,1.414) to (2,0). The third goes through (1.414,-1.414) to (0,-2), and the
     * last goes through (-1.414,-1.414) back to (-2,0). Only the first arc gets beginSegment; each
     * later arc is read only for its intermediate and end points, since the subclasses continue
     * from their own current point.
     */
    void processCircle(IlvMapCircle circle) throws IlvCoordinateTransformationException {
        double y = SQRT_HALF*circle.getRadius();
        IlvCoordinate start = new IlvCoordinate(circle.getCenter().x - circle.getRadius(), circle.getCenter().y);
        IlvCoordinate interm1 = new IlvCoordinate(circle.getCenter().x - y, circle.getCenter().y + y);
        IlvCoordinate orig = new IlvCoordinate(circle.getCenter().x, circle.getCenter().y + circle.getRadius());
        
        IlvMapArcSegment arc = new IlvMapArcSegment(start, interm1, orig);
        beginSegment(arc);
        addArcSegment(arc);

        interm1.x = circle.getCenter().x + y;
        arc.setIntermediatePoint(interm1);
        start.x = circle.getCenter().x + circle.getRadius();
        arc.setEndPoint(start);
        addArcSegment(arc);

        interm1.y = circle.getCenter().y - y;
        arc.setIntermediatePoint(interm1);
        orig.y = circle.getCenter().y - circle.getRadius();
        arc.setEndPoint(orig);
        addArcSegment(arc);

        interm1.x = circle.getCenter().x - y;
        arc.setIntermediatePoint(interm1);
        start.x = circle.getCenter().x - circle.getRadius();
        arc.setEndPoint(start);
        addArcSegment(arc);
    }
    
    /**
     * A multi-curve with no members produces no handler calls at all.
     */
    void processMultiCurve(IlvMapMultiCurve multiCurve) throws IlvCoordinateTransformationException {
        int n = multiCurve.getCardinal();
        for (int i = 0; i < n; i++) {
            processCurve(multiCurve.getCurve(i));
        }
    }
    
    /**
     * Creates the graphic object corresponding to the line geometry of the parser,
     * using the supplied style.
     * @param lineStyle the line rendering style
     */
    abstract IlvGraphic createLineGraphic(IlvMapLineRenderingStyle lineStyle);
    
    /**
     * Creates the graphic object corresponding to the area geometry of the parser,
     * using the supplied style.
     * @param areaStyle the area rendering style
     */
    abstract IlvGraphic createAreaGraphic(IlvMapAreaRenderingStyle areaStyle);
}
