package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;

/**
 * This class is used to define rendering information for graphic
 * IlvMapLayers.
 * Such IlvGeneralPathStyle is composed of:
 * <ul>
 * <li>It also possesses a mechanism to cut inheritance for all of its
 *   properties: this mechanism is inherited from the IlvMapStyle class.
 * <li>The foreground color.
 * <li>The line color/pattern: the line color/pattern used to draw the contour
 *   of the graphic objects of this style.
 * <li>The line thickness: the line thickness used to draw the contour
 *   of the graphic objects of this style.
 * <li>The fill color/pattern: the fill color/pattern used to draw the inside
 *   of the graphic objects of this style.
 * <li>The fill mode: true to have filled graphic objects.
 * <li>The stroke mode: true to have stroked graphic objects.
 * </ul>
 */
public class IlvGeneralPathStyle extends IlvMapStyle {

    /**
     * The name to be used to identify the foreground attribute.
     */
    public static final String FOREGROUND = "foreground";

    /**
     * The name to be used to identify the fillPaint attribute.
     */
    public static final String FILL_PAINT = "fillPaint";

    /**
     * The name to be used to identify the strokePaint attribute.
     */
    public static final String STROKE_PAINT = "strokePaint";

    /**
     * The name to be used to identify the fillOn attribute.
     */
    public static final String FILL_ON = "fillOn";

    /**
     * The name to be used to identify the strokeOn attribute.
     */
    public static final String STROKE_ON = "strokeOn";

    /**
     * The name to be used to identify the paintAbsolute attribute.
     */
    public static final String PAINT_ABSOLUTE = "paintAbsolute";

    /**
     * The name to be used to identify the StrokeWidth attribute.
     */
    public static final String STROKE_WIDTH = "StrokeWidth";

    /**
     * The name to be used to identify the paintZoomed attribute.
     */
    public static final String PAINT_ZOOMED = "paintZoomed";

    /**
     * The name to be used to identify the endCap attribute.
     */
    public static final String END_CAP = "endCap";

    /**
     * The name to be used to identify the lineJoin attribute.
     */
    public static final String LINE_JOIN = "lineJoin";

    /**
     * The name to be used to identify the lineStyle attribute.
     */
    public static final String LINE_STYLE = "lineStyle";

    /**
     * The name to be used to identify the stroke attribute.
     */
    public static final String STROKE = "stroke";

    // validate the 'lineJoin' value of the BasicStroke according to
    // the selected lineJoin value
    StyleListener lineJoinListener = new StyleListener() {
        // Rebuilds the current stroke whenever the line join attribute changes, so the stroke
        // returned by getStroke always carries the selected join.
        public void styleChanged(StyleEvent styleEvent) {
            // Events for every other attribute are ignored, including the STROKE event fired by
            // setStroke below, so this listener does not call itself again.
            if (LINE_JOIN.equals(styleEvent.getAttribute() )) {
                Stroke stroke = getStroke();
                // Only a BasicStroke exposes its width, cap, miter limit and dash settings, so any
                // other Stroke is left as it is.
                if (stroke instanceof BasicStroke) {
                    BasicStroke basicStroke = (BasicStroke)stroke;
                    int opt = BasicStroke.JOIN_MITER;
                    // A null new value means the join was cleared, and JOIN_MITER, the BasicStroke
                    // default, is used instead of the JOIN_ROUND style default.
                    if (styleEvent.getNewValue() != null) {
                        opt = (Integer)styleEvent.getNewValue();
                    }
                    // Every setting except the join is copied from the old stroke, so only the
                    // join changes; for example a 2.0 wide dashed stroke stays 2.0 wide and
                    // dashed.
                    BasicStroke newStroke =
                        new BasicStroke(basicStroke.getLineWidth(),
                                        basicStroke.getEndCap(),
                                        opt,
                                        basicStroke.getMiterLimit(),
                                        basicStroke.getDashArray(),
                                        basicStroke.getDashPhase()
                                        );
                    setStroke(newStroke);
                }
            }
        }
    };

