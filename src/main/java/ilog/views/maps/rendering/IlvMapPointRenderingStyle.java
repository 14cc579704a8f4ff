package ilog.views.maps.rendering;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;

/**
 * The {@link IlvMapPointRenderer} uses this class to customize the
 * way point objects are rendered.
 * @see IlvMapPointRenderer
 */
public class IlvMapPointRenderingStyle extends IlvMapRenderingStyle {

    private int markerType = 4;
    private int markerSize = 4;
    private Color markerColor = Color.black;
    /**
     * Zero means no character is set.
     */
    private char character = 0;
    private Font font = null;
    private boolean antialiasing = false;
    /**
     * Defaults to black, but a stream lacking a fill entry sets it to null.
     */
    private Paint fillPaint = Color.black;
    private Paint strokePaint;
    private double rotation;
    
    /**
     * Creates an empty rendering style.
     */
    public IlvMapPointRenderingStyle() {}

    /**
     * Reads fields in the order written by write; char, font and both paints are optional.
     */
    public IlvMapPointRenderingStyle(IlvInputStream s)
	throws IlvReadFileException {
	markerType    = s.readInt("markerType");
	markerSize    = s.readInt("markerSize");
	markerColor   = s.readColor("markerColor");
	try {
	    character = (char)s.readInt("char");
	} catch (IlvFieldNotFoundException e) {
	    character = 0;
	}
	try {
	    font = s.readFont("font");
	} catch (IlvFieldNotFoundException e) {
	    font = null;
	}
	antialiasing   = s.readBoolean("antialiasing");
	// A missing fill reads as null rather than the black default, since write omits it only when
	// it is null.
	try {
	    fillPaint = IlvMapGraphicUtility.ReadPaint("fill", s);
	} catch (IlvFieldNotFoundException e) {
	    fillPaint = null;
	} 
	try {
	    strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", s);
	} catch (IlvFieldNotFoundException e) {
	    strokePaint = null;
	} 
	// rotation is always written, so it is read without a fallback.
	rotation = s.readDouble("rotation");
    }

    public void write(IlvOutputStream s) throws IOException {
	s.write("markerType", markerType);
	s.write("markerSize", markerSize);
	s.write("markerColor", markerColor);
	// The char is written as an int field, matching the cast on read.
	s.write("char", character);
	if (font != null)
	    s.write("font", font);
	s.write("antialiasing", antialiasing);
	// Null paints and null fonts are skipped, which the reader turns back into null.
	if (fillPaint != null)
	    IlvMapGraphicUtility.WritePaint("fill",s,fillPaint);
	if (strokePaint != null)
	    IlvMapGraphicUtility.WritePaint("stroke",s,strokePaint);
	s.write("rotation", rotation);
    }

    /**
     * Specifies the shape and the filling appearance of points.
     * By default markerType is set to 4.
     * <p>
     * To customize the outline and filling color of the rendered point, you
     * can use {@link #setFillPaint} or {@link #setStrokePaint}.
     * @see #getMarkerType
     */
    public void setMarkerType(int type) {
	markerType = type;
    }

    /**
     * Returns the rendered point's marker type.
     * @see #setMarkerType
     */
    public int getMarkerType() {
	return markerType;
    }

    /**
     * Specifies the renderer's marker size.
     * By default, the marker size is set to 4.
     * <p> The marker size is the width/height of the marker.
     * @see #getMarkerSize
     */
    public void setMarkerSize(int size) {
	markerSize = size;
    }

    /**
     * Returns the size of the rendered point's marker.
     * @see #setMarkerSize
     */
    public int getMarkerSize() {
	return markerSize;
    }

    /**
     * Specifies the renderer's marker color.
     * By default, the marker color is set to black.
     * @see #getMarkerColor
     */
    public void setMarkerColor(Color c) {
	markerColor = c;
    }

    /**
     * Returns the color of the rendered point's marker.
     * @see #setMarkerColor
     */
    public Color getMarkerColor() {
	return markerColor;
    }

    /**
     * Specifies the renderer's character.
     * By default, the character is set to 0.
     * @see #getChar
     */
    public void setChar(char ch) {
	character = ch;
    }

    /**
     * Returns the renderer's character.
     * @see #setChar
     */
    public char getChar() {
	return character;
    }

    /**
     * Specifies the font used for rendering the character.
     * By default, font is null.
     * @see #getFont
     */
    public void setFont(Font f) {
	font = f;
    }

    /**
     * Returns the font of the character of the rendered point.
     * @see #setFont
     */
    public Font getFont() {
	return font;
    }

    /**
     * Specifies whether to use antialiasing.
     * <p> By default, antialiasing is not used.
     * @see #isAntialiasing
     */
    public void setAntialiasing(boolean b) {
	antialiasing = b;
    }

    /**
     * Indicates whether antialiasing is used.
     * @see #setAntialiasing
     */
    public boolean isAntialiasing() {
	return antialiasing;
    }

    /**
     * Sets the graphics fill paint.
     * @see #getFillPaint
     */
    public void setFillPaint(Paint p) {
	fillPaint = p;
    }

    /**
     * Returns the fill painting.
     * @see #setFillPaint
     */
    public Paint getFillPaint() {
	return fillPaint;
    }

    /**
     * Sets the outline paint.
     * @see #getStrokePaint
     */
    public void setStrokePaint(Paint p) {
	strokePaint = p;
    }

    /**
     * Returns the outlining paint of the rendered point.
     * @see #setStrokePaint
     */
    public Paint getStrokePaint() {
	return strokePaint;
    }

    /**
     * Specifies the rendering style rotation.
     * @see #getRotation
     */
    public void setRotation(double angle) {
	rotation = angle;
    }

    /**
     * Returns the rendering style rotation.
     * @see #setRotation
     */
    public double getRotation() {
	return rotation;
    }
}
