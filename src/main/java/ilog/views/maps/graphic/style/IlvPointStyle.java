package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.IlvImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class IlvPointStyle extends IlvMapStyle {
  /**
   * The Foreground attribute.
   * @see #setForeground(java.awt.Color)
   */
  public final static String FOREGROUND = "foreground";

  /**
   * The MarkerSize attribute.
   * @see #setSize(int)
   */
  public final static String MARKER_SIZE = "size";

  /**
   * The MarkerType attribute.
   * @see #setType(int)
   */
  public final static String MARKER_TYPE = "type";

  /**
   * The MarkerChar attribute. This attribute is only relevant when the
   * marker type is {@link ilog.views.maps.graphic.IlvMarker#CHARACTER}.
   * @see #setChar(char)
   * @see #setType(int)
   */
  public final static String MARKER_CHAR = "char";

  /**
   * The MarkerFont attribute. This attribute is only relevant when the
   * marker type is {@link ilog.views.maps.graphic.IlvMarker#CHARACTER}.
   * @see #setFont(java.awt.Font)
   * @see #setType(int)
   */
  public final static String MARKER_FONT = "font";

  /**
   * The MarkerImage attribute. This attribute is only relevant when the
   * marker type is {@link ilog.views.maps.graphic.IlvMarker#IMAGE}.
   * @see #setImage(java.awt.Image)
   * @see #setType(int)
   */
  public final static String MARKER_IMAGE = "image";

  /**
   * The MarkerImageSource attribute. This attribute is only relevant when the
   * marker type is {@link ilog.views.maps.graphic.IlvMarker#IMAGE}.
   * It is used to load an image, and works together with
   * setImage.
   * @see #setImageSource(String)
   * @see #setType(int)
   */
  public final static String MARKER_IMAGE_SOURCE = "imageSource";

  /**
   * Constructs a point style by reading its definition
   * from an input stream.
   * @param stream The input stream from which the point style
   * must be read.
   * @exception IlvReadFileException when reading fails.
   */
  public IlvPointStyle(IlvInputStream stream) throws IlvReadFileException {
    super(stream);
    // Defaults go in before any field is read, so a field missing from the stream falls back to
    // them through the getters.
    initDefaults();
    try {
      // Each attribute is read in its own try block, so a missing field leaves the default and the
      // rest still load.
      Color foreground = stream.readColor(FOREGROUND);
      setForeground(foreground);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      int size = stream.readInt(MARKER_SIZE);
      setSize(size);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      int type = stream.readInt(MARKER_TYPE);
      setType(type);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      Font font = stream.readFont(MARKER_FONT);
      setFont(font);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      // The character is read as an int to match how write stores it, then narrowed back to a
      // char.
      int c = stream.readInt(MARKER_CHAR);
      setChar((char) c);
    } catch (IlvFieldNotFoundException e) {
    }
    try {
      // Only the image source is read back; an image given through setImage is never stored in the
      // stream.
      String imageSource = stream.readString(MARKER_IMAGE_SOURCE);
      setImageSource(imageSource);
    } catch (IlvFieldNotFoundException e) {
    }
  }

  /**
   * Writes only explicitly set attributes (getAttribute with false), so defaults are not saved and
   * take effect again on reading.
   */
  public void write(IlvOutputStream stream) throws IOException {
    super.write(stream);
    // Write attribute values.
    Color foreground = (Color) getAttribute(FOREGROUND, false);
    if (foreground != null)
      stream.write(FOREGROUND, foreground);
    Integer size = (Integer) getAttribute(MARKER_SIZE, false);
    if (size != null)
      stream.write(MARKER_SIZE, size.intValue());
    Integer type = (Integer) getAttribute(MARKER_TYPE, false);
    if (type != null)
      stream.write(MARKER_TYPE, type.intValue());
    Font font = (Font) getAttribute(MARKER_FONT, false);
    if (font != null)
      stream.write(MARKER_FONT, font);
    Character c = (Character) getAttribute(MARKER_CHAR, false);
    if (c != null)
      stream.write(MARKER_CHAR, c.charValue());
    String imageSource = (String) getAttribute(MARKER_IMAGE_SOURCE, false);
    if (imageSource != null)
      stream.write(MARKER_IMAGE_SOURCE, imageSource);
  }

  /**
   * Constructs a generic empty point style.
   */
  public IlvPointStyle() {
    super();
    initDefaults();
  }

  /**
   * Copy constructor
   */
  public IlvPointStyle(IlvPointStyle style) {
    // The cached image is not copied, so a copy loads its image again from the image source.
    super(style);
    initDefaults();
    // Copy attribute values.
    setAttribute(FOREGROUND, style.getAttribute(FOREGROUND, false));
    setAttribute(MARKER_SIZE, style.getAttribute(MARKER_SIZE, false));
    setAttribute(MARKER_TYPE, style.getAttribute(MARKER_TYPE, false));
    setAttribute(MARKER_FONT, style.getAttribute(MARKER_FONT, false));
    setAttribute(MARKER_CHAR, style.getAttribute(MARKER_CHAR, false));
    setAttribute(MARKER_IMAGE_SOURCE, style.getAttribute(MARKER_IMAGE_SOURCE, false));
  }

  /**
   * Returns a copy of this point style.
   * @return A copy of this point style.
   */
  public IlvMapStyle copy() {
    return new IlvPointStyle(this);
  }

  /**
   * Returns the hash code of this style.
   * Points with the same style will have the same hash code.
   */
  public int hashCode() {
    // Leaves hashing to the superclass; equals only adds checks, so styles that compare equal
    // still share a hash code.
    return super.hashCode();
  }

  /**
   * Indicates whether this style is equal to another style.
   * Returns <code>true</code> if the other style is also a point style
   * and has the same attribute values as this one.
   * @param object The style to compare with.
   */
  public boolean equals(Object object) {
    if (!super.equals(object))
      return false;
    if (!(object instanceof IlvPointStyle))
      return false;

    IlvPointStyle other =
        (IlvPointStyle) object;

    // Check attribute values.
    if (!objectEquals(getAttribute(FOREGROUND, false),
                      other.getAttribute(FOREGROUND, false))) 
      return false;
    if (!objectEquals(getAttribute(MARKER_SIZE, false),
                      other.getAttribute(MARKER_SIZE, false))) 
      return false;
    if (!objectEquals(getAttribute(MARKER_TYPE, false),
                      other.getAttribute(MARKER_TYPE, false))) 
      return false;
    if (!objectEquals(getAttribute(MARKER_FONT, false),
                      other.getAttribute(MARKER_FONT, false))) 
      return false;
    if (!objectEquals(getAttribute(MARKER_CHAR, false),
                      other.getAttribute(MARKER_CHAR, false))) 
      return false;
    return true;
  }

  /**
   * Defaults are consulted only when an attribute is asked for with true; an explicitly set value,
   * even null, is kept apart from them.
   */
  private void initDefaults() {
    getDefaultValues().put(FOREGROUND, Color.black);
    // Default marker size is 2 and default marker type is 1.
    getDefaultValues().put(MARKER_SIZE, new Integer(2));
    getDefaultValues().put(MARKER_TYPE,
                           new Integer(1));
    getDefaultValues().put(MARKER_CHAR, new Character('a'));
    getDefaultValues().put(MARKER_FONT,
                           new Font("Dialog", Font.PLAIN, 12));
    // The default image source is "." rather than empty, so getImage still attempts to load it
    // unless "" is set.
    getDefaultValues().put(MARKER_IMAGE_SOURCE, ".");
  }

  /**
   * Gets the foreground color associated with the graphic objects
   * labeled with this style.
   * @return The foreground color associated with the graphic objects
   * labeled with this style.
   */
  public Color getForeground() {
    return (Color) getAttribute(FOREGROUND, true);
  }

  /**
   * Sets the foreground color associated with the graphic objects
   * labeled with this style.
   * @param c The foreground color associated with the graphic objects
   * labeled with this style.
   */
  public void setForeground(Color c) {
    setAttribute(FOREGROUND, c);
  }

  /**
   * Gets the size associated with the graphic objects
   * labeled with this style.
   * @return The size associated with the graphic objects
   * labeled with this style.
   */
  public int getSize() {
    // Unboxing is safe only while a default exists; setting a null size would make this throw.
    Integer value = (Integer) getAttribute(MARKER_SIZE, true);
    return value.intValue();
  }

  /**
   * Sets the size associated with the graphic objects
   * labeled with this style.
   * @param size The size associated with the graphic objects
   * labeled with this style.
   */
  public void setSize(int size) {
    setAttribute(MARKER_SIZE, new Integer(size));
  }

  /**
   * Gets the marker type associated with the graphic objects
   * labeled with this style.
   * @return The marker type associated with the graphic objects
   * labeled with this style.
   * @see ilog.views.maps.graphic.IlvMarker#CIRCLE
   */
  public int getType() {
    Integer value = (Integer) getAttribute(MARKER_TYPE, true);
    return value.intValue();
  }

  /**
   * Sets the marker type associated with the graphic objects
   * labeled with this style.
   * @param type The marker type associated with the graphic objects
   * labeled with this style.
   * @see ilog.views.maps.graphic.IlvMarker#CIRCLE
   */
  public void setType(int type) {
    setAttribute(MARKER_TYPE, new Integer(type));
  }

  /**
   * Gets the font associated with the graphic objects
   * labeled with this style. This property is only relevant when the
   * type of marker is {@link ilog.views.maps.graphic.IlvMarker#CHARACTER}.
   * @return The font associated with the graphic objects
   * labeled with this style.
   */
  public Font getFont() {
    return (Font) getAttribute(MARKER_FONT, true);
  }

  /**
   * Sets the font associated with the graphic objects
   * labeled with this style. This property is only relevant when the
   * type of marker is
   * {@link ilog.views.maps.graphic.IlvMarker#CHARACTER}.
   * @param font The font associated with the graphic objects
   * labeled with this style.
   */
  public void setFont(Font font) {
    setAttribute(MARKER_FONT, font);
  }

  /**
   * Gets the character associated with the graphic objects
   * labeled with this style. This property is only relevant when the
   * type of marker is
   * {@link ilog.views.maps.graphic.IlvMarker#CHARACTER}.
   * @return The character associated with the graphic objects
   * labeled with this style.
   */
  public char getChar() {
    Character c = (Character) getAttribute(MARKER_CHAR, true);
    return c.charValue();
  }

  /**
   * Sets the character associated with the graphic objects
   * labeled with this style. This property is only relevant when the
   * type of marker is
   * {@link ilog.views.maps.graphic.IlvMarker#CHARACTER}.
   * @param c The character associated with the graphic objects
   * labeled with this style.
   */
  public void setChar(char c) {
    setAttribute(MARKER_CHAR, new Character(c));
  }

  /**
   * Gets the url of the image associated with the graphic objects
   * labeled with this style.  This property is only relevant when
   * the type of marker is {@link ilog.views.maps.graphic.IlvMarker#IMAGE}.
   * @return The image for the graphic objects labeled with this
   * style.
   */
  public String getImageSource() {
    return (String) getAttribute(MARKER_IMAGE_SOURCE, true);
  }

  /**
   * Sets the url of the image associated with the graphic objects
   * labeled with this style. This property is only relevant when
   * the type of marker is {@link ilog.views.maps.graphic.IlvMarker#IMAGE}.
   * @param imageSource The location of the image used to render
   * the graphic objects associated with this style.
   */
  public void setImageSource(String imageSource) {
    // A new source drops the cached image so the next getImage loads from it.
    setAttribute(MARKER_IMAGE_SOURCE, imageSource);
    cachedImage = null;
  }

  /**
   * The image loaded from the image source when getImage is first
   * invoked, or set by setImage. It is then cached.
   */
  private Image cachedImage;

  /**
   * Gets the image associated with the graphic objects
   * labeled with this style. This property is only relevant when
   * the type of marker is {@link ilog.views.maps.graphic.IlvMarker#IMAGE}.
   * @return The image for the graphic objects labeled with this
   * style.
   */
  public Image getImage() {
    // A null cache means nothing has been loaded yet; a failed load stays null and is retried on
    // every call.
    if (cachedImage == null) {
      // find the image URL:
      String imageURL = getImageSource();
      // Null or empty sources give no image and are not cached.
      if (imageURL == null)
        return null;
      if ("".equals(imageURL))
        return null;
      try {
	// First tries the source as a full URL; a MalformedURLException means it is a plain path,
	// handed to the loader as a string.
	URL url = new URL(imageURL);
	cachedImage = IlvImageUtil.loadImage(url);
      } catch (MalformedURLException e) {
	cachedImage = IlvImageUtil.loadImage(imageURL);
      }
      if (cachedImage == null) {
	// Load relative to this class
	try {
	  // If nothing was loaded, tries the path as a resource next to this class.
	  cachedImage = IlvImageUtil.loadImageFromFile(getClass(), imageURL);
	} catch (IOException e) {}
      }
      if (cachedImage == null) {
	// Load from root package
	try { 
	  // Then tries it from the classpath root; for example "icons/pin.gif" becomes
	  // "/icons/pin.gif".
	  cachedImage = IlvImageUtil.loadImageFromFile(getClass(), "/" + imageURL);
	} catch (IOException e) {}
      }
    }
    return cachedImage;
  }

  /**
   * Sets the image used to render the point objects associated with this
   * style. This property is only relevant when the type of marker is
   * {@link ilog.views.maps.graphic.IlvMarker#IMAGE}.
   * @param image The image used to render the point objects associated
   * with this style.
   */
  public void setImage(Image image) {
    // The image is kept only in memory and is dropped by the next setImageSource.
    cachedImage = image;
  }
}
