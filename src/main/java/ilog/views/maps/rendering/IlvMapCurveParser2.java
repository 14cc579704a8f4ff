/*
 * Builds one java.awt GeneralPath with even-odd winding that keeps curves exact instead of
 * flattening them. Each beginSegment issues moveTo, so every curve becomes a subpath. Linear
 * segments become lineTo, Béziers become appended cubic curves, and arcs become cubic curves from
 * IlvMapArcInfo, or a straight line when no arc can be made. currentX and currentY track the pen
 * position between calls. The create methods wrap the path in an IlvGeneralPath, or in an
 * IlvDecoratedPath when the line style has a path decoration, and then reset the path to null so
 * the next geometry starts a new one.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapBezierSegment;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.graphic.IlvDecoratedPath;
import ilog.views.maps.graphic.IlvPathDecoration;
import ilog.views.maps.internalutil.IlvMapArcInfo;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.java2d.IlvPattern;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;

class IlvMapCurveParser2 extends IlvMapCurveParser {
    /**
     * Created lazily by the first beginSegment and set back to null after each graphic is created;
     * the add methods assume it already exists.
     */
    private GeneralPath path;
    /**
     * Scratch points that are overwritten on each call: arcs use the first two, and Béziers use
     * all three.
     */
    private IlvPoint tmpPoint1 = new IlvPoint();
    private IlvPoint tmpPoint2 = new IlvPoint();
    private IlvPoint tmpPoint3 = new IlvPoint();
    private float currentX; // the current X position
    private float currentY; // the current Y position
    
    IlvMapCurveParser2(IlvCoordinateTransformation transformation) {
        super(transformation);
    }
    
    /**
     * Only an object of exactly IlvMapLineString class sizes the new path from its point count
     * plus one; subclasses and other segments use the default capacity. An existing path is kept,
     * so later curves add subpaths to it.
     */
    void beginSegment(IlvMapSegment seg) throws IlvCoordinateTransformationException {
        IlvPoint result = tmpPoint1;
        transformInto(seg.getStartPoint(), result);
        if (path == null) {
            if (seg.getClass() == IlvMapLineString.class) {
                path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, ((IlvMapLineString)seg).getPointCount() + 1);
            } else {
                path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            }
        }
        currentX = result.x;
        currentY = result.y;
        path.moveTo(currentX, currentY);
    }
    
    void addLinearSegment(IlvMapLinearSegment segment) throws IlvCoordinateTransformationException {
        IlvPoint result = tmpPoint1;
        transformInto(segment.getEndPoint(), result);
        currentX = result.x;
        currentY = result.y;
        path.lineTo(currentX, currentY);
    }
    
    /**
     * When makeArc succeeds, the control points are read as cubic curves that share end points.
     * With poolCount 7 in the counterclockwise case, curves use points 0-3 and 3-6. In the
     * clockwise case the same points are walked backwards, giving 6-3 then 3-0, and the loop stops
     * once i drops to 1 or below. append with connect true joins each curve to the current pen
     * position. When makeArc fails, the arc is replaced by a straight line to the end point.
     */
    void addArcSegment(IlvMapArcSegment segment) throws IlvCoordinateTransformationException {
        IlvPoint inter = tmpPoint1;
        IlvPoint end = tmpPoint2;
        transformInto(segment.getIntermediatePoint(), inter);
        transformInto(segment.getEndPoint(), end);
        if (_arcInfo == null) {
            _arcInfo = new IlvMapArcInfo();
        }
        if ( _arcInfo.makeArc(currentX, currentY, inter.x, inter.y, end.x, end.y) ) {
            IlvPoint[] pts = _arcInfo.computeArcControlPoints();
            int i, num;
            int n = _arcInfo.poolCount;
            CubicCurve2D.Float c;
            if (_arcInfo.circleInfo.clockwise) {
                for (i=n-1; i>1; i-=3) {
                    c = new CubicCurve2D.Float(pts[i].x,pts[i].y,pts[i-1].x,pts[i-1].y,pts[i-2].x,pts[i-2].y,pts[i-3].x,pts[i-3].y);
                    path.append(c, true);
                }
            } else {
                for (i=0, num=n-3; i<num; i+=3) {
                    c = new CubicCurve2D.Float(pts[i].x,pts[i].y,pts[i+1].x,pts[i+1].y,pts[i+2].x,pts[i+2].y,pts[i+3].x,pts[i+3].y);
                    path.append(c, true);
                }
            }
        } else {
            path.lineTo(end.x, end.y);
        }
        currentX = end.x;
        currentY = end.y;
    }
    
    /**
     * The Bézier starts at the current pen position, so the segment's own start point is ignored.
     */
    void addBezierSegment(IlvMapBezierSegment segment) throws IlvCoordinateTransformationException {
        IlvPoint cp1 = tmpPoint1;
        IlvPoint cp2 = tmpPoint2;
        IlvPoint end = tmpPoint3;
        transformInto(segment.getControlPoint1(), cp1);
        transformInto(segment.getControlPoint2(), cp2);
        transformInto(segment.getEndPoint(), end);
        CubicCurve2D.Float c = new CubicCurve2D.Float(currentX, currentY, cp1.x,cp1.y,cp2.x,cp2.y,end.x,end.y);
        path.append(c, true);
        this.currentX = end.x;
        this.currentY = end.y;
    }
    
    /**
     * A custom Stroke from the style is used unchanged. Otherwise a BasicStroke is built from the
     * zoomed or fixed width, cap, join and scaled dash pattern, with miter limit 1 and dash phase
     * 0, and only then is the maximum stroke width set. For the stroke paint, the style's Paint
     * takes precedence over its foreground color.
     */
    private void applyStrokeStyle(IlvGeneralPath path, IlvMapLineRenderingStyle lineStyle) {
        Stroke stroke = null;
        if (lineStyle.getStroke() == null) {
            float width;
            if (lineStyle.isLineWidthZoomed()) {
                width = lineStyle.getScaledLineWidth(super.sourceCS, super.targetCS);
            } else {
                width = lineStyle.getLineWidth();
            }
            float[] pattern = lineStyle.getScaledLineStyle(super.sourceCS, super.targetCS);
            path.setMaximumStrokeWidth(lineStyle.getLineWidth());
            int cap = lineStyle.getEndCap();
            int join = lineStyle.getLineJoin();   
            stroke = new BasicStroke(width, cap, join, 1.0f, pattern, 0.0f);
        } else {
            stroke = lineStyle.getStroke();
        }
        
        // Configures the path's stroking paint.
        // If no Paint has been set, then use the foreground color.
        Paint paint = lineStyle.getPaint();
        if (paint != null) {
            path.setStrokePaint(paint);
        } else {
            path.setStrokePaint(lineStyle.getForeground());
        }
        path.setPaintAbsolute( lineStyle.isPaintAbsolute() );
        path.setPaintZoomed( lineStyle.isPaintZoomed() ); 

        // configures the path's stroke
        path.setStroke(stroke);        
    }
    
    /**
     * The path is set to null after wrapping, so calling this again without new segments passes a
     * null path.
     */
    IlvGraphic createLineGraphic(IlvMapLineRenderingStyle lineStyle) {
        IlvGraphic graphic = null;
        IlvPathDecoration pathDecoration = lineStyle.getPathDecoration();
        if (pathDecoration == null) {
            graphic = createPlainLine(path, lineStyle);
        } else {
            graphic = createDecoratedLine(path, lineStyle);
        }
        path = null;
        return graphic;
    }
    
    IlvGraphic createPlainLine(GeneralPath path, IlvMapLineRenderingStyle lineStyle) {
        IlvGeneralPath igp = new IlvGeneralPath(path);
        igp.setStrokeOn(true);
        igp.setFillOn(false); 
        applyStrokeStyle(igp, lineStyle);
        return igp;
    }
    
    /**
     * With a custom stroke, the path is stroked using the full stroke style. Without one, stroking
     * is turned off, but the stroke paint and paint flags are still copied from the style. The
     * decoration is always enabled here.
     */
    IlvGraphic createDecoratedLine(GeneralPath path, IlvMapLineRenderingStyle lineStyle) {
        IlvDecoratedPath dp = new IlvDecoratedPath(path);
        ((IlvGeneralPath)dp).setFillOn(false);
        
        if (lineStyle.getStroke() != null) {
            ((IlvGeneralPath)dp).setStrokeOn(true);
            applyStrokeStyle(dp, lineStyle);
        } else {
            ((IlvGeneralPath)dp).setStrokeOn(false);
            
            // If no Paint has been set, then use the foreground color.
            Paint paint = lineStyle.getPaint();
            if (paint != null) {
                ((IlvGeneralPath)dp).setStrokePaint(paint);
            } else {
                ((IlvGeneralPath)dp).setStrokePaint(lineStyle.getForeground());
            }
            
            ((IlvGeneralPath)dp).setPaintAbsolute( lineStyle.isPaintAbsolute() );
            ((IlvGeneralPath)dp).setPaintZoomed( lineStyle.isPaintZoomed() ); 
        }
        
        // sets the decoration
        dp.setDecorationOn(true);
        dp.setDecoration(lineStyle.getPathDecoration());
        
        return dp;
    }

    /**
     * Requires the area style to have a line rendering style, since its path decoration is read
     * right away.
     */
    IlvGraphic createDecoratedArea(GeneralPath path, IlvMapAreaRenderingStyle areaStyle) {
        // creates the decorated path
        IlvDecoratedPath dp = new IlvDecoratedPath(path);
        IlvMapLineRenderingStyle lineStyle = areaStyle.getLineRenderingStyle();
        IlvPathDecoration pathDecoration = lineStyle.getPathDecoration();

        // sets the decoration
        dp.setDecorationOn(true);
        dp.setDecoration(pathDecoration);

        // sets the stroke
	if (areaStyle.isDrawingStroke()) {
            dp.setStrokeOn(true);
	    applyStrokeStyle(dp, lineStyle);
	} else {
	    dp.setStrokeOn(false);
	}

	// sets the fill
	applyAreaStyle(dp, areaStyle);
        
        return dp;
    }

    IlvGraphic createPlainArea(GeneralPath path, IlvMapAreaRenderingStyle areaStyle) {
        // creates the path
        IlvGeneralPath igp = new IlvGeneralPath(path);

	// sets the fill and stroke styles
	applyAreaStyle(igp, areaStyle);

	return igp;
    }

    /**
     * Fill paint precedence is fill pattern, then the style's Paint, then the fill color. Stroking
     * uses the area's line rendering style only when the area draws a stroke.
     */
    void applyAreaStyle(IlvGeneralPath igp, IlvMapAreaRenderingStyle areaStyle) {
        IlvMapLineRenderingStyle lineStyle = areaStyle.getLineRenderingStyle();

	// sets the stroke
	if (areaStyle.isDrawingStroke()) {
	    igp.setStrokeOn(true);
	    applyStrokeStyle(igp, lineStyle);
	} else {
	    igp.setStrokeOn(false);
	}

	// sets the fill.
	if (areaStyle.isFillingObject()) {
	    if (areaStyle != null) {
		IlvPattern fillPattern = areaStyle.getFillPattern();
		Paint paint = areaStyle.getPaint();
		if (fillPattern != null) {
		    igp.setFillPaint(fillPattern);
		} else if (paint != null) {
		    igp.setFillPaint(paint);
		} else {
		    igp.setFillPaint(areaStyle.getFillColor());
		}
	    }
	    igp.setFillOn(true);
	} else {
	    igp.setFillOn(false);
	}

	// sets the paint flags
	igp.setPaintAbsolute(areaStyle.isPaintAbsolute());
	igp.setPaintZoomed(areaStyle.isPaintZoomed());
    }

    /**
     * Chooses the decorated or the plain area by whether the area's line rendering style has a
     * path decoration, so that line style must be non-null.
     */
    IlvGraphic createAreaGraphic(IlvMapAreaRenderingStyle areaStyle) {
        IlvGraphic graphic;
        IlvMapLineRenderingStyle lineStyle = areaStyle.getLineRenderingStyle();
        IlvPathDecoration pathDecoration = lineStyle.getPathDecoration();
        if (pathDecoration == null) {
            graphic = createPlainArea(path, areaStyle);
        } else {
            graphic = createDecoratedArea(path, areaStyle);
        }
        path = null;
        return graphic;
    }
}
