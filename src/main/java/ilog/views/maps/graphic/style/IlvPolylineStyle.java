package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.IlvPathDecoration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;

public class IlvPolylineStyle extends IlvMapStyle {
  /**
   * The Foreground attribute.
   * @see #setForeground(java.awt.Color)
   */
  public final static String FOREGROUND = "foreground";

  /**
   * The PathDecoration attribute.
   * @see #setDecoration(IlvPathDecoration)
   */
  public final static String DECORATION = "decoration";
  
/**
   * The DecorationOnly attribute.
   * @see #setDecorationOnly(boolean)
   */
  public final static String DECORATION_ONLY = "decorationOnly";
  
  /**
   * The Paint attribute used to paint decorations.
   * @see #setDecorationPaint(java.awt.Paint)
   */
  public final static String DECORATION_PAINT = "decorationPaint";
  
  /**
   * The Background attribute.
   * @see #setBackground(java.awt.Color)
   */
  public final static String BACKGROUND = "background";

  /**
   * The Stroke attribute.
   * @see #setStroke(java.awt.Stroke)
   */
  public final static String STROKE = "stroke";

  /**
   * The EndCap attribute.
   * @see #setEndCap(int)
   */
  public final static String END_CAP = "endCap";

  /**
   * The LineJoin attribute.
   * @see #setLineJoin(int)
   */
  public final static String LINE_JOIN = "lineJoin";

  /**
   * The LineStyle attribute.
   * @see #setLineStyle(float[])
   */
  public final static String LINE_STYLE = "lineStyle";

  /**
   * The LineWidth attribute.
   * @see #setLineWidth(float)
   */
  public final static String LINE_WIDTH = "lineWidth";

  /**
   * Field name for a marker written only in binary streams.
   */
  private final static String SEPARATOR = "separator";

  /**
   * Constructs a polyline style by reading its definition
   * from an input stream.
   * @param stream The input stream from which the polyline style
   * must be read.
   * @exception IlvReadFileException when reading fails.
   */
  public IlvPolylineStyle(IlvInputStream stream)
    throws IlvReadFileException
  {
    super(stream);
    // Defaults must be in place before reading so missing fields fall back to them.
    initDefaults();
    try {
      Color fg = stream.readColor(FOREGROUND);
      setForeground(fg);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      Color bg = stream.readColor(BACKGROUND);
      setBackground(bg);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      Stroke stroke = stream.readStroke(STROKE);
      setStroke(stroke);
    } catch (IlvFieldNotFoundException e) {
    }
    // The read order matches write, with the separator between the stroke and the end cap.
    try {
      // The separator is only written to binary streams; its value is ignored.
      stream.readString(SEPARATOR);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      int endCap = stream.readInt(END_CAP);
      setEndCap(endCap);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      int lineJoin = stream.readInt(LINE_JOIN);
      setLineJoin(lineJoin);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      // Goes through setLineStyle, so an all-zero array from the stream is dropped and the
      // attribute stays unset.
      float[] lineStyle = stream.readFloatArray(LINE_STYLE);
      setLineStyle(lineStyle);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      float lineWidth = stream.readFloat(LINE_WIDTH);
      setLineWidth(lineWidth);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      // Only persistent decorations are ever written, so the cast matches what write produced.
      IlvPathDecoration decoration = 
	  (IlvPathDecoration)stream.readPersistentObject(DECORATION);
      setDecoration(decoration);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      boolean decorationOnly =
	  stream.readBoolean(DECORATION_ONLY);
      setDecorationOnly(decorationOnly);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      // Paint is read through IlvMapUtil, the same helper that writes it.
      Paint paint = IlvMapUtil.readPaint(stream, DECORATION_PAINT);
      setDecorationPaint(paint);
    } catch (IlvFieldNotFoundException e) {
    }
  }

