package ilog.views.maps.raster;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.IOException;

/**
 * This class wraps a delegate color model and provides some brightness and saturation corrections.
 */
public class IlvAdjustableDelegateColorModel extends ColorModel implements IlvPersistentObject {

	// Transparent pixel
	private int transparentPixel = -1;

	// Color models
	private ColorModel colorModel;

	// Brightness
	private double brightness = 1.0f;

	// Saturation
	private double saturation = 1.0f;

	// Contrast
	private double contrast = 1.0f;

	// Identity
	boolean identity = true;

	// Color Model type
	private static final int DIRECT_TYPE = 0;
	private static final int INDEX_TYPE = 1;
	private static final int OTHER_TYPE = 2;
	private static final int PERSISTENT_TYPE = 3;

	private static final String COLOR_ARRAY_KEY = "colorArray";
	private static final String COLOR_MODEL_TYPE_KEY = "colorModelType";
	private static final String PERSISTENT_COLOR_MODEL_KEY = "persistentColorModel";

	// Attributes IO keys
	private static final String BRIGHTNESS_KEY = "brightness";
	private static final String SATURATION_KEY = "saturation";
	private static final String TRANSPARENT_PIXEL_KEY = "tp";

	private static final double SHADE_FACTOR = 0.92;
	private transient int shadeLimit;

	/**
	 * Creates an adjustable delegate color model with the delegate color model.
	 * 
	 * @param cm The delegate color model.
	 */
	public IlvAdjustableDelegateColorModel(ColorModel cm) {
		super(cm.getPixelSize());
		this.colorModel = cm;
	}

	/**
	 * Returns the brightness coefficient.
	 * 
	 * @return The brightness coefficient.
	 */
	public double getBrightness() {
		return this.brightness;
	}

	/**
	 * Sets the brightness coefficient.
	 * 
	 * @param brightness The brightness coefficient.
	 */
	public void setBrightness(double brightness) {
		this.brightness = brightness;
		updateIdentity();
	}

	/**
	 * Returns the saturation coefficient.
	 * 
	 * @return The saturation coefficient.
	 */
	public double getSaturation() {
		return saturation;
	}

	/**
	 * Returns the pixel value used to represent the `no data`.
	 * @return The pixel value Default is -1
	 */
	public int getTransparentPixel() {
		return transparentPixel;
	}

	/**
	 * Set the pixel value to use to represent the `no data`.
	 */
	public void setTransparentPixel(int transparentPixel) {
		this.transparentPixel = transparentPixel;
	}

	/**
	 * Sets the saturation coefficient.
	 * 
	 * @param saturation The saturation coefficient.
	 */
	public void setSaturation(double saturation) {
		this.saturation = saturation;
		updateIdentity();
	}
	
	/**
	 * Returns the contrast coefficient.
	 * 
	 * @return The contrast coefficient.
	 */
	public double getContrast() {
		return contrast;
	}

	/**
	 * Sets the contrast coefficient.
	 * 
	 * @param contrast The contrast coefficient.
	 */
	public void setContrast(double contrast) {
		this.contrast = contrast;
		updateIdentity();
	}

	public void setColorModel(ColorModel colorModel) {
		this.colorModel = colorModel;
	}

	private void updateIdentity() {
		identity = brightness == 1.0 && saturation == 1.0 && contrast == 1.0;
	}

