/*
 * Keeps the drawing settings for map labels as named attributes of the inherited style: font, text
 * color, outline color and stroke, stroke width, and flags for outline, small areas, path
 * following and centering. Every constructor registers the same defaults through initDefaults.
 * Getters read attributes with the flag true, while write and the copy constructor read with
 * false. write emits a field only when that read is non-null, and for the stroke only when it is a
 * BasicStroke. The stream constructor reads the same field names back, each one optional. Stroke
 * width and label stroke are separate attributes, and setStrokeWidth is the only method that
 * updates both.
 */
package ilog.views.maps.label;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.io.IOException;

public class IlvMapLabelStyle
    extends IlvMapStyle
{
    /**
     * Each key is used three ways: as an attribute key, as a stream field name in write and the
     * reading constructor, and as a bean property name in IlvMapLabelStyleBeanInfo. Renaming a key
     * breaks reading saved styles and the matching bean descriptor.
     */
    public static final String FOREGROUND = "foreground";
    public static final String LABEL_FONT = "labelFont";
    public static final String LABEL_STROKE = "labelStroke";
    public static final String OUTLINE_COLOR = "outlineColor";
    public static final String DRAW_OUTLINE = "drawOutline";
    public static final String LABELLING_SMALL_AREAS = "labellingSmallAreas";
    public static final String DRAW_CENTERED = "drawCentered";
    public static final String FOLLOW_PATH = "followPath";
    public static final String STROKE_WIDTH = "strokeWidth";

    public IlvMapLabelStyle() {
        super();
        initDefaults();
    }

    /**
     * Defaults are installed before any field is read. When a field is missing from the stream,
     * its IlvFieldNotFoundException is caught and the default stays in force. A stream holding
     * only a font therefore yields a style that is default except for its font.
     */
    public IlvMapLabelStyle(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
        initDefaults();

        try {
            setLabelFont(stream.readFont(LABEL_FONT));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setLabelStroke(stream.readStroke(LABEL_STROKE));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setOutlineColor(stream.readColor(OUTLINE_COLOR));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setDrawOutline(stream.readBoolean(DRAW_OUTLINE));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setLabellingSmallAreas(
                stream.readBoolean(LABELLING_SMALL_AREAS));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setFollowPath(stream.readBoolean(FOLLOW_PATH));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setDrawCentered(stream.readBoolean(DRAW_CENTERED));
        } catch (IlvFieldNotFoundException ex) {
        }
        try {
            setForeground(stream.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException ex) {
        }
        // Set as an attribute, not through setStrokeWidth, which would replace the label stroke
        // read above.
        try {
            setAttribute(STROKE_WIDTH, new Float(stream.readFloat(STROKE_WIDTH)));
        } catch (IlvFieldNotFoundException ex) {
        }
    }

    /**
     * Copies all nine label attributes with the same false-flag read that write uses, so the copy
     * gets the source's stored values rather than the getters' results.
     */
    public IlvMapLabelStyle(IlvMapLabelStyle src) {
        super(src);
        initDefaults();

        setAttribute(FOREGROUND,
                     src.getAttribute(FOREGROUND, false));
        setAttribute(LABEL_STROKE,
                     src.getAttribute(LABEL_STROKE, false));
        setAttribute(LABEL_FONT,
                     src.getAttribute(LABEL_FONT, false));
        setAttribute(OUTLINE_COLOR,
                     src.getAttribute(OUTLINE_COLOR, false));
        setAttribute(DRAW_OUTLINE,
                     src.getAttribute(DRAW_OUTLINE, false));
        setAttribute(LABELLING_SMALL_AREAS,
                     src.getAttribute(LABELLING_SMALL_AREAS, false));
        setAttribute(FOLLOW_PATH,
                     src.getAttribute(FOLLOW_PATH, false));
        setAttribute(DRAW_CENTERED,
                     src.getAttribute(DRAW_CENTERED, false));
        setAttribute(STROKE_WIDTH,
                     src.getAttribute(STROKE_WIDTH, false));
    }

    /**
     * Goes through the copy constructor, so the result is an IlvMapLabelStyle even though the
     * declared type is IlvMapStyle.
     */
    public IlvMapStyle copy() {
        return new IlvMapLabelStyle(this);
    }

    public void write(IlvOutputStream stream)
            throws IOException {
        super.write(stream);

        Font labelFont = (Font)getAttribute(LABEL_FONT, false);
        if (labelFont != null)
            stream.write(LABEL_FONT, labelFont);

        Stroke labelStroke = (Stroke)getAttribute(LABEL_STROKE, false);
        // The instanceof test also rejects null. Any other Stroke implementation is not saved, so
        // a reloaded style has no labelStroke field and keeps the default stroke.
        if (labelStroke instanceof BasicStroke)
            stream.write(LABEL_STROKE, (BasicStroke)labelStroke);

        Color outlineColor = (Color)getAttribute(OUTLINE_COLOR, false);
        if (outlineColor != null)
            stream.write(OUTLINE_COLOR, outlineColor);

        Boolean drawOutline = (Boolean)getAttribute(DRAW_OUTLINE, false);
        if (drawOutline != null)
            stream.write(DRAW_OUTLINE, drawOutline.booleanValue());

        Boolean labellingSmallAreas =
            (Boolean)getAttribute(LABELLING_SMALL_AREAS, false);
        if (labellingSmallAreas != null)
            stream.write(LABELLING_SMALL_AREAS,
                         labellingSmallAreas.booleanValue());

        Boolean followPath = (Boolean)getAttribute(FOLLOW_PATH, false);
        if (followPath != null)
            stream.write(FOLLOW_PATH, followPath.booleanValue());

        Boolean drawCentered = (Boolean)getAttribute(DRAW_CENTERED, false);
        if (drawCentered != null)
            stream.write(DRAW_CENTERED, drawCentered.booleanValue());

        Color foreground = (Color)getAttribute(FOREGROUND, false);
        if (foreground != null)
            stream.write(FOREGROUND, foreground);

        // Written as a plain float. The reading constructor stores it back as an attribute only,
        // which leaves the label stroke read earlier unchanged.
        Float strokeWidth = (Float)getAttribute(STROKE_WIDTH, false);
        if (strokeWidth != null)
            stream.write(STROKE_WIDTH, strokeWidth.floatValue());
    }

    /**
     * Only fills the default map. The default width 3 matches the 3.0f default stroke, which uses
     * the same cap and join that setStrokeWidth builds, so width and stroke start out consistent.
     */
    private void initDefaults() {
        // Text style.  Label is drawn in black with an outline in white.
        getDefaultValues().
            put(LABEL_FONT, new Font("Serif", Font.PLAIN, 12));
        getDefaultValues().
            put(FOREGROUND, Color.black);
        getDefaultValues().put(STROKE_WIDTH, new Float(3));
        getDefaultValues().
            put(LABEL_STROKE, new BasicStroke(3.0f,
                                              BasicStroke.CAP_BUTT,
                                              BasicStroke.JOIN_BEVEL));
        getDefaultValues().put(DRAW_OUTLINE, Boolean.TRUE);
        getDefaultValues().put(OUTLINE_COLOR, Color.white);

        getDefaultValues().put(LABELLING_SMALL_AREAS, Boolean.TRUE);
        getDefaultValues().put(FOLLOW_PATH, Boolean.TRUE);
        getDefaultValues().put(DRAW_CENTERED, Boolean.FALSE);

    }
    public Font getLabelFont() {
        return (Font)getAttribute(LABEL_FONT, true);
    }

    public void setLabelFont(Font font) {
        setAttribute(LABEL_FONT, font);
    }

    /**
     * Retrieves the color used to draw the label.
     * @return Color in which the label is drawn, default is black
     */
    public Color getForeground() {
        return (Color) getAttribute(FOREGROUND, true);
    }

    /**
     * Indicates the color used to draw the label. The default color is black.
     * @param color The color to use.
     */
    public void setForeground(Color color) {
        setAttribute(FOREGROUND, color);
    }

    public Color getOutlineColor() {
        return (Color)getAttribute(OUTLINE_COLOR, true);
    }

    public void setOutlineColor(Color color) {
        setAttribute(OUTLINE_COLOR, color);
    }

    public Stroke getLabelStroke() {
        return (Stroke)getAttribute(LABEL_STROKE, true);
    }

    /**
     * Does not touch STROKE_WIDTH. After setting a 5-pixel stroke here, getStrokeWidth still
     * reports the previous width, for example 3.
     */
    public void setLabelStroke(Stroke labelStroke) {
        setAttribute(LABEL_STROKE, labelStroke);
    }

    public boolean isDrawOutline() {
        return ((Boolean)getAttribute(DRAW_OUTLINE, true)).booleanValue();
    }

    /**
     * Indicates whether the label's outline is drawn.
     * By default, the outline is drawn.
     * @param draw If <code>true</code>, then the label's outline is drawn.
     */
    public void setDrawOutline(boolean draw) {
        setAttribute(DRAW_OUTLINE, draw);
    }

    public void setLabellingSmallAreas(boolean set) {
        setAttribute(LABELLING_SMALL_AREAS, set);
    }

    public boolean isDrawCentered() {
        return ((Boolean)getAttribute(DRAW_CENTERED, true)).booleanValue();
    }

    public void setDrawCentered(boolean centered) {
        setAttribute(DRAW_CENTERED, centered);
    }

    public boolean isLabellingSmallAreas() {
        return
            ((Boolean)getAttribute(LABELLING_SMALL_AREAS, true)).booleanValue();
    }

    public void setFollowPath(boolean draw) {
        setAttribute(FOLLOW_PATH, draw);
    }

    public boolean isFollowPath() {
        return ((Boolean)getAttribute(FOLLOW_PATH, true)).booleanValue();
    }

    /**
     * Sets the stroke width used to draw the label outline, and replaces
     * the label stroke with a stroke of that width.
     * @param width width of the outline, default is <code>3f</code>
     */
    public void setStrokeWidth(float width) {
        // Acts only on a changed width. With the default 3f, setStrokeWidth(3f) leaves a custom
        // stroke from setLabelStroke in place. setStrokeWidth(5f) stores 5f and replaces the label
        // stroke with BasicStroke(5f, CAP_BUTT, JOIN_BEVEL).
        if (width != getStrokeWidth()) {
            setAttribute(STROKE_WIDTH, new Float(width));
            setLabelStroke(new BasicStroke(width,
                                           BasicStroke.CAP_BUTT,
                                           BasicStroke.JOIN_BEVEL));
        }
    }

    /**
     * Returns the stroke width used to draw the label outline.
     * @return width of the outline, default is <code>3f</code>
     */
    public float getStrokeWidth() {
        // Unboxes the Float returned by getAttribute, which is 3f unless a width has been set or
        // read.
        return ((Float)getAttribute(STROKE_WIDTH, true)).floatValue();
    }
}
