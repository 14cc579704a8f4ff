package ilog.views.maps.rendering;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.java2d.IlvPattern;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;

/**
 * A <code>IlvMapAreaRenderingStyle</code> can be used to specify how an area is drawn 
 * (painted).
 * @see IlvMapAreaRenderer
 * @see #setDrawingStroke
 * @see #isDrawingStroke
 * @see #setFillPattern
 * @see #getFillPattern
 * @see #setFillingObject
 * @see #isFillingObject
 * @see #setLineRenderingStyle
 * @see #getLineRenderingStyle
 */
public class IlvMapAreaRenderingStyle extends IlvMapRenderingStyle {

    private boolean fillingObject = true;
    private boolean drawingStroke = false;
    private IlvPattern fillPattern = null;
    private IlvMapLineRenderingStyle lineRenderingStyle = null;
    private Color fillColor;
    private boolean paintAbsolute = false;
    private boolean paintZoomed = false;
    private Paint paint = null;

    /**
     * Constructs an IlvMapAreaRenderingStyle. 
     * This method simply calls <code>super()</code>.
     * @see #IlvMapAreaRenderingStyle(IlvInputStream)
     */
    public IlvMapAreaRenderingStyle() {
    }

    /**
     * Writes the style to the specified output stream.
     * @see #IlvMapAreaRenderingStyle(IlvInputStream)
     */ 
    public void write(IlvOutputStream os) throws IOException {
        // Written in the same order that the stream constructor reads them back.
        os.write("fill", fillingObject);
        os.write("stroke", drawingStroke);
        // Null-valued optional fields are omitted. The reader treats a missing field as null or
        // false.
        if (fillColor != null) {
      os.write("fillColor", fillColor);
        }
        if (fillPattern != null)
            os.write("pattern", fillPattern);
        if (lineRenderingStyle != null) {
          os.write("lineRenderingStyle", lineRenderingStyle);
        }
        if (paint != null) {
            writePaint(os, paint);
        }
        os.write("paintAbsolute" , paintAbsolute);
        os.write("paintZoomed" , paintZoomed);
    }

    /**
     * Constructs an IlvMapAreaRenderingStyle from an input stream. <br>
     * The method reads successively in the input stream
     * these properties: 
     * <ol>
     *   <li>"fill": Boolean
     *   <li>"stroke": Boolean
     *   <li>"fillColor": Color
     *   <li>"pattern": IlvPattern
     *   <li>"lineRenderingStyle": A subclass of the object IlvMapLineRenderingStyle
     *   <li>the paint
     *   <li>"paintAbsolute": Boolean
     *   <li>"paintZoomed": Boolean
     * </ol>
     * These properties are documented with the get and set accessor methods they
     * control.
     * @param is the input stream reading the file containing the renderer
     * @exception ilog.views.io.IlvReadFileException This exception is thrown
     * if an error occurs while reading the file.
     * @see #IlvMapAreaRenderingStyle()
     */ 
    public IlvMapAreaRenderingStyle(IlvInputStream is)
    throws IlvReadFileException {
    	// "fill" and "stroke" must be present: unlike the later fields, they are read without a
    	// fallback.
    	fillingObject = is.readBoolean("fill");
    	drawingStroke = is.readBoolean("stroke");
    	try {
    		// When absent, fillColor keeps its initial null.
    		fillColor = is.readColor("fillColor");
    	} catch (IlvFieldNotFoundException e) {
    	}
    	try {
    		fillPattern = is.readPattern("pattern");
    	} catch (IlvFieldNotFoundException e) {
    		fillPattern = null;
    	}
    	try {
    		// The cast fails if the stored object is not an IlvMapLineRenderingStyle.
    		lineRenderingStyle = (IlvMapLineRenderingStyle) 
    		is.readPersistentObject("lineRenderingStyle");
    	} catch (IlvFieldNotFoundException e) {
    		lineRenderingStyle = null;
    	}
        try {
            paint = readPaint(is);
        } catch (IlvFieldNotFoundException e) {
            paint = null;
        }
        try {
            paintAbsolute = is.readBoolean("paintAbsolute");
        } catch (IlvFieldNotFoundException e) {
            paintAbsolute = false;
        }
        try {
            paintZoomed = is.readBoolean("paintZoomed");
        } catch (IlvFieldNotFoundException e) {
            paintZoomed = false;
        }
    }

   /**
    * Sets the fill color value.
    * @param fillColor A <code>color</code> value to be applied to the area.
    * @see #getFillColor
    */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }
    
    /**
     * Returns the fill color value.
     * @see #setFillColor
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * Sets the paint.
     * @see #getPaint
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }
    
    /**
     * Returns the paint.
     * @see #setPaint
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * Returns how paint is applied.
     * @see #setPaintZoomed
     */
    public boolean isPaintZoomed() {
        return paintZoomed;
    }

    /**
     * Sets how paint is applied.
     * @see #isPaintZoomed
     */
    public void setPaintZoomed(boolean paintZoomed) {
        this.paintZoomed = paintZoomed;
    }

    /**
     * Not implemented.
     * @return an absolute paint style.
     * @see #setPaintAbsolute
     */
    public boolean isPaintAbsolute() {
        return paintAbsolute;
    }

    /**
     * Not implemented. The value is always reset to <code>false</code>.
     * @see #isPaintAbsolute
     */
    public void setPaintAbsolute(boolean paintAbsolute) {
        // The argument is ignored and the field is always set to false. Only the stream
        // constructor can set it to true.
        this.paintAbsolute = false;
    }
    
    /**
     * Sets a value specifying whether the object will be filled with 
     * its pattern.
     * @see #isFillingObject
     */
    public void setFillingObject(boolean flag) {
        fillingObject = flag;
    }

    /**
     * Returns a value specifying whether the object will be filled with 
     * its pattern.
     * @see #setFillingObject
     */
    public boolean isFillingObject() {
        return fillingObject;
    }

    /**
     * Sets a value specifying whether the object shape will be drawn.
     * @see #isDrawingStroke
     */
    public void setDrawingStroke(boolean flag){
        drawingStroke = flag;
    }
    
    /**
     * Returns a value specifying whether the object shape will be drawn.
     * @see #setDrawingStroke
     */
    public boolean isDrawingStroke() {
        return drawingStroke;
    }

    /**
     * Sets the fill pattern for the area.
     * @see #getFillPattern
     */
    public void setFillPattern(IlvPattern fillPattern) {
        this.fillPattern = fillPattern;
    }

    /**
     * Returns the fill pattern for the area.
     * @see #setFillPattern
     */
    public IlvPattern getFillPattern() {
        return fillPattern;
    }

    /**
     * Sets the line rendering style.
     * @see #getLineRenderingStyle
     */
    public void setLineRenderingStyle(IlvMapLineRenderingStyle lineRenderingStyle) {
        this.lineRenderingStyle = lineRenderingStyle;
    }
    
    /**
     * Returns the line rendering style, creating a default one if none is set.
     * @see #setLineRenderingStyle
     */
    public IlvMapLineRenderingStyle getLineRenderingStyle() {
      // Created on first access and stored. After that, the getter never returns null and write
      // always outputs this style.
      if(lineRenderingStyle == null) {
        lineRenderingStyle = new IlvMapLineRenderingStyle();
      }
      return lineRenderingStyle;
    }
}
