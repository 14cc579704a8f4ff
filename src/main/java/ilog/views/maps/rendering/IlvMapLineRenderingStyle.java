package ilog.views.maps.rendering;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.graphic.IlvPathDecoration;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;

/**
 * The {@link IlvMapCurveRenderer} uses this class to customize the
 * way line objects are rendered.
 * @see IlvMapCurveRenderer
 */
public class IlvMapLineRenderingStyle extends IlvMapRenderingStyle {

    private Color foreground = Color.black;
    private float lineWidth = 0;
    private float[] lineStyle = null;
    /**
     * Value of BasicStroke.CAP_SQUARE.
     */
    private int endCap = 2; //BasicStroke.CAP_SQUARE;
    /**
     * Value of BasicStroke.JOIN_MITER.
     */
    private int lineJoin = 0; //BasicStroke.JOIN_MITER;
    /**
     * Default scale used by getScaledLineWidth and getScaledLineStyle to convert world sizes into
     * screen pixels.
     */
    private float scale = 1e-6f;
    private Paint paint = null;
    private boolean paintAbsolute = false;
    private boolean paintZoomed = false;
    private boolean lineWidthZoomed = true;
    private Stroke stroke = null;
    private IlvPathDecoration pathDecoration = null;
    private boolean decorationOnly;

    /**
     * Creates an empty rendering style.
     */
    public IlvMapLineRenderingStyle() { }

    /**
     * Reads fields in the order written by write; optional fields fall back to defaults when
     * absent.
     */
    public IlvMapLineRenderingStyle(IlvInputStream s)
	throws IlvReadFileException
    {
	foreground   = s.readColor("color");
	lineWidth    = s.readFloat("lineWidth");
	try {
	    lineStyle    = s.readFloatArray("lineStyle");
	} catch (IlvFieldNotFoundException e) {
	    lineStyle    = null;
	}
	endCap       = s.readInt("endCap");
	// Streams carrying java2lineJoin already hold BasicStroke values; otherwise the older lineJoin
	// numbering is remapped: 0 to 2, 1 to 0, 2 to 1.
	try {
	    lineJoin = s.readInt("java2lineJoin");
	} catch (IlvFieldNotFoundException e) {
	    lineJoin = s.readInt("lineJoin");
	    if (lineJoin == 0) // JOIN_BEVEL
		lineJoin = 2;
	    else if (lineJoin == 1) // JOIN_MITER
		lineJoin = 0;
	    else if (lineJoin == 2) // JOIN_ROUND
		lineJoin = 1;
	}
	scale = s.readFloat("scale");
	try {
	    paint = IlvMapRenderingStyle.readPaint(s);
	} catch (IlvFieldNotFoundException e) {
	    paint = null;
	}
	try {
	    paintAbsolute = s.readBoolean("paintAbsolute");
	} catch (IlvFieldNotFoundException e) {
	    paintAbsolute = false;
	}
	try {
	    paintZoomed = s.readBoolean("paintZoomed");
	} catch (IlvFieldNotFoundException e) {
	    paintZoomed = false;
	}
	// A missing lineWidthZoomed reads as false, unlike the field default of true, so old streams
	// keep screen-sized widths.
	try {
	    lineWidthZoomed = s.readBoolean("lineWidthZoomed");
	} catch (IlvFieldNotFoundException e) {
	    lineWidthZoomed = false;
	}
	try {
	    stroke = IlvMapRenderingStyle.readStroke(s);
	} catch (IlvFieldNotFoundException e) {
	    stroke = null;
	}
	// The decoration is written only when it is persistent, so its absence is expected.
	try {
	    pathDecoration = (IlvPathDecoration)s.readPersistentObject("pdeco");
	} catch (IlvFieldNotFoundException e) {
	    // the path decoration is optional
	}
	try {
	    decorationOnly = s.readBoolean("decorationOnly");
	} catch (IlvFieldNotFoundException e) {
	    decorationOnly = false;
	}
    }

    /**
     * Sets the line's non-basic stroke.
     * <p>
     * Using this method, you can assign a non-basic stroke instead of the
     * basic stroke described by {@link #getLineWidth}, {@link #getLineStyle},
     * {@link #getEndCap}, and {@link #getLineJoin}.
     * 
     * @see #getStroke
     */
    public void setStroke(Stroke stroke) {
	this.stroke = stroke;
    }