  public void write(IlvOutputStream stream) throws IOException {
    super.write(stream);
    // Write attribute values.
    Color fg = (Color) getAttribute(FOREGROUND, false);
    if (fg != null)
      stream.write(FOREGROUND, fg);
    Color bg = (Color) getAttribute(BACKGROUND, false);
    if (bg != null)
      stream.write(BACKGROUND, bg);
    Stroke stroke = (Stroke) getAttribute(STROKE, false);
    // Only a BasicStroke is saved; any other stroke is silently lost on a round trip.
    if (stroke instanceof BasicStroke)
      stream.write(STROKE, (BasicStroke)stroke);
    // The separator is written only in binary form, and the reading constructor consumes it when
    // present.
    if (stream.getBinary()) 
      stream.write(SEPARATOR, "");
    Integer endCap = (Integer) getAttribute(END_CAP, false);
    if (endCap != null)
      stream.write(END_CAP, endCap.intValue());
    Integer lineJoin = (Integer) getAttribute(LINE_JOIN, false);
    if (lineJoin != null)
      stream.write(LINE_JOIN, lineJoin.intValue());
    float[] lineStyle = (float[]) getAttribute(LINE_STYLE, false);
    if (lineStyle != null)
      stream.write(LINE_STYLE, lineStyle);
    Float lineWidth = (Float) getAttribute(LINE_WIDTH, false);
    if (lineWidth != null)
      stream.write(LINE_WIDTH, lineWidth.floatValue());

    // A decoration that is not an IlvPersistentObject is not saved.
    IlvPathDecoration deco = getDecoration();
    if (deco != null && deco instanceof IlvPersistentObject)
      stream.write(DECORATION, (IlvPersistentObject)deco);
      
     Boolean decorationOnly = (Boolean) getAttribute(DECORATION_ONLY,
						     false);
     if (decorationOnly != null)
       stream.write(DECORATION_ONLY, decorationOnly.booleanValue());
     
     Paint decorationPaint = getDecorationPaint();
     if (decorationPaint != null){
       IlvMapUtil.writePaint(stream, decorationPaint, DECORATION_PAINT);
     }
  }

  /**
   * Constructs a generic empty polyline style.
   */
  public IlvPolylineStyle() {
    super();
    initDefaults();
  }

  /**
   * Copy constructor
   */
  public IlvPolylineStyle(IlvPolylineStyle style) {
    // Attributes are copied as references, so the line style array and decoration are shared with
    // the source style.
    super(style);
    initDefaults();
    // Copy attribute values.
    setAttribute(FOREGROUND, style.getAttribute(FOREGROUND, false));
    setAttribute(DECORATION, style.getAttribute(DECORATION, false));
    setAttribute(DECORATION_ONLY, style.getAttribute(DECORATION_ONLY, false));
    setAttribute(DECORATION_PAINT, style.getAttribute
		 (DECORATION_PAINT, false));
    setAttribute(BACKGROUND, style.getAttribute(BACKGROUND, false));
    setAttribute(STROKE, style.getAttribute(STROKE, false));
    setAttribute(END_CAP, style.getAttribute(END_CAP, false));
    setAttribute(LINE_JOIN, style.getAttribute(LINE_JOIN, false));
    setAttribute(LINE_STYLE, style.getAttribute(LINE_STYLE, false));
    setAttribute(LINE_WIDTH, style.getAttribute(LINE_WIDTH, false));
  }

  /**
   * Returns a copy of this polyline style.
   * @return A copy of this polyline style.
   */
  public IlvMapStyle copy() {
    return new IlvPolylineStyle(this);
  }

  private void initDefaults() {
    getDefaultValues().put(FOREGROUND, Color.black);
    // Defaults: butt caps, round joins, width 0 and decoration shown with the line.
    getDefaultValues().put(END_CAP, new Integer(BasicStroke.CAP_BUTT));
    getDefaultValues().put(LINE_JOIN, new Integer(BasicStroke.JOIN_ROUND));
    getDefaultValues().put(LINE_WIDTH, new Float(0.0f));
    getDefaultValues().put(DECORATION_ONLY,
			   Boolean.FALSE);
  }

