package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The default sample shown by {@link IlvJMapLegend} beside the name of a
 * layer.
 * <p>
 * When the manager layer belongs to an {@link IlvMapLayer} with a style, the
 * sample is drawn from the style: an area filled and outlined with the colors
 * of a path style, a line in the color, width and dashes of a polyline style,
 * a marker in the color of a point style (or its image), a text in the font
 * and color of a text style. Otherwise the sample is a miniature of the
 * first graphic objects of the layer. The sample is drawn from the current
 * state of the layer each time it is painted.
 */
public class DefaultMapRepresentation extends JComponent {

    /**
     * The number of graphic objects of a layer drawn at most in a miniature.
     */
    private static final int MAX_MINIATURE_GRAPHICS = 200;

    private static final int WIDTH = 40;

    private static final int HEIGHT = 20;

    private final IlvManagerLayer layer;

    /**
     * Creates the sample of a layer.
     */
    DefaultMapRepresentation(IlvManagerLayer layer) {
        this.layer = layer;
        // Only the sample is painted, so the legend background shows around it.
        setOpaque(false);
    }

    /**
     * Returns the default sample of a layer, a small component of 40 by 20
     * pixels.
     * @param layer The manager layer.
     */
    public static DefaultMapRepresentation GetRepresentation(IlvManagerLayer layer) {
        return new DefaultMapRepresentation(layer);
    }