	/**
	 * Overrides {@link ColorModel#getRGB(int)}. Illumination shading is applied depending on the
	 * shadeLimit number. If the shadeLimit is 0, no shading is applied.
	 * 
	 * @param pixel The pixel value to transform.
	 * @return The transformed RGB value. If a shadeLimit is set, pixel values greater than the
	 *         shadeLimit and not greater than twice the shadeLimit are computed for a darker
	 *         illumination level. If the value is greater than twice the shadeLimit, it is computed
	 *         for a clearer rendering.
	 */
	@Override
	public int getRGB(int pixel) {
		boolean darkShade = false;
		boolean brightShade = false;
		if (shadeLimit != 0) {
			if (pixel > shadeLimit) {
				// The pixel is folded back into the delegate's range: values in (limit, 2*limit]
				// lose one limit and are darkened, values above 2*limit lose two limits and are
				// brightened. With a limit of 100, pixel 150 becomes 50 darkened and pixel 230
				// becomes 30 brightened.
				pixel -= shadeLimit;
				darkShade = true;
			}
			if (pixel > shadeLimit) {
				pixel -= shadeLimit;
				darkShade = false;
				brightShade = true;
			}
		}
		// The transparent test runs after the shading fold, so every shaded copy of the
		// transparent pixel also maps to fully transparent black.
		if (pixel == transparentPixel) {
			return 0;
		}
		int val = colorModel.getRGB(pixel);
		// The identity flag skips the HSB round trip when all three coefficients are exactly 1.0,
		// keeping delegate colors unchanged.
		if (!identity) {
			int alpha = val & 0xff000000;
			int r = (val & 0xff0000) >> 16;
			int g = (val & 0xff00) >> 8;
			int b = val & 0xff;

			// Contrast stretches each channel around the midpoint 128. With contrast 1.5, a red of
			// 200 becomes 128 + 108 = 236, and the result is then clamped to 0..255.
			int rr = 128 + (int) ((r - 128) * contrast);
			int gg = 128 + (int) ((g - 128) * contrast);
			int bb = 128 + (int) ((b - 128) * contrast);

			rr = Math.max(0, Math.min(255, rr));
			gg = Math.max(0, Math.min(255, gg));
			bb = Math.max(0, Math.min(255, bb));

			float[] hsb = new float[3];
			java.awt.Color.RGBtoHSB(rr, gg, bb, hsb);
			// Brightness and saturation scale the HSB value and saturation, capped at 1 but not
			// floored, so a negative coefficient gives a negative component.
			hsb[2] = Math.min(1f, hsb[2] * (float) brightness);
			hsb[1] = Math.min(1f, hsb[1] * (float) saturation);
			// Alpha is kept from the delegate, because Color.HSBtoRGB always returns an opaque
			// alpha.
			val = alpha | (java.awt.Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0xffffff);
		}
		if (brightShade) {
			val = brightShade(val);
		}
		if (darkShade) {
			val = darkShade(val);
		}
		return val;
	}
	
	/**
	 * Brightens by dividing each channel by SHADE_FACTOR, which inverts darkShade up to
	 * truncation. Pure black becomes 12,12,12, and nonzero channels under 12 are raised to 12
	 * first so that the division makes a visible change.
	 */
	public int brightShade(int argb) {
		int alpha = argb & 0xff000000;
		int r = (argb & 0xff0000) >> 16;
		int g = (argb & 0xff00) >> 8;
		int b = argb & 0xff;
		int toIncrease = 12;
		if (r == 0 && g == 0 && b == 0) {
			return alpha | ((toIncrease << 16) | (toIncrease << 8) | (toIncrease)) & 0xffffff;
		}
		else {
			r = (r > 0 && r < toIncrease) ? toIncrease : r;
			g = (g > 0 && g < toIncrease) ? toIncrease : g;
			b = (b > 0 && b < toIncrease) ? toIncrease : b;
			// With a red of 100, 100 / 0.92 truncates to 108. Channels at or above 235 saturate to
			// 255.
			return alpha | ((Math.min((int) (r / SHADE_FACTOR), 255) << 16) | (Math.min(
					(int) (g / SHADE_FACTOR), 255) << 8) | (Math.min((int) (b / SHADE_FACTOR), 255))) & 0xffffff;
		}	
	}
	
