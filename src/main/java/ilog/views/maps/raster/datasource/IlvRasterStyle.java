package ilog.views.maps.raster.datasource;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvRasterElevationColorModelFactory;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterProperties;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Style of a map layer that contains a
 * {@link ilog.views.maps.raster.IlvRasterAbstractReader IlvRasterAbstractReader}
 */
public class IlvRasterStyle
  extends IlvMapStyle implements StyleListener {

  /**
   * Stream field name of the persisted reader; it is written only when a reader is set.
   */
  private static final String READER_KEY = "reader";

  /**
   * An attribute key for the brightness of the raster. The associated value is
   * a double value.
   * 
   * @see #setBrightness(Double)
   */
  public static final String BRIGHTNESS = "brightness";
  /**
   * An attribute key for the {@link java.awt.image.ColorModel
   * color model of a raster}.
   * 
   * @see #setColorModel(ColorModel)
   */
  public static final String COLORMODEL = "colorModel";
  /**
   * An attribute key for the contrast of the raster. The associated value is a
   * double value.
   * 
   * @see #setContrast(Double)
   */
  public static final String CONTRAST = "contrast";
  /**
   * An attribute key for the saturation of a raster. The saturation is a double
   * value.
   * 
   * @see #setSaturation(Double)
   */
  public static final String SATURATION = "saturation";

  /**
   * The image reader
   */
  protected IlvRasterAbstractReader reader;

  /**
   * Constructor.
   * 
   */
  public IlvRasterStyle() {
    super();
    reader = null;
    // With no reader, the elevation color model is the default.
    setAttribute(COLORMODEL, IlvRasterElevationColorModelFactory
      .makeElevationColorModel());
    initDefaults();
  }

  /**
   * Copy constructor: it shares the same reader, and it takes effective values (defaults included)
   * for color model, brightness, contrast and saturation.
   */
  public IlvRasterStyle(IlvRasterStyle style) {
    super(style);
    this.reader = style.reader;
    setAttribute(COLORMODEL, style.getAttribute(COLORMODEL, true));
    setAttribute(BRIGHTNESS, style.getAttribute(BRIGHTNESS, true));
    setAttribute(CONTRAST, style.getAttribute(CONTRAST, true));
    setAttribute(SATURATION, style.getAttribute(SATURATION, true));
    initDefaults();

  }

  public IlvMapStyle copy() {
    return new IlvRasterStyle(this);
  }

  /**
   * Constructor from an input stream
   * 
   * @param stream
   *          the input stream
   * @throws IlvReadFileException
   */
  public IlvRasterStyle(IlvInputStream stream) throws IlvReadFileException {
    // Every field below is optional in the stream, so older or partial files still load; each
    // missing field leaves the default in place.
    super(stream);
    try {
      reader = (IlvRasterAbstractReader)stream
        .readPersistentObject(READER_KEY);
    } catch (IlvReadFileException ex) {
      // ignore if the field cannot be read
    }
    // Defaults and the style listener are installed before the setters below, so each setter is
    // also pushed to the reader's images.
    initDefaults();
    ColorModel cm = null;
    try {
      // First try the adjustable color model format; if it is found, the plain COLORMODEL field is
      // not read.
      cm = IlvAdjustableDelegateColorModel.readColorModel(stream);
      setColorModel(cm);
      // Called explicitly as well as through the listener, so the reader gets the color model even
      // when the value stays the same.
      setReaderColorModel(getColorModel());
    } catch (IlvFieldNotFoundException e) {
      // ignore if the field does not exist
    }
    try {
      // Fallback to an older format that stores the color model as a persistent object.
      if (cm == null)
        setColorModel((ColorModel)stream
          .readPersistentObject(COLORMODEL));
      setReaderColorModel(getColorModel());
    } catch (IlvFieldNotFoundException e) {
      // if the field does not exist, use the reader or elevation color model
      if (reader != null && reader.getImageCount() > 0)
        setAttribute(
          COLORMODEL,
          reader.getRasterProperties(0).getColorModel().getColorModel());
      else
        setAttribute(
          COLORMODEL,
          IlvRasterElevationColorModelFactory.makeElevationColorModel());
    }
    try {
      setContrast(new Double(stream.readDouble(CONTRAST)));
    } catch (IlvFieldNotFoundException e) {
      // ignore if the field does not exist
    }
    try {
      setSaturation(new Double(stream.readDouble(SATURATION)));
    } catch (IlvFieldNotFoundException e) {
      // ignore if the field does not exist
    }
    try {
      setBrightness(new Double(stream.readDouble(BRIGHTNESS)));
    } catch (IlvFieldNotFoundException e) {
      // ignore if the field does not exist
    }
  }

  @Override
  public void write(IlvOutputStream stream) throws IOException {
    super.write(stream);
    if (reader != null)
      stream.write(READER_KEY, reader);
    // The result of this call is unused; getColorModel() below does the same lookup.
    getAttribute(COLORMODEL, false);
    // Always writes the effective color model, defaults included, while contrast, saturation and
    // brightness are written only when set explicitly.
    IlvAdjustableDelegateColorModel.writeColorModel(getColorModel(), stream);
    Double value = (Double)getAttribute(CONTRAST, false);
    if (value != null)
      stream.write(CONTRAST, (value).doubleValue());
    value = (Double)getAttribute(SATURATION, false);
    if (value != null)
      stream.write(SATURATION, (value).doubleValue());
    value = (Double)getAttribute(BRIGHTNESS, false);
    if (value != null)
      stream.write(BRIGHTNESS, (value).doubleValue());
  }

  @Override
  public int hashCode() {
    // Hashes the explicitly set brightness, saturation and contrast compared in equals.
    Object b = getAttribute(BRIGHTNESS, false);
    Object s = getAttribute(SATURATION, false);
    Object c = getAttribute(CONTRAST, false);
    int h = 17;
    h = 31 * h + (b == null ? 0 : b.hashCode());
    h = 31 * h + (s == null ? 0 : s.hashCode());
    h = 31 * h + (c == null ? 0 : c.hashCode());
    return h;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares only explicitly set brightness, saturation and contrast, so two styles with
    // different color models or readers can be equal.
    if (!(obj instanceof IlvRasterStyle))
      return false;
    IlvRasterStyle other = (IlvRasterStyle)obj;
    boolean res = objectEquals(
      getAttribute(BRIGHTNESS, false),
      other.getAttribute(BRIGHTNESS, false));
    if (!res)
      return false;
    res = objectEquals(
      getAttribute(SATURATION, false),
      other.getAttribute(SATURATION, false));
    if (!res)
      return false;
    res = objectEquals(
      getAttribute(CONTRAST, false),
      other.getAttribute(CONTRAST, false));
    if (!res)
      return false;
    return true;
  }

  /**
   * Constructor
   * 
   * @param reader
   *          the attached reader
   */
  public IlvRasterStyle(IlvRasterAbstractReader reader) {
    // Without a reader, or with zero images, the style falls back to the elevation color model.
    this.reader = reader;
    if (reader != null && reader.getImageCount() > 0)
      setAttribute(
        COLORMODEL,
        reader.getRasterProperties(0).getColorModel().getColorModel());
    else
      setAttribute(
        COLORMODEL,
        IlvRasterElevationColorModelFactory.makeElevationColorModel());
    initDefaults();
  }

  /**
   * Init some default values
   */
  private void initDefaults() {
    // Neutral value 1.0 for brightness, saturation and contrast, used whenever no explicit value
    // is set.
    getDefaultValues().put(BRIGHTNESS, new Double(1.));
    getDefaultValues().put(SATURATION, new Double(1.));
    getDefaultValues().put(CONTRAST, new Double(1.));
    getDefaultValues().put("visibleIn3DView", Boolean.TRUE);
    // The style listens to itself, so every attribute change is forwarded to the reader through
    // styleChanged.
    addStyleListener(this);
  }

  /**
   * Returns the brightness value of the raster.
   * 
   * @return the brightness value of the raster.
   * @see #setBrightness(Double)
   */
  public Double getBrightness() {
    return (Double)getAttribute(BRIGHTNESS, true);
  }

  /**
   * Returns the color model of the raster.
   * 
   * @return the color model of the raster.
   * @see #setColorModel(ColorModel)
   */
  public ColorModel getColorModel() {
    return (ColorModel)getAttribute(COLORMODEL, true);
  }

  /**
   * Returns the contrast of the raster.
   * 
   * @return the contrast of the raster.
   * @see #setContrast(Double)
   */
  public Double getContrast() {
    return (Double)getAttribute(CONTRAST, true);
  }

  /**
   * Returns the saturation of the raster.
   * 
   * @return the saturation of the raster.
   * @see #setSaturation(Double)
   */
  public Double getSaturation() {
    return (Double)getAttribute(SATURATION, true);
  }

  /**
   * Sets the brightness of the raster.
   * 
   * @param brightness
   *          the brightness to set.
   * @see #getBrightness()
   */
  public void setBrightness(Double brightness) {
    setAttribute(BRIGHTNESS, brightness);
  }

  /**
   * Sets the contrast of the raster.
   * 
   * @param contrast
   *          the contrast to set.
   * @see #getContrast()
   */
  public void setContrast(Double contrast) {
    setAttribute(CONTRAST, contrast);
  }

  /**
   * Sets the color model of the raster.
   * 
   * @param colorModel
   *          the color model to set.
   * @see #getColorModel()
   */
  public void setColorModel(ColorModel colorModel) {
    setAttribute(COLORMODEL, colorModel);
  }

  /**
   * Sets the saturation of the raster.
   * 
   * @param saturation
   *          the saturation to set.
   * @see #getSaturation()
   */
  public void setSaturation(Double saturation) {
    setAttribute(SATURATION, saturation);
  }

  @Override
  public void styleChanged(StyleEvent event) {
    // Only values of the expected type are forwarded; a null or wrongly typed new value leaves the
    // reader unchanged.
    if (BRIGHTNESS.equals(event.getAttribute()) &&
        event.getNewValue() instanceof Double)
      setReaderBrightness((Double)event.getNewValue());
    if (SATURATION.equals(event.getAttribute()) &&
        event.getNewValue() instanceof Double)
      setReaderSaturation((Double)event.getNewValue());
    if (CONTRAST.equals(event.getAttribute()) &&
        event.getNewValue() instanceof Double)
      setReaderContrast((Double)event.getNewValue());
    if (COLORMODEL.equals(event.getAttribute()) &&
        event.getNewValue() instanceof ColorModel)
      setReaderColorModel((ColorModel)event.getNewValue());
  }

  /**
   * Update the color model of the reader using this style color models
   * attributes
   * 
   * @param properties
   *          the target raster properties
   */
  public void updateReader(IlvRasterProperties properties) {
    // Uses effective values, so unset attributes apply the 1.0 defaults.
    properties.getColorModel().setBrightness(getBrightness());
    properties.getColorModel().setSaturation(getSaturation());
    properties.getColorModel().setContrast(getContrast());
    properties.getColorModel().setColorModel(getColorModel());
  }

  /**
   * Sets the brightness on the color model of every image of the reader.
   */
  private void setReaderBrightness(Double b) {
    // Each reader setter does nothing while no reader is attached, and otherwise applies to every
    // image of the reader.
    if (reader != null) {
      int count = reader.getImageCount();
      for (int i = 0; i < count; i++)
        reader.getRasterProperties(i).getColorModel().setBrightness(b);
    }
  }

  /**
   * Sets the contrast on the color model of every image of the reader.
   */
  private void setReaderContrast(Double c) {
    if (reader != null) {
      int count = reader.getImageCount();
      for (int i = 0; i < count; i++)
        reader.getRasterProperties(i).getColorModel().setContrast(c);
    }
  }

  /**
   * Sets the color model on the color model of every image of the reader.
   */
  private void setReaderColorModel(ColorModel cm) {
    if (reader != null) {
      int count = reader.getImageCount();
      for (int i = 0; i < count; i++)
        reader.getRasterProperties(i).getColorModel().setColorModel(cm);
    }
  }

  /**
   * Sets the saturation on the color model of every image of the reader.
   */
  private void setReaderSaturation(Double s) {
    if (reader != null) {
      int count = reader.getImageCount();
      for (int i = 0; i < count; i++)
        reader.getRasterProperties(i).getColorModel().setSaturation(s);
    }
  }

}