    /** 
     * Returns the line's non-basic stroke.
     * @see #setStroke
     */
    public Stroke getStroke() {
	return stroke;
    }

    /** 
     * Specifies the paint used to fill the line thickness.
     * <p>
     * By default, the paint is <code>null</code>.
     *
     * @see #isLineWidthZoomed
     * @see #isPaintZoomed
     * @see #getPaint
     */
    public void setPaint(Paint paint) {
	this.paint = paint;
    }

    /** 
     * Returns the line's paint.
     * @see #setPaint
     */
    public Paint getPaint() {
	return paint;
    }

    /**
     * Sets the decoration drawn along the line path.
     * @see #getPathDecoration
     */
    public void setPathDecoration(IlvPathDecoration pathDecoration) {
	this.pathDecoration = pathDecoration;
    }

    public boolean isDecorationOnly() {
	return decorationOnly;
    }
    
    public void setDecorationOnly(boolean decorationOnly) {
	this.decorationOnly = decorationOnly;
    }
    
    /**
     * Returns the decoration drawn along the line path.
     * @see #setPathDecoration
     */
    public IlvPathDecoration getPathDecoration() {
	return pathDecoration;
    }
    
    /**
     * Indicates if the line width is specified in world units.
     * <p>
     * By default, the value is <code>true</code>. If the value is
     * <code>false</code>, the line width is represented in screen coordinates.
     * @see #getLineWidth
     */
    public boolean isLineWidthZoomed() {
	return lineWidthZoomed;
    }

    /**
     * Specifies whether the line width is defined in world units.
     * @see #isLineWidthZoomed
     */
    public void setLineWidthZoomed(boolean b) {
	lineWidthZoomed = b;
    }

    /**
     * Indicates if the paint is zoomed.
     * <p>
     * By default, the paint is not zoomed.
     * @see #isPaintAbsolute
     */
    public boolean isPaintZoomed() {
	return paintZoomed;
    }

    /**
     * Specifies  whether the paint is zoomed.
     * @see #isPaintZoomed
     */
    public void setPaintZoomed(boolean b) {
	paintZoomed = b;
    }

    /**
     * Indicates if the paint is applied using absolute values.
     * <p>
     * This value indicates whether the paint painting is applied in absolute
     * coordinates or coordinates relative to the line's bounding box. If the
     * value is <code>false</code> (the default), relative coordinates are
     * used; otherwise, absolute coordinates are used.
     * @see #isPaintZoomed
     */
    public boolean isPaintAbsolute() {
	return paintAbsolute;
    }

    /**
     * Specifies whether the paint painting is applied in absolute
     * coordinates or in coordinates relative to the bounding box.
     * @see #isPaintAbsolute
     */
    public void setPaintAbsolute(boolean b) {
	paintAbsolute  = b;
    }

    /**
      * Specifies the line's foreground color.
      * @see #getForeground
      */
    public void setForeground(Color c) {
	foreground = c;
    }

    /**
     * Returns the rendered line's foreground color.
     * @see #setForeground
     */
    public Color getForeground() {
	return foreground;
    }

    /**
     * Specifies the line thickness.
     * The default line width is 0.
     * @see #getLineWidth
     */
    public void setLineWidth(float w) {
	lineWidth = w;
    }

    /**
     * Returns the rendered line's width.
     * @see #setLineWidth
     */
    public float getLineWidth() {
	return lineWidth;
    }

    /**
     * Specifies the line's end cap.
     * The nature of the end cap can be specified by using the constants
     * defined in java.awt.BasicStroke.
     * @see #getEndCap
     */
    public void setEndCap(int style) {
	endCap = style;
    }

    /**
     * Returns the style of the cap rendered at the ends of the line.
     * @see #setEndCap
     */
    public int getEndCap() {
	return endCap;
    }

    /**
     * Specifies the line join style.
     * The nature of a line join can be specified by using the constants
     * defined in java.awt.BasicStroke.
     * 
     * @see #getLineJoin
     */
    public void setLineJoin(int style) {
	lineJoin = style;
    }