    public Dimension getPreferredSize() {
        return new Dimension(WIDTH, HEIGHT);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        if (layer == null) {
            return;
        }
        // A copy of the graphics keeps the hints, paint, stroke and clip set here from reaching
        // the caller. It is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            IlvMapStyle style = null;
            IlvMapLayer mapLayer = IlvMapLayer.get(layer);
            if (mapLayer != null) {
                style = mapLayer.getStyle();
            }
            // The miniature is drawn only when the style gives no sample.
            if (!paintStyle(g2, style, w, h)) {
                paintMiniature(g2, w, h);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Draws the sample of a style; returns false when the style gives no
     * sample.
     */
    boolean paintStyle(Graphics2D g, IlvMapStyle style, int w, int h) {
        if (style == null) {
            return false;
        }
        // The 3-pixel inset leaves room for a stroke up to 3 pixels wide. At 40 by 20 the area
        // spans 3 to 36 by 3 to 16.
        Rectangle2D area = new Rectangle2D.Double(3, 3, w - 7, h - 7);
        if (style instanceof IlvGraphicPathStyle) {
            IlvGraphicPathStyle s = (IlvGraphicPathStyle) style;
            if (s.isFilling()) {
                // A style that fills without a paint falls back to its background color.
                Paint fill = s.getPaint() != null ? s.getPaint() : s.getBackground();
                if (fill != null) {
                    g.setPaint(fill);
                    g.fill(area);
                }
            }
            if (s.isDrawingStroke() && s.getForeground() != null) {
                g.setColor(s.getForeground());
                g.setStroke(sampleStroke(s.getLineWidth(), s.getLineStyle()));
                g.draw(area);
            }
            // A path style always counts as handled, even when nothing is filled or drawn, so no
            // miniature replaces it.
            return true;
        }
        if (style instanceof IlvPolylineStyle) {
            IlvPolylineStyle s = (IlvPolylineStyle) style;
            g.setColor(s.getForeground() != null ? s.getForeground() : Color.black);
            g.setStroke(sampleStroke(s.getLineWidth(), s.getLineStyle()));
            g.draw(zigzag(w, h));
            return true;
        }
        if (style instanceof IlvGeneralPathStyle) {
            IlvGeneralPathStyle s = (IlvGeneralPathStyle) style;
            if (s.isFillOn() && s.getFillPaint() != null) {
                g.setPaint(s.getFillPaint());
                g.fill(area);
            }
            if (s.isStrokeOn()) {
                Paint stroke = s.getStrokePaint() != null ? s.getStrokePaint() : s.getForeground();
                if (stroke != null) {
                    g.setPaint(stroke);
                    g.setStroke(sampleStroke(s.getStrokeWidth(), s.getLineStyle()));
                    g.draw(area);
                }
            }
            return true;
        }
        if (style instanceof IlvPointStyle) {
            IlvPointStyle s = (IlvPointStyle) style;
            // The marker size is clamped to at most h - 4 and at least 4; at a height of 20 it is
            // 4 to 16. When h - 4 is below 4, the minimum of 4 wins.
            int size = Math.max(4, Math.min(s.getSize(), h - 4));
            int x = (w - size) / 2;
            int y = (h - size) / 2;
            Image image = null;
            // A style whose image fails to load is drawn as a plain square.
            try {
                image = s.getImage();
            } catch (RuntimeException e) {
                image = null;
            }
            if (image != null) {
                g.drawImage(image, x, y, size, size, this);
            } else {
                g.setColor(s.getForeground() != null ? s.getForeground() : Color.black);
                g.fillRect(x, y, size, size);
            }
            return true;
        }
        if (style instanceof IlvMapTextStyle) {
            IlvMapTextStyle s = (IlvMapTextStyle) style;
            Font font = s.getFont() != null ? s.getFont() : getFont();
            if (font != null) {
                // At the default height of 20 the font size is 12.
                g.setFont(font.deriveFont((float) Math.min(h - 6, 12)));
            }
            g.setColor(s.getForeground() != null ? s.getForeground() : Color.black);
            g.drawString("Abc", 3, h - 5);
            return true;
        }
        return false;
    }

    /**
     * A stroke of at most 3 pixels wide with the dashes of the style.
     */
    private static Stroke sampleStroke(float width, float[] dashes) {
        // The width is clamped to 1 to 3 pixels, so a zero-width style still shows a 1-pixel line.
        float w = Math.max(1f, Math.min(width, 3f));
        if (dashes != null && dashes.length > 0) {
            try {
                // BasicStroke rejects dash arrays that are all zero or contain negative values.
                // That exception is caught below.
                return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                                       10f, dashes, 0f);
            } catch (IllegalArgumentException e) {
                // dashes that Java2D refuses give a plain line
            }
        }
        return new BasicStroke(w);
    }

    /**
     * Three segments that zigzag between the top and bottom insets.
     */
    private static Shape zigzag(int w, int h) {
        GeneralPath path = new GeneralPath();
        path.moveTo(3, h - 4);
        path.lineTo(w / 3f, 4);
        path.lineTo(2 * w / 3f, h - 4);
        path.lineTo(w - 4, 4);
        return path;
    }

    /**
     * Draws the first graphic objects of the layer, fitted into the sample.
     */
    void paintMiniature(Graphics2D g, int w, int h) {
        IlvRect bbox = null;
        IlvGraphicEnumeration e = layer.getElements();
        int count = 0;
        // Graphics without a bounding box are skipped and not counted toward the cap.
        while (e != null && e.hasMoreElements() && count < MAX_MINIATURE_GRAPHICS) {
            IlvGraphic graphic = e.nextElement();
            IlvRect r = graphic.boundingBox(null);
            if (r == null) {
                continue;
            }
            if (bbox == null) {
                bbox = new IlvRect(r);
            } else {
                bbox.add(r);
            }
            count++;
        }
        if (bbox == null) {
            // an empty layer shows an empty frame
            g.setColor(Color.gray);
            g.drawRect(3, 3, w - 7, h - 7);
            return;
        }
        // A single point or a straight horizontal or vertical line has a zero extent; the floor
        // avoids a division by zero.
        double bw = Math.max(bbox.width, 1e-9);
        double bh = Math.max(bbox.height, 1e-9);
        // The larger ratio wins, so the layer fits into w - 6 by h - 6. A 1000 by 100 box in 40 by
        // 20 gives min(34/1000, 14/100) = 0.034.
        double scale = Math.min((w - 6) / bw, (h - 6) / bh);
        // This centers the box. With the numbers above, dx = (40 - 34) / 2 - x * 0.034 = 3 - x *
        // 0.034.
        double dx = (w - bw * scale) / 2 - bbox.x * scale;
        double dy = (h - bh * scale) / 2 - bbox.y * scale;
        IlvTransformer t = new IlvTransformer(scale, 0, 0, scale, dx, dy);
        // Graphics that spill out of the fitted box, such as thick lines, stay inside the sample.
        g.setClip(0, 0, w, h);
        // The first enumeration is used up, so a new one is requested.
        e = layer.getElements();
        count = 0;
        while (e != null && e.hasMoreElements() && count < MAX_MINIATURE_GRAPHICS) {
            IlvGraphic graphic = e.nextElement();
            try {
                // Each graphic is drawn through the fitting transformer without changing the
                // graphic.
                graphic.draw(g, t);
            } catch (RuntimeException ex) {
                // a graphic that cannot be drawn at this size is skipped
            }
            count++;
        }
    }
}