    public IlvGeneralPathStyle() {
        super();
        initDefaults();
    }

    /**
     * Constructs a style having this style as parent style.
     */
    public IlvGeneralPathStyle(IlvGeneralPathStyle parent) {
        // The parent constructor must run before initDefaults, because the defaults map and
        // listener registration belong to the base style.
        super(parent);
        initDefaults();
        // Only values set directly on the parent are copied (false skips inherited lookup), so
        // unset attributes stay null and still fall back to defaults or inheritance.
        setAttribute(FOREGROUND, parent.getAttribute(FOREGROUND , false));
        setAttribute(FILL_PAINT , parent.getAttribute(FILL_PAINT , false));
        setAttribute(STROKE_PAINT, parent.getAttribute(STROKE_PAINT, false));
        setAttribute(STROKE_ON  , parent.getAttribute(STROKE_ON  , false));
        setAttribute(PAINT_ABSOLUTE, parent.getAttribute(PAINT_ABSOLUTE, false));
        setAttribute(STROKE_WIDTH   , parent.getAttribute(STROKE_WIDTH   , false));
        setAttribute(PAINT_ZOOMED   , parent.getAttribute(PAINT_ZOOMED  , false));
        setAttribute(END_CAP   , parent.getAttribute(END_CAP   , false));
        setAttribute(LINE_JOIN   , parent.getAttribute(LINE_JOIN   , false));
        setAttribute(LINE_STYLE   , parent.getAttribute(LINE_STYLE   , false));
        setAttribute(STROKE   , parent.getAttribute(STROKE   , false));
        setAttribute(FILL_ON    , parent.getAttribute(FILL_ON    , false));
    }

    /**
     * Each field is optional in the stream: a missing field raises IlvFieldNotFoundException,
     * which is swallowed so the attribute stays unset.
     */
    public IlvGeneralPathStyle(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);

