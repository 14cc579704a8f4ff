/*
 * Maps an integer pixel value to a color by finding which of a list of decreasing limits it falls
 * under, then blending the two colors that bound that interval channel by channel. findInterval
 * picks the interval; each channel getter and getRGB then turns the interval's two limits into a
 * fraction and interpolates between colors[interval] and colors[interval+1]. The model is written
 * to and read from a persistent stream as two named arrays, and a lazily built shared instance
 * with 16 fixed colors is offered as a ready-made scale.
 */
package ilog.views.maps.rendering;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * A color model defining a color scale using multiple color intervals.
 * 
 * <code>IlvIntervalColorModel</code> is defined by a list of n colors and a
 * list of n-2 limits, given in decreasing order. Within an interval, the
 * color is interpolated between two successive colors of the array.
 */
public class IlvIntervalColorModel
    extends ColorModel
    implements IlvPersistentObject 
{
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Two models are equal when both arrays have the same lengths and each color (by
        // Color.equals) and each limit match at the same index.
        if (obj instanceof IlvIntervalColorModel) {
            IlvIntervalColorModel o = (IlvIntervalColorModel) obj;
            if ( (colors.length != o.colors.length) ||
                 (limits.length != o.limits.length) )
                return false;
            for (int i = colors.length-1; i >= 0; i--) {
                if (!colors[i].equals(o.colors[i])) return false;
            }
            for (int i = limits.length -1; i >= 0; i--) {
                if (limits[i] != o.limits[i]) return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        int code = (colors.length % 0x0000FFFF) * (limits.length % 0x0000FFFF);
        int code2 = 0;
        for (int i = limits.length-1; i >= 0; i--) {
            code2 = i * 123;
            code = (code & 0x0AFFFFFF) + code2;
        }
        return code2;
    }
    
    /**
     * Holds exactly limits.length + 2 entries when built by the array constructor; the arrays are
     * kept by reference, so later changes by the caller alter this model.
     */
    private Color[] colors;
    private short[] limits;
    
    public IlvIntervalColorModel (Color[] colors, short[] limits) {
        // Declares 16 bits per pixel to ColorModel; the colors themselves come from the interval
        // arrays, not from the pixel bits.
        super(16);
        if (colors.length != limits.length + 2)
            throw new IllegalArgumentException("The color array must have " + 
        "exactly two more elments than the limit array");
        this.colors = colors;
        this.limits = limits;
    }
    
    public IlvIntervalColorModel(IlvInputStream is) 
        throws IlvReadFileException
    {
        super(16);
        // Reads the arrays under the same keys that write uses, so a stream produced by write
        // restores the same model.
        colors = is.readColorArray("colors");
        limits = is.readShortArray("limits");
    }
    
    /**
     * Finds the interval, takes its two bounding limits as min and max, and returns alpha linearly
     * blended from colors[interval+1] at min to colors[interval] at max.
     */
    public int getAlpha (int value) {
        int interval = findInterval(value);
        float a1 = colors[interval].getAlpha();
        float a2 = colors[interval+1].getAlpha();
        float min, max;
        // The two outer intervals have one open side, so Integer.MAX_VALUE or Integer.MIN_VALUE
        // stands in as that bound; with no limits, interval 0 is also limits.length, and this
        // first branch wins, so both extremes are used.
        if (interval == 0) {
            max = Integer.MAX_VALUE;
            min = limits.length == 0 ? Integer.MIN_VALUE : limits[0];
        } else if (interval == limits.length) {
            max = limits[limits.length-1];
            min = Integer.MIN_VALUE;
        } else {
            max = limits[interval-1];
            min = limits[interval];
        }
        // Example with limits {100, 0}: value 50 gives interval 1, min 0, max 100, fraction 0.5,
        // so alpha is midway between colors[1] and colors[2].
        return (int) ((value - min) / (max - min) * (a1 - a2) + a2);
    }
    
    /**
     * Same interpolation as getAlpha, applied to the red channel.
     */
    public int getRed (int value) {
        int interval = findInterval(value);
        float r1 = colors[interval].getRed();
        float r2 = colors[interval+1].getRed();
        float min, max;
        if (interval == 0) {
            max = Integer.MAX_VALUE;
            min = limits.length == 0 ? Integer.MIN_VALUE : limits[0];
        } else if (interval == limits.length) {
            max = limits[limits.length-1];
            min = Integer.MIN_VALUE;
        } else {
            max = limits[interval-1];
            min = limits[interval];
        }
        return (int) ((value - min) / (max - min) * (r1 - r2) + r2);
    }
    
    /**
     * Same interpolation as getAlpha, applied to the green channel.
     */
    public int getGreen (int value) {
        int interval = findInterval(value);
        float g1 = colors[interval].getGreen();
        float g2 = colors[interval+1].getGreen();
        float min, max;
        if (interval == 0) {
            max = Integer.MAX_VALUE;
            min = limits.length == 0 ? Integer.MIN_VALUE : limits[0];
        } else if (interval == limits.length) {
            max = limits[limits.length-1];
            min = Integer.MIN_VALUE;
        } else {
            max = limits[interval-1];
            min = limits[interval];
        }
        return (int) ((value - min) / (max - min) * (g1 - g2) + g2);
    }
    
    /**
     * Same interpolation as getAlpha, applied to the blue channel.
     */
    public int getBlue (int value) {
        int interval = findInterval(value);
        float b1 = colors[interval].getBlue();
        float b2 = colors[interval+1].getBlue();
        float min, max;
        if (interval == 0) {
            max = Integer.MAX_VALUE;
            min = limits.length == 0 ? Integer.MIN_VALUE : limits[0];
        } else if (interval == limits.length) {
            max = limits[limits.length-1];
            min = Integer.MIN_VALUE;
        } else {
            max = limits[interval-1];
            min = limits[interval];
        }
        return (int) ((value - min) / (max - min) * (b1 - b2) + b2);
    }
    
    /**
     * Computes all four channels from one interval lookup and one fraction, instead of calling the
     * four channel getters.
     */
    public int getRGB (int value) {
        // cache local variables for performance increase
        short[] l = limits;
        Color[] c = colors;

        int interval = findInterval(value);
        Color c1 = c[interval];
        Color c2 = c[interval + 1];
        float b1 = c1.getBlue();
        float b2 = c2.getBlue();
        float g1 = c1.getGreen();
        float g2 = c2.getGreen();
        float r1 = c1.getRed();
        float r2 = c2.getRed();
        float a1 = c1.getAlpha();
        float a2 = c2.getAlpha();
        float min, max;
        if (interval == 0) {
            max = Integer.MAX_VALUE;
            min = l.length == 0 ? Integer.MIN_VALUE : l[0];
        } else if (interval == l.length) {
            max = l[l.length - 1];
            min = Integer.MIN_VALUE;
        } else {
            max = l[interval - 1];
            min = l[interval];
        }

        float dx = value;

        // dx is 0 at the interval's lower limit and 1 at its upper limit, so colors[interval+1]
        // dominates near min and colors[interval] near max.
        dx = (dx - min)/(max - min);


        // Packs the truncated channels as ARGB: alpha in bits 24–31, red 16–23, green 8–15, blue
        // 0–7.
        int res = 
            ((int) (dx * (a1 - a2) + a2)) << 24 |
            ((int) (dx * (r1 - r2) + r2)) << 16 |
            ((int) (dx * (g1 - g2) + g2)) << 8  |
            ( (int) (dx * (b1 - b2) + b2)) << 0;
        return res;
    }
    
    /**
     * Scans the limits from the largest down and returns the first index whose limit the value
     * reaches; a value below every limit gets limits.length. Example: limits {100, 0} give 0 for
     * 150, 1 for 50, and 2 for -5.
     */
    private final int findInterval(int value) {
        // cache local variables for performance increase
        short[] l = limits;
        int len = l.length;
        for (int i = 0; i < len; i++) if (value >= l[i]) return i;
        return len;
    }

    public Color[] getColors() {
        return colors;
    }
    
    public short[] getLimits() {
        return limits;
    }
    
    /**
     * n-2 limits split the value range into n-1 intervals, each spanning two successive colors.
     */
    public int getIntervalCount() {
        return limits.length + 1;
    }
    
    public void write (IlvOutputStream os)
        throws IOException {
        os.write("colors", colors);
        os.write("limits", limits);
    }

    public boolean isPersistent() {
        return true;
    }

    /**
     * Cached by MakeElevationColorModel so repeated calls return the same instance.
     */
    private static ColorModel elevationColorModel = null;
    
    public static ColorModel MakeElevationColorModel() {
        if (elevationColorModel == null) {

            Color[] colors = {
                new Color(255, 255, 255),
                new Color(250, 250, 250),
                new Color(210, 210, 210),
                new Color(102, 102, 39),
                new Color(220, 115, 26),
                new Color(255, 205, 125),
                new Color(20, 120, 20),
                new Color(60, 170, 60),
                new Color(50, 220, 50),
                new Color(85, 240, 85),
                new Color(240, 240, 90),
                new Color(30, 235, 245),
                new Color(0, 150, 255),
                new Color ( 0, 0, 255),
                new Color(0, 0, 100),
                new Color(0,0,0)
            };

            // The 14 limits plus 2 match the 16 colors, which satisfies the constructor's length
            // check.
            short[] limits = {4000, 2500, 2000, 1500, 1000,
                                500, 200, 30, 15, 1, 0,
                                -500, -1500, -4000};

            // Creates the color model
            elevationColorModel = new IlvIntervalColorModel(colors, limits);
        }
        return elevationColorModel;
    }
}
