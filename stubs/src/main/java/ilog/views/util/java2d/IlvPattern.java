/*
 * Stand-in for the graphics framework's IlvPattern: a two-colour 8 x 8 bitmap paint chosen by a
 * pattern code. It holds only the members the maps library calls.
 */
package ilog.views.util.java2d;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class IlvPattern implements Paint {

    private final int type;
    private final Color foreground;
    private final Color background;
    private final TexturePaint paint;

    /**
     * Creates a pattern. The code picks the drawing: its remainder by 4 gives horizontal,
     * vertical, diagonal or dotted lines, and its quotient their spacing.
     * A null background is transparent.
     */
    public IlvPattern(int type, Color foreground, Color background) {
        this.type = type;
        this.foreground = foreground;
        this.background = background;
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        int step = 2 + (type / 4) % 3;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                boolean on;
                switch (type % 4) {
                case 0: on = y % step == 0; break;
                case 1: on = x % step == 0; break;
                case 2: on = (x + y) % step == 0; break;
                default: on = x % step == 0 && y % step == 0; break;
                }
                Color c = on ? foreground : background;
                if (c != null)
                    image.setRGB(x, y, c.getRGB());
            }
        }
        paint = new TexturePaint(image, new Rectangle(0, 0, 8, 8));
    }

    public int getType() {
        return type;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return paint.getTransparency();
    }
}
