package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;

/**
 * This class can be used to fill/stroke curves with complex styles
 * (gradient, texture).
 */
public class IlvGraphicPathStyle extends IlvPolylineStyle {
    /**
     * The name to be used to identify the drawingStroke attribute.
     */
    public static final String DO_STROKE = "drawingStroke";

    /**
     * The name to be used to identify the filling attribute.
     */
    public static final String DO_FILL = "filling";

    /**
     * The name to be used to identify the paint attribute.
     */
    public static final String PAINT = "paint";

    /**
     * Constructs a style having this style as parent style.
     */
    public IlvGraphicPathStyle(IlvGraphicPathStyle parent) {
        // Only values set directly on the parent are copied, so inheritance and defaults still
        // apply to the copy.
        super(parent);
        initDefaults();
        setAttribute(DO_STROKE, parent.getAttribute(DO_STROKE, false));
        setAttribute(DO_FILL, parent.getAttribute(DO_FILL, false));
        setAttribute(PAINT, parent.getAttribute(PAINT, false));
    }

    /**
     * Creates a new <CODE>IlvGraphicPathStyle</CODE> instance.
     * All attributes are initialized with default values.
     */
    public IlvGraphicPathStyle() {
        super();
        initDefaults();
    }

    /**
     * Creates an instance of <code>IlvGraphicPathStyle</code> from an
     * <code>IlvInputStream</code>.
     * If an attribute is not defined in stream, the corresponding
     * attribute in style takes the default value.
     * @param stream The input stream from which this style is read.
     * @exception IlvReadFileException  when the stream cannot be read.
     */
    public IlvGraphicPathStyle(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        // Defaults are set before the optional fields are read; a field missing from the stream
        // stays unset and uses its default.
        initDefaults();
        try {
            setPaint(IlvMapUtil.readPaint(stream, PAINT));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            boolean drawingStroke = (stream.readBoolean(DO_STROKE));
            setDrawingStroke(drawingStroke);
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            boolean filling = (stream.readBoolean(DO_FILL));
            setFilling(filling);
        } catch (IlvFieldNotFoundException ex) {
        }
    }

    @Override
    public IlvMapStyle copy() {
        return new IlvGraphicPathStyle(this);
    }
    /**
     * Writes a style out onto an output stream.
     *
     * @param stream The stream for writing the object.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);

        Paint paint = (Paint)getAttribute(PAINT, false);
        if (paint != null) IlvMapUtil.writePaint(stream, paint, PAINT);

        Boolean drawingStroke = (Boolean)getAttribute(DO_STROKE, false);
        if (drawingStroke != null)
            stream.write(DO_STROKE, drawingStroke.booleanValue());

        Boolean filling = (Boolean)getAttribute(DO_FILL, false);
        if (filling != null)
            stream.write(DO_FILL, filling.booleanValue());
    }

    private void initDefaults() {
        getDefaultValues().put(DO_STROKE, Boolean.TRUE);
        getDefaultValues().put(DO_FILL, Boolean.TRUE);
        // A null default lets getPaint fall back to the background colour.
        getDefaultValues().put(PAINT, null);
    }

    /**
     * Support for hashing of this object.
     * @return The hash code.
     */
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Support for style equality test.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof IlvGraphicPathStyle))
            return false;
        IlvGraphicPathStyle anotherGraphicPathStyle =
            (IlvGraphicPathStyle)obj;
        // Only directly set values are compared, not inherited or default ones.
        if (!objectEquals(anotherGraphicPathStyle.getAttribute(DO_STROKE,false),
                          getAttribute(DO_STROKE, false)))
            return false;
        if (!objectEquals(anotherGraphicPathStyle.getAttribute(DO_FILL,false),
                          getAttribute(DO_FILL, false)))
            return false;
        if (!objectEquals(anotherGraphicPathStyle.getAttribute(PAINT,false),
                          getAttribute(PAINT, false)))
            return false;
        return true;
    }

    /**
     * Enables or disables the stroke mode.
     * @param b true to turn on stroke mode.
     */
    public void setDrawingStroke(boolean b) {
        setAttribute(DO_STROKE, b);
    }

    /**
     * Tells if the stroke mode is turned on or off.
     * @return true if the stroke mode is turned on.
     */
    public boolean isDrawingStroke() {
        return ((Boolean)getAttribute(DO_STROKE, true)).booleanValue();
    }

    /**
     * Enables or disables the fill mode.
     * @param b true to turn on fill mode.
     */
    public void setFilling(boolean b) {
        setAttribute(DO_FILL, b);
    }

    /**
     * Tells if the fill mode is turned on or off.
     * @return true if the fill mode is turned on.
     */
    public boolean isFilling() {
        return ((Boolean)getAttribute(DO_FILL, true)).booleanValue();
    }

    /**
     * Sets the paint to use in the filling/stroking of a graphic path.
     * It can be a plain color, a pattern, a texture or a gradient paint.
     * The default value is null, in which case the background color is
     * used.
     * @param paint Specified paint to set.
     */
    public void setPaint(Paint paint) {
        setAttribute(PAINT, paint);
    }

    /**
     * Returns the fill paint to use in the filling of a graphic path.
     * It can be a plain color, a pattern, a texture or a gradient paint.
     * @return The fill paint.
     */
    public Paint getPaint() {
        // Order of lookup: the paint set on this style, then the background colour, then the
        // inherited or default paint.
        Paint paint = (Paint)getAttribute(PAINT, false);
        if (paint != null)
            return paint;
        else {
            Color color = getBackground();
            if (color == null)
                return (Paint)getAttribute(PAINT, true);
            else
                return color;
        }
    }

    /**
     * Tells if a given attribute of the style is inherited from
     * its parent style (if any).
     * @return <code>true</code> if the attribute is inherited and
     * <code>false</code> otherwise.
     * @see #setInherited
     * @see IlvMapStyle#setInherited
     * @see IlvMapStyle#isInherited
     */
    @Override
    public boolean isInherited(String attributeName) {
        // The attribute info is never treated as inherited for this style.
        if ("attributeInfo".equals(attributeName))
            return false;
        boolean inherited = super.isInherited(attributeName);
        if (!PAINT.equals(attributeName))
            return inherited;
        // PAINT counts as inherited only when background is also inherited, because getPaint falls
        // back to the background.
        return inherited && super.isInherited("background");
    }

    /**
     * Sets whether this attribute is inherited from its parent style or not.
     * @see #setInherited
     * @see IlvMapStyle#setInherited
     * @see IlvMapStyle#isInherited
     */
    @Override
    public void setInherited(String attributeName, boolean inherit) {
        // Switching inheritance for PAINT switches background too, which keeps isInherited
        // consistent for PAINT.
        super.setInherited(attributeName, inherit);
        if (PAINT.equals(attributeName))
            super.setInherited("background", inherit);
    }

}