  /**
   * Returns the hash code of this style.
   * Polylines with the same style will have the same hash code.
   */
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Indicates whether this style is equal to another style.
   * Returns <code>true</code> if the other style is also a polyline style
   * and has the same attribute values as this one.
   * @param object The style to compare with.
   */
  public boolean equals(Object object) {
    // Background, stroke, line style, decoration and decoration paint are not compared, so styles
    // differing only in them are equal.
    if (!super.equals(object))
      return false;
    if (!(object instanceof IlvPolylineStyle))
      return false;
    IlvPolylineStyle other =
        (IlvPolylineStyle) object;
    
    // Check attribute values.
    if (!objectEquals(getAttribute(FOREGROUND, false),
                      other.getAttribute(FOREGROUND, false))) 
      return false;
    if (!objectEquals(getAttribute(END_CAP, false),
                      other.getAttribute(END_CAP, false))) 
      return false;

    if (!objectEquals(getAttribute(LINE_JOIN, false),
                      other.getAttribute(LINE_JOIN, false))) 
      return false;
    if (!objectEquals(getAttribute(LINE_WIDTH, false),
                      other.getAttribute(LINE_WIDTH, false))) 
      return false;
    if (!objectEquals(getAttribute(DECORATION_ONLY, false),
                      other.getAttribute(DECORATION_ONLY, false))) 
      return false;
    return true;
  }

  /**
   * Gets the foreground color associated with the graphic objects
   * labeled with this style.
   * @return The foreground color associated with the graphic objects
   * labeled with this style.
   * @see #setForeground(java.awt.Color)
   * @see #setStroke(java.awt.Stroke)
   * @see #setLineStyle(float[])
   * @see #setLineWidth(float)
   */
  public Color getForeground() {
    return (Color) getAttribute(FOREGROUND, true);
  }

  /**
   * Sets the foreground color associated with the graphic objects
   * labeled with this style.
   * @param c The foreground color associated with the graphic objects
   * labeled with this style.
   * @see #getForeground()
   * @see #setDecorationPaint(java.awt.Paint)
   * @see #setStroke(java.awt.Stroke)
   * @see #setLineStyle(float[])
   * @see #setLineWidth(float)
   */
  public void setForeground(Color c) {
    setAttribute(FOREGROUND, c);
  }

  /**
   * Gets the background color associated with the graphic objects
   * labeled with this style. This attribute has no default value.
   * @return The background color associated with the graphic objects
   * labeled with this style.
   * @see #setBackground(java.awt.Color)
   */
  public Color getBackground() {
    // Background has no default, so this returns null until set.
    return (Color) getAttribute(BACKGROUND, false);
  }

  /**
   * Sets the background color associated with the graphic objects
   * labeled with this style.
   * @param c The background color associated with the graphic objects
   * labeled with this style.
   * @see #getBackground()
   */
  public void setBackground(Color c) {
    setAttribute(BACKGROUND, c);
  }

  /**
   * Sets the stroke used to render the polyline objects.
   * Only a {@link java.awt.BasicStroke BasicStroke} is written when
   * the style is saved.
   * @param stroke The stroke used to render the polyline objects
   * @see #getForeground()
   * @see #getStroke()
   * @see #setLineStyle(float[])
   * @see #setLineWidth(float)
   */
  public void setStroke(Stroke stroke) {
    setAttribute(STROKE, stroke);
  }

  /**
   * Gets the stroke used to render the polyline objects.
   * @return The stroke used to render the polyline objects
   * @see #setStroke(java.awt.Stroke)
   * @see #setForeground(java.awt.Color)
   * @see #setLineStyle(float[])
   * @see #setLineWidth(float)
   */
  public Stroke getStroke() {
    // Stroke has no default and may be null.
    return (Stroke) getAttribute(STROKE, false);
  }

  /**
   * Gets the type of decoration applied to the end of a line labeled with
   * this style.
   * @return The type of decoration applied to the end of a line
   * labeled with this style.
   * @see #setEndCap
   */
  public int getEndCap() {
    Integer value = (Integer) getAttribute(END_CAP, true);
    return value.intValue();
  }

  /**
   * Sets the type of decoration applied to the end of a line labeled with
   * this style.
   * @param endCap The type of decoration applied to the end of a line
   * labeled with this style.
   * @see #getEndCap
   */
  public void setEndCap(int endCap) {
    setAttribute(END_CAP, new Integer(endCap));
  }

  /**
   * Gets the line joining style used to draw polylines
   * labeled with this style.
   * @return The line joining style used to draw polylines
   * labeled with this style.
   * @see #setLineJoin(int)
   */
  public int getLineJoin() {
    Integer value = (Integer) getAttribute(LINE_JOIN, true);
    return value.intValue();
  }

