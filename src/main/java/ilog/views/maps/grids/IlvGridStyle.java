package ilog.views.maps.grids;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

/**
 * Represents the appearance of a grid in the map.
 * 
 */
public class IlvGridStyle extends IlvMapStyle {

    /**
     * The color to draw the grid.
     */
    public static final String GRID_COLOR = "gridColor";

    /**
     * The color to draw the grid annotations.
     */
    public static final String TEXT_COLOR = "textColor";

    /**
     * The color to draw the grid annotations outline.
     */
    public static final String TEXT_OUTLINE_COLOR = "textOutlineColor";

    /**
     * The font to draw the grid annotations.
     */
    public static final String TEXT_FONT = "textFont";

    /**
     * Constructs an IlvGridStyle object used to specify the appearance of a
     * grid.
     * 
     * @param stream The IlvInputStream from which to read the style information.
     * @throws IlvReadFileException When the reading of the object from stream failed.
     */
    public IlvGridStyle(IlvInputStream stream) throws IlvReadFileException {
        // Defaults are installed after the superclass has read its own fields, so any value found
        // in the stream below overrides the default rather than being overwritten by it.
        super(stream);
        initDefaults();
        try {
            // Each field sits in its own try block so that one that is absent leaves only that
            // attribute at its default and the remaining fields are still read.
            setGridColor(stream.readColor(GRID_COLOR));
        } catch (IlvFieldNotFoundException e) {
            // Field is optional.
        }
        try {
            setTextColor(stream.readColor(TEXT_COLOR));
        } catch (IlvFieldNotFoundException e) {
            // Field is optional.
        }
        try {
            setTextFont(stream.readFont(TEXT_FONT));
        } catch (IlvFieldNotFoundException e) {
            // Field is optional.
        }
        try {
            setTextOutlineColor(stream.readColor(TEXT_OUTLINE_COLOR));
        } catch (IlvFieldNotFoundException e) {
            // Field is optional.
        }
    }

    /**
     * Writes the style information.
     * 
     * @param stream The IlvOutputStream in which to write the style information.
     * @throws IOException When the writing of the object to stream failed.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // Passing false appears to read only the value set on this style, so attributes left at
        // their defaults are not written and come back from initDefaults when the style is read
        // again.
        Color value = (Color) getAttribute(GRID_COLOR, false);
        if (value != null) {
            stream.write(GRID_COLOR, value);
        }
        value = (Color) getAttribute(TEXT_COLOR, false);
        if (value != null) {
            stream.write(TEXT_COLOR, value);
        }
        Font value1 = (Font) getAttribute(TEXT_FONT, false);
        if (value1 != null) {
            stream.write(TEXT_FONT, value1);
        }
        value = (Color) getAttribute(TEXT_OUTLINE_COLOR, false);
        if (value != null) {
            stream.write(TEXT_OUTLINE_COLOR, value);
        }
    }

    /**
     * Creates a new instance of IlvGridStyle using the default style.
     */
    public IlvGridStyle() {
        initDefaults();
    }

    /**
     * Creates a new instance by copying the specified style.
     * 
     * @param source The source style.
     */
    public IlvGridStyle(IlvGridStyle source) {
        // The attributes are copied without defaults, so the copy keeps the same mix of set and
        // defaulted values as the source, and equals still holds between them.
        super(source);
        initDefaults();
        setAttribute(GRID_COLOR, source.getAttribute(GRID_COLOR, false));
        setAttribute(TEXT_COLOR, source.getAttribute(TEXT_COLOR, false));
        setAttribute(TEXT_FONT, source.getAttribute(TEXT_FONT, false));
        setAttribute(TEXT_OUTLINE_COLOR, source.getAttribute(
                TEXT_OUTLINE_COLOR, false));
    }

    /**
     * @see ilog.views.maps.graphic.style.IlvMapStyle#copy()
     */
    public IlvMapStyle copy() {
        return new IlvGridStyle(this);
    }

    /**
     * Compares the grid style with the supplied object.
     * 
     * @param other
     *            The object to compare.
     * @return true if equals the other style.
     */
    public boolean equals(Object other) {
        // The instanceof test also rejects null, and the superclass comparison runs first, so
        // inherited attributes must match as well.
        if (!super.equals(other) || !(other instanceof IlvGridStyle)) {
            return false;
        }
        IlvGridStyle style = (IlvGridStyle) other;
        // Only explicitly set values are compared, so a style that leaves an attribute at its
        // default differs from one that sets the same value explicitly.
        if (!objectEquals(getAttribute(GRID_COLOR, false),
                style.getAttribute(GRID_COLOR, false))) {
            return false;
        }
        if (!objectEquals(getAttribute(TEXT_COLOR, false),
                style.getAttribute(TEXT_COLOR, false))) {
            return false;
        }
        if (!objectEquals(getAttribute(TEXT_FONT, false),
                style.getAttribute(TEXT_FONT, false))) {
            return false;
        }
        if (!objectEquals(getAttribute(TEXT_OUTLINE_COLOR, false),
                style.getAttribute(TEXT_OUTLINE_COLOR, false))) {
            return false;
        }
        return true;
    }

    /**
     * Every constructor calls this, including the stream and copy constructors, so each getter
     * that falls back to defaults finds a value for all four keys.
     */
    private void initDefaults() {
        getDefaultValues().put(GRID_COLOR, Color.darkGray);
        getDefaultValues().put(TEXT_COLOR, new Color(0, 0, 200));
        getDefaultValues().put(TEXT_OUTLINE_COLOR, Color.white);
        getDefaultValues().put(TEXT_FONT, new Font("Dialog", Font.PLAIN, 14));
    }

    /**
     * Retrieves the color used to draw the grid.
     * 
     * @return The color used to draw the grid.
     */
    public Color getGridColor() {
        // Passing true falls back to the default table, so after construction this returns the
        // value in initDefaults (dark gray) until a color is set.
        return (Color) getAttribute(GRID_COLOR, true);
    }

    /**
     * Sets the color used to draw the grid.
     * 
     * @param value
     *            The color used to draw the grid.
     */
    public void setGridColor(Color value) {
        setAttribute(GRID_COLOR, value);
    }

    /**
     * Retrieves the color used to draw the text.
     * 
     * @return The color used to draw the text.
     */
    public Color getTextColor() {
        return (Color) getAttribute(TEXT_COLOR, true);
    }

    /**
     * Sets the color used to draw the text outline.
     * 
     * @param value
     *            The color used to draw the text outline.
     */
    public void setTextOutlineColor(Color value) {
        setAttribute(TEXT_OUTLINE_COLOR, value);
    }

    /**
     * Retrieves the color used to draw the text outline.
     * 
     * @return The color used to draw the text outline.
     */
    public Color getTextOutlineColor() {
        return (Color) getAttribute(TEXT_OUTLINE_COLOR, true);
    }

    /**
     * Sets the color used to draw the text.
     * 
     * @param value
     *            The color used to draw the text.
     */
    public void setTextColor(Color value) {
        setAttribute(TEXT_COLOR, value);
    }

    /**
     * Retrieves the font used to draw the text.
     * 
     * @return The font used to draw the text.
     */
    public Font getTextFont() {
        return (Font) getAttribute(TEXT_FONT, true);
    }

    /**
     * Sets the font used to draw the text.
     * 
     * @param value
     *            The font used to draw the text.
     */
    public void setTextFont(Font value) {
        setAttribute(TEXT_FONT, value);
    }
}