	/**
	 * Darkens each channel to 92 percent, truncated. A channel of 200 becomes 184. Alpha is kept.
	 */
	public int darkShade(int argb) {
 		int alpha = argb & 0xff000000;
 		int r = (argb & 0xff0000) >> 16;
 		int g = (argb & 0xff00) >> 8;
 		int b = argb & 0xff;
 		r = Math.max((int) (r * SHADE_FACTOR), 0);
 	    g = Math.max((int) (g * SHADE_FACTOR), 0);
 	    b = Math.max((int) (b * SHADE_FACTOR), 0);
		int result = (r << 16) | (g << 8) | b;
		result = result & 0xffffff;
		argb = alpha | result;
		return argb;
	}

	/**
	 * Overrides {@link ColorModel#getAlpha(int)}.
	 * 
	 * @param pixel The pixel value to transform.
	 * @return The alpha component of the pixel.
	 */
	@Override
	public int getAlpha(int pixel) {
		// The component getters apply only the transparent test. They ignore brightness,
		// saturation, contrast and shading, so they can disagree with getRGB.
		if (pixel == transparentPixel) {
			return 0;
		}
		return colorModel.getAlpha(pixel);
	}

	/**
	 * Overrides {@link ColorModel#getBlue(int)}.
	 * 
	 * @param pixel The pixel value to transform.
	 * @return The blue component of the pixel.
	 */
	@Override
	public int getBlue(int pixel) {
		if (pixel == transparentPixel) {
			return 0;
		}
		return colorModel.getBlue(pixel);
	}

	/**
	 * Overrides {@link ColorModel#getGreen(int)}.
	 * 
	 * @param pixel The pixel value to transform.
	 * @return The green component of the pixel.
	 */
	@Override
	public int getGreen(int pixel) {
		if (pixel == transparentPixel) {
			return 0;
		}
		return colorModel.getGreen(pixel);
	}

	/**
	 * Overrides {@link ColorModel#getRed(int)}.
	 * 
	 * @param pixel The pixel value to transform.
	 * @return The red component of the pixel.
	 */
	@Override
	public int getRed(int pixel) {
		if (pixel == transparentPixel) {
			return 0;
		}
		return colorModel.getRed(pixel);
	}

	/**
	 * Reads a color model from the stream.
	 * 
	 * @param stream The input stream.
	 * @return The read color model.
	 * @throws IlvReadFileException Cannot find the field in the file.
	 */
	public static ColorModel readColorModel(IlvInputStream stream) throws IlvReadFileException {
		// The layout must mirror writeColorModel. OTHER_TYPE and unknown types return null, and
		// the constructor then fails when it reads the pixel size from that null.
		int type = stream.readInt(COLOR_MODEL_TYPE_KEY);
		if (type == INDEX_TYPE) {
			Color[] colors = stream.readColorArray(COLOR_ARRAY_KEY);
			byte[] r = new byte[colors.length];
			byte[] g = new byte[colors.length];
			byte[] b = new byte[colors.length];
			byte[] a = new byte[colors.length];
			for (int i = 0; i < colors.length; i++) {
				r[i] = (byte) (colors[i].getRed());
				g[i] = (byte) (colors[i].getGreen());
				b[i] = (byte) (colors[i].getBlue());
				a[i] = (byte) (colors[i].getAlpha());
			}
			// Always builds an 8-bit index model, so a map with more than 256 entries is rejected
			// by IndexColorModel.
			return new IndexColorModel(8, colors.length, r, g, b, a);
		} else if (type == DIRECT_TYPE) {
			// Reads the pixel size followed by the red, green, blue and alpha masks, in the order
			// written.
			int m1 = stream.readInt(COLOR_MODEL_TYPE_KEY + "1");
			int m2 = stream.readInt(COLOR_MODEL_TYPE_KEY + "2");
			int m3 = stream.readInt(COLOR_MODEL_TYPE_KEY + "3");
			int m4 = stream.readInt(COLOR_MODEL_TYPE_KEY + "4");
			int m5 = stream.readInt(COLOR_MODEL_TYPE_KEY + "5");
			return new DirectColorModel(m1, m2, m3, m4, m5);
		} else if (type == PERSISTENT_TYPE) {
			return (ColorModel) stream.readPersistentObject(PERSISTENT_COLOR_MODEL_KEY);
		}
		return null;
	}

