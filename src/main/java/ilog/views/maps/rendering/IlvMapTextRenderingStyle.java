package ilog.views.maps.rendering;

import ilog.views.IlvToolkit;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;

/**
 * Default implementation of IlvTextRenderingStyle.
 * 
 */
public class IlvMapTextRenderingStyle extends IlvMapRenderingStyle {
	  private Paint backgroundPaint = null;
	  private Paint strokePaint = null;
	  private Paint fillPaint = Color.black;
	  private Paint framePaint = null;
	  private int alignment = 2;
	  private float interline = 1;
	  private Font font = IlvToolkit.defaultFont;
	  private int attachment = 16;
	  private boolean antialiasing = false;
	  /**
	   * The scaling factor applied to the labels.
	   * A value less or equal to 0 makes {@link #getScaleFactor} return 1.
	   */
	  private float scale = 0.000001f;

	  private int maximumHeight = Integer.MAX_VALUE;
	  private int minimumHeight = 0;
	  private int innerMargin = 0;
	  private double angle = 0;

	  /**
	   * Creates a new IlvTextRenderingStyle with default parameters.
	   */
	  public IlvMapTextRenderingStyle() {
		  super();
	  }

	  /**
	   * Creates a new IlvTextRenderingStyle with an input stream
	   * @param is The file descriptor
	   */
	  public IlvMapTextRenderingStyle(IlvInputStream is) throws IlvReadFileException {
	    try {
	      // A missing paint field leaves that paint null, which matches write, since write skips
	      // null paints.
	      backgroundPaint = IlvMapGraphicUtility.ReadPaint("background", is);
	    } catch (IlvFieldNotFoundException e) {
	      backgroundPaint = null;
	    }
	    try {
	      strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", is);
	    } catch (IlvFieldNotFoundException e) {
	      strokePaint = null;
	    }
	    try {
	      // When "fill" is absent the fill paint becomes null here, not the black default used by
	      // the no-argument constructor.
	      fillPaint = IlvMapGraphicUtility.ReadPaint("fill", is);
	    } catch (IlvFieldNotFoundException e) {
	      fillPaint = null;
	    }
	    try {
	      framePaint = IlvMapGraphicUtility.ReadPaint("frame", is);
	    } catch (IlvFieldNotFoundException e) {
	      framePaint = null;
	    }
	    // The other fields have no fallback, so a stream without any one of them makes the
	    // constructor fail.
	    alignment = is.readInt("alignment");
	    interline = is.readFloat("interline");
	    font = is.readFont("font");
	    attachment = is.readInt("attachment");
	    antialiasing = is.readBoolean("antialiasing");
	    // The angle is neither read nor written, so a restored style always has an angle of 0.
	    scale = is.readFloat("scale");
	    maximumHeight = is.readInt("maximumHeight");
	    minimumHeight = is.readInt("minimumHeight");
	    innerMargin = is.readInt("innerMargin");
	  }

	  /**
	   * Saves this IlvTextRenderingStyle into the specified output stream.
	   * 
	   * @param os The output stream.
	   */
	  public void write(IlvOutputStream os) throws IOException {
	    // Null paints are left out of the stream; the reading constructor turns each missing paint
	    // back into null.
	    if (backgroundPaint != null) {
	      IlvMapGraphicUtility.WritePaint("background", os, backgroundPaint);
	    }
	    if (strokePaint != null) {
	      IlvMapGraphicUtility.WritePaint("stroke", os, strokePaint);
	    }
	    if (fillPaint != null) {
	      IlvMapGraphicUtility.WritePaint("fill", os, fillPaint);
	    }
	    if (framePaint != null) {
	      IlvMapGraphicUtility.WritePaint("frame", os, framePaint);
	    }
	    // Field names written here must match the names read by the stream constructor.
	    os.write("alignment", alignment);
	    os.write("interline", interline);
	    os.write("font", font);
	    os.write("attachment", attachment);
	    os.write("antialiasing", antialiasing);
	    os.write("scale", scale);
	    os.write("maximumHeight", maximumHeight);
	    os.write("minimumHeight", minimumHeight);
	    os.write("innerMargin", innerMargin);
	  }

	  /**
	   * Sets the background paint to use to draw the text.
	   * 
	   * @param backgroundPaint The background paint to use.
	   */
	  public void setBackgroundPaint(Paint backgroundPaint) {
	    this.backgroundPaint = backgroundPaint;
	  }

	  /**
	   * Returns the background paint used to draw the text.
	   * 
	   * @return The currently used background paint.
	   */
	  public Paint getBackgroundPaint() {
	    return backgroundPaint;
	  }

	  /**
	   * Sets the fill paint to use to draw the text.
	   * 
	   * @param fillPaint The fill paint to use.
	   */
	  public void setFillPaint(Paint fillPaint) {
	    this.fillPaint = fillPaint;
	  }

	  /**
	   * Returns the fill paint used to draw the text.
	   * 
	   * @return The currently used fill paint.
	   */
	  public Paint getFillPaint() {
	    return fillPaint;
	  }

	  /**
	   * Sets the stroke paint to use to draw the text.
	   * 
	   * @param strokePaint The stroke paint to use.
	   */
	  public void setStrokePaint(Paint strokePaint) {
	    this.strokePaint = strokePaint;
	  }

	  /**
	   * Returns the stroke paint used to draw the text.
	   * 
	   * @return The currently used stroke paint.
	   */
	  public Paint getStrokePaint() {
	    return strokePaint;
	  }

	  /**
	   * Sets the frame paint to use to draw the text.
	   * 
	   * @param framePaint The frame paint to use.
	   */
	  public void setFramePaint(Paint framePaint) {
	    this.framePaint = framePaint;
	  }