        try {
            setForeground((Color)IlvMapUtil.readPaint(stream, FOREGROUND));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setFillPaint(IlvMapUtil.readPaint(stream, FILL_PAINT));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setStrokePaint(IlvMapUtil.readPaint(stream, STROKE_PAINT));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setFillOn(stream.readBoolean(FILL_ON));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setStrokeOn(stream.readBoolean(STROKE_ON));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setPaintAbsolute(stream.readBoolean(PAINT_ABSOLUTE));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setStrokeWidth(stream.readFloat(STROKE_WIDTH));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setPaintZoomed(stream.readBoolean(PAINT_ZOOMED));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setEndCap(stream.readInt(END_CAP));
        } catch (IlvFieldNotFoundException ex) {
        }
        // Line join is read before the stroke, so a stored stroke then replaces whatever stroke
        // the join listener may have built.
        try {
            setLineJoin(stream.readInt(LINE_JOIN));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setStroke(stream.readStroke(STROKE));
        } catch (IlvFieldNotFoundException ex) {
        }
        // An all-zero dash array is dropped by setLineStyle, so it reads back as unset.
        try {
            setLineStyle(stream.readFloatArray(LINE_STYLE));
        } catch (IlvFieldNotFoundException ex) {
        }
        // The listener is only attached here at the end, so the setters above run without it and a
        // stored join does not rewrite the stored stroke.
        initDefaults();
    }

    @Override
    public IlvMapStyle copy() {
        return new IlvGeneralPathStyle(this);
    }

    /**
     * Writes a GeneralPathStyle out onto an output stream.
     * @param stream The output for writing the object.
     * @exception IOException if an error has occurred.
     */
    public void write(IlvOutputStream stream) throws IOException {
        // Fields are written only when set directly on this style, matching the optional reads in
        // the stream constructor.
        super.write(stream);
        Object obj;

        obj = getAttribute(FOREGROUND, false);

        if (obj != null)
            IlvMapUtil.writePaint(stream, (Color)obj, FOREGROUND);
        obj = getAttribute(FILL_PAINT, false);

        if (obj != null)
            IlvMapUtil.writePaint(stream, (Paint)obj, FILL_PAINT);
        obj = getAttribute(STROKE_PAINT, false);

        if (obj != null)
            IlvMapUtil.writePaint(stream, (Paint)obj, STROKE_PAINT);
        obj = getAttribute(FILL_ON, false);

        if (obj != null)
            stream.write(FILL_ON, ((Boolean)obj).booleanValue());
        obj = getAttribute(STROKE_ON, false);

        if (obj != null)
            stream.write(STROKE_ON, ((Boolean)obj).booleanValue());
        obj = getAttribute(PAINT_ABSOLUTE, false);

        if (obj != null)
            stream.write(PAINT_ABSOLUTE, ((Boolean)obj).booleanValue());

        obj = getAttribute(STROKE_WIDTH, false);

        if (obj != null)
            stream.write(STROKE_WIDTH, ((Float)obj).floatValue());
        obj = getAttribute(PAINT_ZOOMED, false);

        if (obj != null)
            stream.write(PAINT_ZOOMED, ((Boolean)obj).booleanValue());
        obj = getAttribute(END_CAP, false);

        if (obj != null)
            stream.write(END_CAP, ((Integer)obj).intValue());
        obj = getAttribute(LINE_JOIN, false);

        if (obj != null)
            stream.write(LINE_JOIN, ((Integer)obj).intValue());
        obj = getAttribute(STROKE, false);

        // Only a BasicStroke can be written; any other Stroke set through setStroke is not
        // saved.
        if (obj instanceof BasicStroke)
            stream.write(STROKE, ((BasicStroke)obj));
        obj = getAttribute(LINE_STYLE, false);

        if (obj != null)
            stream.write(LINE_STYLE, ((float[])obj));
    }

    /**
     * Support for hashing of this object.
     */
    public int hashCode() {
        // Delegates to the base hash, which leaves equal styles with equal hashes because equals
        // below only adds more conditions.
        return super.hashCode();
    }

    /**
     * Returns true for null so that a null dash array is still accepted; for example {0,0} gives
     * false and {0,4} gives true.
     */
    static boolean containsNonZero(float[] array) {
        if (array == null) return true;

        for (int i = 0; i < array.length; i++) {
            if (array[i] != 0f) return true;
        }
        return false;
    }

    /**
     * Support for style equality test.
     */
    public boolean equals(Object obj) {
        // Compares only values set directly on each style, not inherited or default ones.
        // FILL_PAINT and STROKE_PAINT are not compared.
        if (!super.equals(obj))
            return false;

        if (!(obj instanceof IlvGeneralPathStyle))
            return false;
        IlvGeneralPathStyle anotherGraphicStyle =
            (IlvGeneralPathStyle)obj;

        if (!objectEquals(getAttribute(FOREGROUND, false),
                          anotherGraphicStyle.getAttribute(FOREGROUND, false)))
            return false;
        if (!objectEquals(getAttribute(FILL_ON, false),
                          anotherGraphicStyle.getAttribute(FILL_ON, false)))
            return false;
        if (!objectEquals(getAttribute(STROKE_ON, false),
                          anotherGraphicStyle.getAttribute(STROKE_ON, false)))
            return false;
        if (!objectEquals(getAttribute(PAINT_ABSOLUTE, false),
                          anotherGraphicStyle.getAttribute(PAINT_ABSOLUTE, false)))
            return false;
        if (!objectEquals(getAttribute(STROKE_WIDTH, false),
                          anotherGraphicStyle.getAttribute(STROKE_WIDTH, false)))
            return false;
        if (!objectEquals(getAttribute(PAINT_ZOOMED, false),
                          anotherGraphicStyle.getAttribute(PAINT_ZOOMED, false)))
            return false;
        if (!objectEquals(getAttribute(END_CAP, false),
                          anotherGraphicStyle.getAttribute(END_CAP, false)))
            return false;
        if (!objectEquals(getAttribute(LINE_JOIN, false),
                          anotherGraphicStyle.getAttribute(LINE_JOIN, false)))
            return false;

        // Dash arrays are compared element by element, because equals on a float array only tests
        // identity.
        float[] lineStyle1 = (float[]) getAttribute(LINE_STYLE, false);
        float[] lineStyle2 =
            (float[]) anotherGraphicStyle.getAttribute(LINE_STYLE, false);

        // Exactly one side null means the two styles differ.
        if ((lineStyle1 == null && lineStyle2 != null) ||
            (lineStyle1 != null && lineStyle2 == null))
            return false;

        if (lineStyle1 != null && lineStyle2 != null) {
            if (lineStyle1.length != lineStyle2.length){
                return false;
            }

            for (int i = 0; i < lineStyle1.length; i++) {
                if (lineStyle1[i] != lineStyle2[i])
                    return false;
            }
        }

        if (!objectEquals(getAttribute(STROKE, false),
                          anotherGraphicStyle.getAttribute(STROKE, false))) {
            return false;
        }
        return true;
    }

    /**
     * Registers the join listener and sets the fallback values used when getAttribute is called
     * with inheritance on.
     */
    private void initDefaults() {
        addStyleListener(lineJoinListener);
        getDefaultValues().put(FOREGROUND, Color.black);
        getDefaultValues().put(FILL_ON, Boolean.TRUE);
        getDefaultValues().put(STROKE_ON, Boolean.TRUE);
        getDefaultValues().put(PAINT_ABSOLUTE, Boolean.FALSE);
        getDefaultValues().put(STROKE_WIDTH, new Float(1.0f));
        getDefaultValues().put(PAINT_ZOOMED, Boolean.TRUE);
        getDefaultValues().put(END_CAP, new Integer(BasicStroke.CAP_BUTT));
        getDefaultValues().put(LINE_JOIN, new Integer(BasicStroke.JOIN_ROUND));
        // This default is an Integer, not a float array, and getLineStyle reads without defaults,
        // so it never returns this value.
        getDefaultValues().put(LINE_STYLE,new Integer(0));
        // also initialize the default stroke
        getDefaultValues().put(STROKE, new BasicStroke());
    }

    /**
     * Gets the foreground Color of this IlvGeneralPathStyle.
     * @return The foreground color of this IlvGeneralPathStyle.
     */
    public Color getForeground() {
        // Passing true falls back through the parent and then the defaults, so unset attributes
        // still return a value.
        return (Color)getAttribute(FOREGROUND, true);
    }

    /**
     * Sets the foreground color of this style.
     * @param color The new foreground color.
     */
    public void setForeground(Color color) {
        setAttribute(FOREGROUND, color);
    }

    /**
     * Sets the fill paint of this graphic style.
     * @param paint New fill color/pattern of this map style.
     */
    public void setFillPaint(Paint paint) {
        setAttribute(FILL_PAINT, paint);
    }

    /**
     * Gets the fill paint of this graphic style.
     * @return The fill color/pattern of this map style.
     */
    public Paint getFillPaint() {
        // Reads without fallback, so this returns null when no fill paint is set on this style.
        return (Paint)getAttribute(FILL_PAINT, false);
    }

    /**
     * Sets the stroke paint of this graphic style.
     * @param paint New stroke color/pattern of this map style.
     */
    public void setStrokePaint(Paint paint) {
        setAttribute(STROKE_PAINT, paint);
    }

    /**
     * Gets the stroke paint of this graphic style.
     * @return The stroke color/pattern of this map style.
     */
    public Paint getStrokePaint() {
        return (Paint)getAttribute(STROKE_PAINT, false);
    }

    /**
     * Sets the fill flag of this graphic style.
     * @param fill A boolean flag.
     */
    public void setFillOn(boolean fill) {
        setAttribute(FILL_ON, fill);
    }

    /**
     * Tells if the fill mode is turned on or off.
     * @return true if the fill mode is turned on.
     */
    public boolean isFillOn() {
        return ((Boolean)getAttribute(FILL_ON, true)).booleanValue();
    }

    /**
     * Sets the stroke flag of this graphic style.
     * @param stroke A boolean flag.
     */
    public void setStrokeOn(boolean stroke) {
        setAttribute(STROKE_ON, stroke);
    }

    /**
     * Tells if the stroke mode is turned on or off.
     * @return true if the stroke mode is turned on.
     */
    public boolean isStrokeOn() {
        return ((Boolean)getAttribute(STROKE_ON, true)).booleanValue();
    }

    /**
     * Enables or disables the paint absolute mode.
     * @param paintAbsolute true to turn on paint absolute mode.
     */
    public void setPaintAbsolute(boolean paintAbsolute) {
        setAttribute(PAINT_ABSOLUTE, paintAbsolute);
    }

    /**
     * Tells if the paint absolute mode is turned on or off.
     * @return true if the paint absolute mode is turned on.
     */
    public boolean isPaintAbsolute() {
        return ((Boolean)getAttribute(PAINT_ABSOLUTE, true)).booleanValue();
    }

    /**
     * Sets the stroke thickness of this graphic style.
     * @param thickness The new thickness.
     */
    public void setStrokeWidth(float thickness) {
        setAttribute(STROKE_WIDTH, new Float(thickness));
    }

    /**
     * Gets the stroke thickness of this graphic style.
     * @return Stroke thickness of this map style.
     */
    public float getStrokeWidth(){
        return ((Float)getAttribute(STROKE_WIDTH, true)).floatValue();
    }

    /**
     * Enables or disables the paint zoomed mode.
     * @param paintZoomed true to turn on paint zoomed mode.
     */
    public void setPaintZoomed(boolean paintZoomed) {
        setAttribute(PAINT_ZOOMED, paintZoomed);
    }

    /**
     * Tells if the paint zoomed mode is turned on or off.
     * @return true if the paint zoomed mode is turned on.
     */
    public boolean isPaintZoomed() {
        return ((Boolean)getAttribute(PAINT_ZOOMED, true)).booleanValue();
    }

    /**
     * Returns the end cap style associated to the lines drawn in the style.
     * The default value is <code>BasicStroke.CAP_BUTT</code>.
     * @return The end cap style of this map style.
     */
    public int getEndCap() {
        return ((Integer)getAttribute(END_CAP, true)).intValue();

    }
    /**
     * Sets the end cap style associated to the lines drawn in the style.
     * @param endCap The end cap style for the lines drawn in this style.
     */
    public void setEndCap(int endCap) {
        setAttribute(END_CAP, new Integer(endCap));

    }

    /**
     * Returns the line join style associated to the lines drawn in the style.
     * The default value is <code>BasicStroke.JOIN_ROUND</code>.
     * @return The line join style of this map style.
     */
    public int getLineJoin(){
        return ((Integer)getAttribute(LINE_JOIN, true)).intValue();

    }

    /**
     * Sets the line join style associated to the lines drawn in the style.
     * @param lineJoin The line join style for the lines drawn in this style.
     */
    public void setLineJoin(int lineJoin){
        setAttribute(LINE_JOIN, new Integer(lineJoin));
    }

    /**
     * Returns the style of the line used to draw the graphic.
     * @return The line style of the line drawn in this style.
     */
    public float[] getLineStyle() {
        return (float[])getAttribute(LINE_STYLE, false);
    }

    /**
     * Sets the style of the line used to draw the graphic.
     * @param lineStyle the style of the line used to draw the graphic.
     */
    public void setLineStyle(float[] lineStyle){
        // An all-zero dash array is ignored, and any earlier line style stays in place; null is
        // accepted and clears it.
        if (containsNonZero(lineStyle))
            setAttribute(LINE_STYLE,lineStyle);
    }

    /**
     * Set the Stroke for this GeneralPathStyle.
     * @param stroke The stroke to use.
     */
    public void setStroke(Stroke stroke) {
        setAttribute(STROKE, stroke);
    }

    /**
     * Get the Stroke of this GeneralPathStyle.
     * @return The stroke of this style.
     */
    public Stroke getStroke() {
        // Falls back to the default BasicStroke, with its width of 1, when no stroke is set.
        return (Stroke)getAttribute(STROKE,true);
    }
}
