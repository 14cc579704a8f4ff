package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;

/**
 * Text style whose settings are all held as named attributes in the inherited attribute store.
 * Each constant below is both the attribute key and the field name used when reading from and
 * writing to a stream, so renaming one changes the file format.
 */
public class IlvMapTextStyle
    extends IlvMapStyle
{

    public static final String     FOREGROUND  = "foreground";

    public static final String     ANTIALIASING = "antialiasing";

    public static final String     ATTACHMENT  = "attachment";

    public static final String     FILL_PAINT  = "fillPaint";

    public static final String     FONT        = "font";

    public static final String     FRAME_PAINT = "framePaint";

    public static final String     INNER_MARGIN = "innerMargin";

    public static final String     INTERLINE    = "interline";

    public static final String     MAXIMUM_HEIGHT = "maximumHeight";

    public static final String     MAXIMUM_LINE_HEIGHT = "maximumLineHeight";

    public static final String     MINIMUM_HEIGHT = "minimumHeight";

    public static final String     STROKE_PAINT = "strokePaint";

    public static final String     ANGLE       = "angle";

    public static final String     BACKGROUND_PAINT = "backgroundPaint";

    public static final String     ALIGNMENT   = "alignment";

    public static final String     FITTORECT   = "fit";

    /**
     * Every attribute whose getter unboxes a primitive gets a value here; without one, those
     * getters would throw NullPointerException on an unset attribute. FOREGROUND, FRAME_PAINT,
     * STROKE_PAINT and BACKGROUND_PAINT have no entry, so their getters may return null.
     */
    private void initDefaults() {
        getDefaultValues().put(ALIGNMENT, new Integer(2));
        getDefaultValues().put(FILL_PAINT, Color.black);
        getDefaultValues().put(ANTIALIASING, Boolean.TRUE);
        getDefaultValues().put(ATTACHMENT,
                               new Integer(16));
        getDefaultValues().put(INNER_MARGIN, new Float(0));
        // Both maxima default to Integer.MAX_VALUE and the minimum to 0, so a style that never
        // sets them carries the widest possible height range.
        getDefaultValues().put(MAXIMUM_HEIGHT, new Integer(Integer.MAX_VALUE));
        getDefaultValues().put(MAXIMUM_LINE_HEIGHT, new Integer(Integer.MAX_VALUE));
        getDefaultValues().put(MINIMUM_HEIGHT, new Integer(0));
        getDefaultValues().put(ANGLE, new Double(0.));
        getDefaultValues().put(INTERLINE, new Float(1));
        getDefaultValues().put(FONT,
                               new Font("Dialog", Font.PLAIN, 12));
        getDefaultValues().put(FITTORECT, Boolean.TRUE);
    }

    public IlvMapTextStyle() {
        super();
        initDefaults();
    }

    /**
     * Defaults are installed after the superclass has read its own part. Each field is then read
     * independently, and a missing field leaves the attribute unset so its default applies. Any
     * read error other than IlvFieldNotFoundException aborts construction.
     */
    public IlvMapTextStyle(IlvInputStream input) throws IlvReadFileException {
        super(input);
        initDefaults();

        try {
            setForeground(input.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setAntialiasing(input.readBoolean(ANTIALIASING));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setAttachment(input.readInt(ATTACHMENT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setFillPaint(IlvMapUtil.readPaint(input, FILL_PAINT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setFont(input.readFont(FONT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setFramePaint(IlvMapUtil.readPaint(input, FRAME_PAINT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setInnerMargin(input.readFloat(INNER_MARGIN));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setInterline(input.readFloat(INTERLINE));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setMaximumHeight(input.readInt(MAXIMUM_HEIGHT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setMaximumLineHeight(input.readInt(MAXIMUM_LINE_HEIGHT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setMinimumHeight(input.readInt(MINIMUM_HEIGHT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setStrokePaint(IlvMapUtil.readPaint(input, STROKE_PAINT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setAngle(input.readDouble(ANGLE));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setBackgroundPaint(IlvMapUtil.readPaint(input, BACKGROUND_PAINT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setAlignment(input.readInt(ALIGNMENT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }

        try {
            setFitToRect(input.readBoolean(FITTORECT));
        } catch (IlvFieldNotFoundException e) {
            // no property
        }
    }

    /**
     * Only attributes fetched with the false flag and found non-null are written, and each uses
     * the same name the stream constructor reads. A value added here must also be read there, or
     * it is lost on reload.
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
        // The superclass part is written first, mirroring the stream constructor, which calls
        // super(input) before reading these fields.
        super.write(output);

        Color color = (Color) getAttribute(FOREGROUND, false);
        if (color != null) {
            output.write(FOREGROUND, color);
        }

        Boolean bool = (Boolean) getAttribute(ANTIALIASING, false);
        if (bool != null) {
            output.write(ANTIALIASING, bool.booleanValue());
        }

        Integer integer = (Integer) getAttribute(ATTACHMENT, false);
        if (integer != null) {
            output.write(ATTACHMENT, integer.intValue());
        }

        // Paints go through IlvMapUtil.writePaint rather than output.write. The stream constructor
        // reads them back with IlvMapUtil.readPaint, so the two calls must stay paired.
        Paint paint = (Paint) getAttribute(FILL_PAINT, false);
        if (paint != null) {
            IlvMapUtil.writePaint(output, paint, FILL_PAINT);
        }

        Font font = (Font) getAttribute(FONT, false);
        if (font != null) {
            output.write(FONT, font);
        }

        paint = (Paint) getAttribute(FRAME_PAINT, false);
        if (paint != null) {
            IlvMapUtil.writePaint(output, paint, FRAME_PAINT);
        }

        Float innerMargin = (Float) getAttribute(INNER_MARGIN, false);
        if (innerMargin != null) {
            output.write(INNER_MARGIN, innerMargin.floatValue());
        }

        Float interline = (Float) getAttribute(INTERLINE, false);
        if (interline != null) {
            output.write(INTERLINE, interline.floatValue());
        }

        integer = (Integer) getAttribute(MAXIMUM_HEIGHT, false);
        if (integer != null) {
            output.write(MAXIMUM_HEIGHT, integer.intValue());
        }

        integer = (Integer) getAttribute(MAXIMUM_LINE_HEIGHT, false);
        if (integer != null) {
            output.write(MAXIMUM_LINE_HEIGHT, integer.intValue());
        }

        integer = (Integer) getAttribute(MINIMUM_HEIGHT, false);
        if (integer != null) {
            output.write(MINIMUM_HEIGHT, integer.intValue());
        }

        paint = (Paint) getAttribute(STROKE_PAINT, false);
        if (paint != null) {
            IlvMapUtil.writePaint(output, paint, STROKE_PAINT);
        }

        Double theDouble = (Double) getAttribute(ANGLE, false);
        if (theDouble != null) {
            output.write(ANGLE, theDouble.doubleValue());
        }

        paint = (Paint) getAttribute(BACKGROUND_PAINT, false);
        if (paint != null) {
            IlvMapUtil.writePaint(output, paint, BACKGROUND_PAINT);
        }

        integer = (Integer) getAttribute(ALIGNMENT, false);
        if (integer != null) {
            output.write(ALIGNMENT, integer.intValue());
        }
        bool = (Boolean) getAttribute(FITTORECT, false);
        if (bool != null) {
            output.write(FITTORECT, bool.booleanValue());
        }
    }

    /**
     * initDefaults runs before any values are copied, so an attribute that is null on the source
     * keeps this style's default.
     */
    public IlvMapTextStyle(IlvMapTextStyle object) {
        super(object);
        initDefaults();

        setAttribute(FOREGROUND, object.getAttribute(FOREGROUND, false));
        setAttribute(ALIGNMENT, object.getAttribute(ALIGNMENT, false));
        setAttribute(ANTIALIASING, object.getAttribute(ANTIALIASING, false));
        setAttribute(ATTACHMENT, object.getAttribute(ATTACHMENT, false));
        setAttribute(INNER_MARGIN, object.getAttribute(INNER_MARGIN, false));
        setAttribute(MAXIMUM_HEIGHT, object.getAttribute(MAXIMUM_HEIGHT,
                                                         false));
        setAttribute(MAXIMUM_LINE_HEIGHT, object.getAttribute(MAXIMUM_LINE_HEIGHT,
                                                              false));
        setAttribute(MINIMUM_HEIGHT, object.getAttribute(MINIMUM_HEIGHT,
                                                         false));
        setAttribute(ANGLE, object.getAttribute(ANGLE, false));
        setAttribute(INTERLINE, object.getAttribute(INTERLINE, false));
        setAttribute(FONT, object.getAttribute(FONT, false));
        setAttribute(FILL_PAINT, object.getAttribute(FILL_PAINT, false));
        setAttribute(FRAME_PAINT, object.getAttribute(FRAME_PAINT, false));
        setAttribute(STROKE_PAINT, object.getAttribute(STROKE_PAINT, false));
        setAttribute(BACKGROUND_PAINT, object.getAttribute(BACKGROUND_PAINT, false));
        setAttribute(FITTORECT, object.getAttribute(FITTORECT));
    }

    @Override
    public IlvMapStyle copy() {
        // Copies through the copy constructor, so copy() carries exactly the attributes that
        // constructor transfers.
        return new IlvMapTextStyle(this);
    }

    /**
     * Returns a hash code value of this text style.
     *
     * @return A hash code value.
     */
    @Override
    public int hashCode() {
        // Delegating to the superclass keeps the contract with equals. Two text styles are equal
        // only if super.equals holds, so equal styles always share the superclass hash.
        return super.hashCode();
    }

    /**
     * Returns true if the specified object is the same as this text style.
     *
     * @param object
     *            The object to be compared with this text style.
     *
     * @return True if the specified object is the same as this text style.
     */
    @Override
    public boolean equals(Object object) {
        // The superclass check runs first, and its result decides whether the attribute
        // comparisons below are reached at all.
        if (!super.equals(object)) {
            return false;
        }
        if (!(object instanceof IlvMapTextStyle)) {
            return false;
        }

        IlvMapTextStyle textStyle = (IlvMapTextStyle) object;
        // Comparisons use the false flag together with objectEquals. Two styles that both leave an
        // attribute unset compare equal on it.
        if (!objectEquals(getAttribute(FOREGROUND, false),
                          textStyle.getAttribute(FOREGROUND, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(ALIGNMENT, false),
                          textStyle.getAttribute(ALIGNMENT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(ANTIALIASING, false),
                          textStyle.getAttribute(ANTIALIASING, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(ATTACHMENT, false),
                          textStyle.getAttribute(ATTACHMENT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(INNER_MARGIN, false),
                          textStyle.getAttribute(INNER_MARGIN, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(MAXIMUM_HEIGHT, false),
                          textStyle.getAttribute(MAXIMUM_HEIGHT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(MAXIMUM_LINE_HEIGHT, false),
                          textStyle.getAttribute(MAXIMUM_LINE_HEIGHT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(MINIMUM_HEIGHT, false),
                          textStyle.getAttribute(MINIMUM_HEIGHT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(ANGLE, false),
                          textStyle.getAttribute(ANGLE, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(INTERLINE, false),
                          textStyle.getAttribute(INTERLINE, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(FONT, false),
                          textStyle.getAttribute(FONT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(FITTORECT, false),
                          textStyle.getAttribute(FITTORECT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(FILL_PAINT, false),
                          textStyle.getAttribute(FILL_PAINT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(FRAME_PAINT, false),
                          textStyle.getAttribute(FRAME_PAINT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(STROKE_PAINT, false),
                          textStyle.getAttribute(STROKE_PAINT, false))) {
            return false;
        }

        if (!objectEquals(getAttribute(BACKGROUND_PAINT, false),
                          textStyle.getAttribute(BACKGROUND_PAINT, false))) {
            return false;
        }
        return true;

    }

    /**
     * Returns the unscaled foreground color of text.
     *
     * @return The foreground color of text.
     */
    public Color getForeground() {
        return (Color) getAttribute(FOREGROUND, true);
    }

    /**
     * Sets the unscaled foreground color of text.
     */
    public void setForeground(Color color) {
        setAttribute(FOREGROUND, color);
    }

    /**
     * Returns how the text is aligned relative to the attachment point.
     */
    public int getAlignment() {
        return ((Integer) getAttribute(ALIGNMENT, true)).intValue();
    }

    /**
     * Sets how the text is aligned relative to the attachment point.
     */
    public void setAlignment(int alignment) {
        setAttribute(ALIGNMENT, new Integer(alignment));
    }

    /**
     * Sets whether the text must be adjusted to fit the bounds of this object.
     *
     * @param bool
     *            If true then the text fits to the bounds of the object.
     */
    public void setFitToRect(boolean bool) {
        setAttribute(FITTORECT, bool);
    }

    /**
     * Returns whether the text must be adjusted to fit the bounds of this
     * object.
     *
     * @return If true then the text fits to the bounds of the object.
     */
    public boolean isFitToRect() {
        // Safe to unbox because initDefaults always supplies FITTORECT.
        return ((Boolean) getAttribute(FITTORECT, true)).booleanValue();
    }

    /**
     * Returns whether or not the text image is antialiased.
     */
    public boolean isAntialiasing() {
        return ((Boolean) getAttribute(ANTIALIASING, true)).booleanValue();
    }

    /**
     * Sets whether or not the text image is antialiased. The default value is
     * true.
     */
    public void setAntialiasing(boolean antialiasing) {
        setAttribute(ANTIALIASING, antialiasing);
    }

    /**
     * Returns the unscaled attachment point of text.
     *
     * @return An integer defining the location that the text is attached to.
     */
    public int getAttachment() {
        return ((Integer) getAttribute(ATTACHMENT, true)).intValue();
    }

    /**
     * Sets the unscaled attachment point of the text.
     */
    public void setAttachment(int attachment) {
        setAttribute(ATTACHMENT, new Integer(attachment));
    }

    /**
     * Returns the paint used to fill the text.
     *
     * @see #getFramePaint
     */
    public Paint getFillPaint() {
        return (Paint) getAttribute(FILL_PAINT, true);
    }

    /**
     * Sets the paint to use to fill the text. The default value is
     * Color.black.
     *
     * @param paint
     *            The fill paint.
     * @see #setFramePaint
     */
    public void setFillPaint(Paint paint) {
        setAttribute(FILL_PAINT, paint);
    }

    /**
     * Returns the font used to display the text.
     *
     * @return The font used to display the text.
     */
    public Font getFont() {
        return (Font) getAttribute(FONT, true);
    }

    /**
     * Sets the font to use to display the text.The default font is: Dialog,
     * Plain, 12.
     *
     * @param font
     *            The new font for the text.
     */
    public void setFont(Font font) {
        setAttribute(FONT, font);
    }

    /**
     * Returns the paint used to draw the outline of the text.
     *
     * @return A paint used to draw the outline of the text, or null if none
     *         is set.
     */
    public Paint getFramePaint() {
        // Uses the false flag and has no default entry, so this returns null when no frame paint
        // was set.
        return (Paint) getAttribute(FRAME_PAINT, false);
    }

    /**
     * Sets the paint used to draw the outline of the text.
     *
     * @param paint
     *            The outline paint.
     *
     * @see #getFramePaint
     */
    public void setFramePaint(Paint paint) {
        setAttribute(FRAME_PAINT, paint);
    }

    /**
     * Returns the size of the margin between the text and the bounds of the
     * object.
     *
     * @return The inner margin.
     */
    public float getInnerMargin() {
        return ((Float) getAttribute(INNER_MARGIN, true)).floatValue();
    }

    /**
     * Sets the size of the margin between the text and the bounds of the
     * object. The default value is 0.
     *
     * @param margin
     *            The inner margin
     */
    public void setInnerMargin(float margin) {
        setAttribute(INNER_MARGIN, new Float(margin));
    }

    /**
     * Unboxes the INTERLINE default of 1 when nothing was set.
     */
    public float getInterline() {
        return ((Float) getAttribute(INTERLINE, true)).floatValue();
    }

    public void setInterline(float interline) {
        setAttribute(INTERLINE, new Float(interline));
    }

    /**
     * Returns Integer.MAX_VALUE when nothing was set.
     */
    public int getMaximumHeight() {
        return ((Integer) getAttribute(MAXIMUM_HEIGHT, true)).intValue();
    }

    public void setMaximumHeight(int height) {
        setAttribute(MAXIMUM_HEIGHT, new Integer(height));
    }

    public int getMaximumLineHeight() {
        return ((Integer) getAttribute(MAXIMUM_LINE_HEIGHT, true)).intValue();
    }

    public void setMaximumLineHeight(int height) {
        setAttribute(MAXIMUM_LINE_HEIGHT, new Integer(height));
    }

    public int getMinimumHeight() {
        return ((Integer) getAttribute(MINIMUM_HEIGHT, true)).intValue();
    }

    public void setMinimumHeight(int height) {
        setAttribute(MINIMUM_HEIGHT, new Integer(height));
    }

    /**
     * Returns the paint used to stroke the text.
     *
     * @return The stroke paint.
     *
     * @see #setFramePaint
     */
    public Paint getStrokePaint() {
        // STROKE_PAINT has no default entry, so this may return null.
        return (Paint) getAttribute(STROKE_PAINT, true);
    }

    /**
     * Sets the paint to use to stroke the text.
     *
     * @param paint
     *            The stroke paint.
     *
     * @see #setFramePaint
     */
    public void setStrokePaint(Paint paint) {
        setAttribute(STROKE_PAINT, paint);
    }

    /**
     * Returns the unscaled text angle.
     *
     * @return The unscaled text angle.
     */
    public double getAngle() {
        return ((Double) getAttribute(ANGLE, true)).doubleValue();
    }

    /**
     * Sets the angle of the text.
     *
     * @param angle
     *            The angle. The default value is 0.
     */
    public void setAngle(double angle) {
        setAttribute(ANGLE, new Double(angle));
    }

    /**
     * Returns the paint used to draw the text background, or null if none is
     * set.
     */
    public Paint getBackgroundPaint() {
        // BACKGROUND_PAINT has no default, so null means no background.
        return (Paint) getAttribute(BACKGROUND_PAINT, false);
    }

    /**
     * Sets the background of the text. The default value is null.
     *
     * @param paint
     *            The background paint of the text.
     */
    public void setBackgroundPaint(Paint paint) {
        setAttribute(BACKGROUND_PAINT, paint);
    }

}