	/**
	 * Creates a color model to read a file.
	 * 
	 * @param stream The stream to read.
	 * @exception IlvReadFileException Cannot find some field in the file.
	 */
	public IlvAdjustableDelegateColorModel(IlvInputStream stream) throws IlvReadFileException {
		// Contrast is not part of the stream, so a read model always has contrast 1.0. The reads
		// must follow the order used by write.
		this(readColorModel(stream));
		setBrightness(stream.readDouble(BRIGHTNESS_KEY));
		setSaturation(stream.readDouble(SATURATION_KEY));
		setTransparentPixel(stream.readInt(TRANSPARENT_PIXEL_KEY));
	}

	/**
	 * Writes this object to a stream.
	 * 
	 * @param stream Stream to write.
	 * @throws IOException
	 */
	@Override
	public void write(IlvOutputStream stream) throws IOException {
		writeColorModel(colorModel, stream);
		stream.write(BRIGHTNESS_KEY, getBrightness());
		stream.write(SATURATION_KEY, getSaturation());
		stream.write(TRANSPARENT_PIXEL_KEY, getTransparentPixel());
	}

	/**
	 * Writes a color model to a stream.
	 * 
	 * @param ctMdl The color model to write.
	 * @param stream The stream to write to.
	 * @throws IOException Cannot write some of the field.
	 */
	public static void writeColorModel(ColorModel ctMdl, IlvOutputStream stream) throws IOException {
		if (ctMdl instanceof IndexColorModel) {
			stream.write(COLOR_MODEL_TYPE_KEY, INDEX_TYPE);
			IndexColorModel cm = (IndexColorModel) ctMdl;
			int l = cm.getMapSize();
			byte[] r = new byte[l];
			byte[] g = new byte[l];
			byte[] b = new byte[l];
			byte[] a = new byte[l];
			cm.getReds(r);
			cm.getGreens(g);
			cm.getBlues(b);
			cm.getAlphas(a);
			Color[] colors = new Color[l];
			for (int i = 0; i < colors.length; i++) {
				// Masking with 0xFF undoes sign extension. Without it, byte values of 128 or more
				// would be negative and Color would reject them.
				colors[i] = new Color(r[i] & 0xFF, g[i] & 0xFF, b[i] & 0xFF, a[i] & 0xFF);
			}
			stream.write(COLOR_ARRAY_KEY, colors);
		} else if (ctMdl instanceof DirectColorModel) {
			stream.write(COLOR_MODEL_TYPE_KEY, DIRECT_TYPE);
			DirectColorModel cm = (DirectColorModel) ctMdl;
			stream.write(COLOR_MODEL_TYPE_KEY + "1", cm.getPixelSize());
			stream.write(COLOR_MODEL_TYPE_KEY + "2", cm.getRedMask());
			stream.write(COLOR_MODEL_TYPE_KEY + "3", cm.getGreenMask());
			stream.write(COLOR_MODEL_TYPE_KEY + "4", cm.getBlueMask());
			stream.write(COLOR_MODEL_TYPE_KEY + "5", cm.getAlphaMask());
		} else if (ctMdl instanceof IlvPersistentObject) {
			stream.write(COLOR_MODEL_TYPE_KEY, PERSISTENT_TYPE);
			stream.write(PERSISTENT_COLOR_MODEL_KEY, (IlvPersistentObject) ctMdl);
		} else {
			stream.write(COLOR_MODEL_TYPE_KEY, OTHER_TYPE);
		}
	}

	/**
	 * Returns the color model this object wraps.
	 * 
	 * @return The color model this object wraps.
	 */
	public ColorModel getColorModel() {
		return colorModel;
	}

	/**
	 * The limit is transient, so it is neither written nor read and must be set again after
	 * deserialization. Zero disables shading.
	 */
	void setShadeLimit(int shadeLimit) {
		this.shadeLimit = shadeLimit;
	}
}