    /**
     * Returns the line join style.
     * @see #setLineJoin
     */
    public int getLineJoin() {
	return lineJoin;
    }

    /**
     * Specifies the line style.
     * By default, <code>lineStyle</code> is null and the line style is a
     * continuous line. By setting <code>lineStyle</code> to an array of
     * float you can specify a pattern to draw the line.
     * @see #getLineStyle
     */
    public void setLineStyle(float[] style) {
	lineStyle = style;
    }

    /**
     * Returns the line pattern.
     * @see #setLineStyle
     */
    public float[] getLineStyle() {
	return lineStyle;
    }

    /** 
     * Specifies the renderer's line scale.
     * This scale is used to project the line style and the line width.
     * @see #getScale
     */
    public void setScale(float scale) {
	this.scale = scale;
    }

    /** 
     * Returns the line scale.
     * @see #setScale
     */
    public float getScale() {
	return scale;
    }

    /**
     * Returns a scaled array of values that represents the current
     * line style. The line style is projected using the current scale.
     * @see #getLineStyle
     * @see #getScale
     */
    public float[] getScaledLineStyle(IlvCoordinateSystem cs, IlvCoordinateSystem lineCS) {
	// A null line style is returned as is, meaning a continuous line.
	if (lineStyle == null)
	    return lineStyle;
	// The line's own coordinate system takes precedence; the fallback is cs, and with neither the
	// pattern is returned unscaled.
	IlvCoordinateSystem sc = lineCS;
	if (sc == null)
	    sc = cs;
	if (sc == null)
	    return lineStyle;
	IlvLinearUnit u = IlvProjectionUtil.GetLinearUnit(sc);
	if (u == null)
	    return lineStyle;
	// z is pixels per line unit: with scale 1e-6 in meters and a 0.25 mm pixel, z = 1e-6*1000/0.25
	// = 0.004, so a 2-unit dash becomes 500 pixels.
	double s = IlvScaleController.GetScreenPixelSizeMM();
	double z = u.toMeters(scale) * 1000 / s;
	// A new array is returned, so the stored pattern is never modified.
	float[] array = new float[lineStyle.length];
	for (int i=0; i<array.length; i++) {
	    array[i] = lineStyle[i] / (float)z;
	}
	return array;
    }

    /**
     * Returns the value of the line width projected using the current scale.
     * @see #getLineWidth
     * @see #getScale
     */
    public float getScaledLineWidth(IlvCoordinateSystem cs, IlvCoordinateSystem lineCS) {
	// A zero width is returned unchanged, since scaling cannot change it.
	if (lineWidth == 0)
	    return lineWidth;
	IlvCoordinateSystem c = lineCS;
	if (c == null)
	    c = cs;
	if (c == null)
	    return lineWidth;
	IlvLinearUnit u = IlvProjectionUtil.GetLinearUnit(c);
	if (u == null)
	    return lineWidth;
	double s = IlvScaleController.GetScreenPixelSizeMM();
	// Same conversion as getScaledLineStyle; width 2 with z 0.004 gives 500.
	double z = u.toMeters(scale) * 1000 / s;
	return lineWidth / (float)z;
    }

    public void write(IlvOutputStream s) throws IOException {
	s.write("color", foreground);
	s.write("lineWidth", lineWidth);
	if (lineStyle != null)
	    s.write("lineStyle", lineStyle);
	s.write("endCap", endCap);
	// Always written under the new key, so reading never needs the join remapping for output from
	// this method.
	s.write("java2lineJoin", lineJoin);
	s.write("scale", scale);
	if (paint != null)
	    writePaint(s, paint);
	s.write("paintAbsolute", paintAbsolute);
	s.write("paintZoomed",   paintZoomed);
	s.write("lineWidthZoomed",lineWidthZoomed);
	if (stroke != null)
	   writeStroke(s,stroke);
	// Only persistent decorations can be written; others are dropped on save.
	if (pathDecoration != null && pathDecoration instanceof IlvPersistentObject)
	    s.write("pdeco",(IlvPersistentObject)pathDecoration);
	if (decorationOnly)
	    s.write("decorationOnly", decorationOnly);
    }

}