	  /**
	   * Returns the frame paint used to draw the text.
	   * 
	   * @return The currently used frame paint.
	   */
	  public Paint getFramePaint() {
	    return framePaint;
	  }

	  /**
	   * Sets the alignment to use to draw the text.
	   * 
	   * @param alignment The alignment to use.
	   * 
	   * @see ilog.views.maps.graphic.IlvMapLabel
	   */
	  public void setAlignment(int alignment) {
	    this.alignment = alignment;
	  }

	  /**
	   * Returns the alignment used to draw the text.
	   * 
	   * @return The currently used alignment.
	   */
	  public int getAlignment() {
	    return alignment;
	  }

	  /**
	   * Sets the font to draw the text.
	   * 
	   * Default is: IlvToolkit.defaultFont.
	   * 
	   * @param font The font to use.
	   */
	  public void setFont(Font font) {
	    this.font = font;
	  }

	  /**
	   * Returns the font used to draw the text.
	   * 
	   * @return The currently used font.
	   */
	  public Font getFont() {
	    return font;
	  }

	  /**
	   * Defines the interline (distance between the lines) of the text.
	   * 
	   * @param interline The interline to use.
	   */
	  public void setInterline(float interline) {
	    this.interline = interline;
	  }

	  /**
	   * Returns the interline used to draw the text.
	   * 
	   * @return The currently used interline.
	   */
	  public float getInterline() {
	    return interline;
	  }

	  /**
	   * Defines the attachment of the text.
	   * 
	   * @param attachment The attachment to use.
	   */
	  public void setAttachment(int attachment) {
	    this.attachment = attachment;
	  }

	  /**
	   * Returns the attachment used to draw the text.
	   * 
	   * @return The attachment.
	   */
	  public int getAttachment() {
	    return attachment;
	  }

	  /**
	   * Defines the maximum height of the text.
	   * 
	   * Default is Integer.MAX_VALUE.
	   * 
	   * @param maximumHeight The maximumHeight to use.
	   */
	  public void setMaximumHeight(int maximumHeight) {
	    this.maximumHeight = maximumHeight;
	  }

	  /**
	   * Returns the maximum height of the text.
	   * 
	   * @return The maximumHeight.
	   */
	  public int getMaximumHeight() {
	    return maximumHeight;
	  }

	  /**
	   * Defines the minimum height of the text.
	   * 
	   * Default is 0.
	   * 
	   * @param minimumHeight The minimumHeight to use.
	   */
	  public void setMinimumHeight(int minimumHeight) {
	    this.minimumHeight = minimumHeight;
	  }

	  /**
	   * Returns the minimum height of the text.
	   * 
	   * @return The minimumHeight.
	   */
	  public int getMinimumHeight() {
	    return minimumHeight;
	  }

	  /**
	   * Sets the scaling factor applied to the labels.
	   * 
	   * @param scale
	   *          determines the scaling factor applied to the labels.
	   */
	  public void setScale(float scale) {
	    this.scale = scale;
	  }

	  /**
	   * Returns the scaling factor applied to the labels
	   * 
	   * @return The scaling factor.
	   */
	  public float getScale() {
	    return scale;
	  }

	  /**
	   * Returns the scale factor.
	   * 
	   * This scale factor used is depending on the {@link #getScale() scale}
	   * property and the CoordinateSystem. If the scale is less or equal zero,
	   * this method will return <code>1.0</code>.
	   * 
	   * @param cs the CoordinateSystem of the map view.
	   */
	  public double getScaleFactor(IlvCoordinateSystem cs) {
	    // A scale of 0 or below turns scaling off, and so does a missing coordinate system or
	    // linear unit; in each case the factor is 1.
	    if (scale <= 0) {
	      return 1;
	    }
	    // Convert the target unit.
	    if (cs == null) {
	      return 1;
	    }
	    IlvLinearUnit unit = IlvProjectionUtil.GetLinearUnit(cs);
	    if (unit == null) {
	      return 1;
	    }
	    // Size of one typographic point, in meters.
	    double fontSizeM = 0.00035277777777777776;
	    // The first factor is the map length, in the system's unit, that one point covers at scale
	    // 1:(1/scale); the second turns a point into screen pixels. For example, with meters,
	    // scale 0.000001 and a 0.25 mm pixel, this gives 352.78 * 1.4111, about 497.8.
	    return unit.fromMeters(fontSizeM / scale) * (1000.0 * fontSizeM / IlvScaleController.GetScreenPixelSizeMM());
	  }

	  /**
	   * Defines whether the text is drawn with antialiasing or not.
	   * 
	   * @param antialiasing
	   *          <code>true</code> to use antialiasing, <code>false</code>
	   *          otherwise
	   */
	  public void setAntialiasing(boolean antialiasing) {
	    this.antialiasing = antialiasing;
	  }

	  /**
	   * Tells whether the text is displayed with antialiasing or not.
	   * 
	   * @return <code>true</code> if the text should be drawn with antialiasing.
	   */
	  public boolean isAntialiasing() {
		  return antialiasing;
	  }

	  /**
	   * Returns the margins around the text.
	   * 
	   * @return the inner margins.
	   * @see #setInnerMargin(int)
	   */
	  public int getInnerMargin() {
	    return innerMargin;
	  }

	  /**
	   * Sets the margins around the text.
	   * 
	   * Default is 0.
	   * 
	   * @param margin the number of pixels used as margin.
	   */
	  public void setInnerMargin(int margin) {
	    innerMargin = margin;
	  }
	  
	  /**
	   * The angle is set and read here only; createText does not copy it onto the label.
	   */
	  public void setAngle(double angle) {
		  this.angle = angle;
	  }
	  
	  public double getAngle() {
		  return angle;
	  }
}