  /**
   * Sets the line joining style used to draw polylines
   * labeled with this style.
   * @param lineJoin The line joining style used to draw polylines
   * labeled with this style.
   * @see #getLineJoin
   */
  public void setLineJoin(int lineJoin) {
    setAttribute(LINE_JOIN, new Integer(lineJoin));
  }

  /**
   * Returns an array that contains the dashes and gaps used to 
   * render polylines associated with the graphic objects
   * labeled with this style.
   * @return The line style used to draw polylines
   * labeled with this style.
   * @see #setLineStyle(float[])
   * @see #getForeground()
   * @see #setForeground(java.awt.Color)
   * @see #getStroke()
   * @see #setStroke(java.awt.Stroke)
   */
  public float[] getLineStyle() {
    // The stored array is returned as is; changing it changes this style.
    return (float[]) getAttribute(LINE_STYLE, false);
  }

  // A null line style is accepted; a line style made only of zeros
  // is rejected.
  static boolean isValidLineStyle(float[] style) {
    // Null clears the dash pattern; for example {0,0} is rejected while {0,4} is accepted.
    if (style == null)
      return true;
    // An empty array has no non-zero entry, so it is rejected too.
    for (int i = 0; i < style.length; i++)
      if (style[i] != 0.0f)
        return true;
    return false;
  }

  /**
   * Sets the array that contains the dashes and gaps used to 
   * render polylines associated with the graphic objects
   * labeled with this style. An array containing only zeros is ignored.
   * @param style The line style used to draw polylines
   * labeled with this style.
   * @see #getLineStyle()
   * @see #setForeground(java.awt.Color)
   * @see #setStroke(java.awt.Stroke)
   */
  public void setLineStyle(float[] style) {
    // An invalid array is ignored without error and the previous line style is kept.
    if (isValidLineStyle(style)) {
      setAttribute(LINE_STYLE, style);
    }
  }

  /**
   * Sets the width of the polylines labeled with this
   * style.
   *
   * @param width The width of the polylines labeled with this style.
   *
   * @see #getLineWidth
   */
  public void setLineWidth(float width) {
    setAttribute(LINE_WIDTH, new Float(width));
  }

  /**
   * Returns the width of the polylines labeled with this
   * style.
   *
   * @return The width of the polylines with this style.
   *
   * @see #setLineWidth
   */
  public float getLineWidth() {
    // Safe to unbox because a default width of 0 exists; setting a null width would make this
    // throw.
    return ((Float) getAttribute(LINE_WIDTH, true)).floatValue();
  }

  /**
   * Sets the decoration for polylines labeled with this style. 
   * The decoration consists of a set of graphic objects placed
   * along the polyline.
   *
   * @param decoration the IlvPathDecoration to use
   * @see #getDecoration
   */
  public void setDecoration(IlvPathDecoration decoration) {
    setAttribute(DECORATION, decoration);
  }

  /**
   * Returns the decoration for polylines labeled with this style.
   * 
   * @return the IlvPathDecoration associated with this style.
   * @see #setDecoration
   */
  public IlvPathDecoration getDecoration() {
    return (IlvPathDecoration) getAttribute(DECORATION, false);
  }

  /**
   * Specifies whether or not to render only the line decoration.
   * @param only Whether or not to render only the line decoration. 
   * @see #isDecorationOnly
   * @see #getDecoration
   */
  public void setDecorationOnly(boolean only) {
    // The boolean is boxed when stored, matching the Boolean cast in isDecorationOnly.
    setAttribute(DECORATION_ONLY, only);
  }

  /**
   * Returns whether or not to render only the line decoration.
   * @see #setDecorationOnly
   */
  public boolean isDecorationOnly(){
    return ((Boolean) getAttribute(DECORATION_ONLY, true)).booleanValue();
  }

  /**
   * Sets the paint used to render the decoration returned by
   * {@link #getDecoration}.
   * @see #getDecorationPaint
   */
  public void setDecorationPaint(Paint paint) {
    setAttribute(DECORATION_PAINT, paint);
  }

  /**
   * Returns the paint used to render polylines decorations.
   * @see #setDecorationPaint
   */
  public Paint getDecorationPaint(){
    // No default is set, so this is null unless set or read from a stream.
    return (Paint) getAttribute(DECORATION_PAINT, false);
  }
}
