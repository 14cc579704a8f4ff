/*
 * Stand-in for the graphics framework's IlvGraphicUtil: Java2D helpers for drawing graphics
 * through a transformer. It holds only the members the maps library calls.
 */
package ilog.views;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.PrintGraphics;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterGraphics;

public class IlvGraphicUtil {

    private IlvGraphicUtil() {
    }

    /** The Java2D form of t (identity for null). */
    static AffineTransform toAffine(IlvTransformer t) {
        if (t == null)
            return new AffineTransform();
        return new AffineTransform(t.getx11(), t.getx21(), t.getx12(), t.getx22(), t.getx0(),
                                   t.gety0());
    }

    /** shape seen through t. */
    public static Shape CreateTransformedShape(Shape shape, IlvTransformer t) {
        if (t == null || t.isIdentity())
            return shape;
        return toAffine(t).createTransformedShape(shape);
    }

    /** Intersects the clip of g with clip; returns the clip g had before. */
    public static Shape AddClip(Graphics g, Shape clip) {
        Shape old = g.getClip();
        if (g instanceof Graphics2D)
            ((Graphics2D) g).clip(clip);
        else
            g.setClip(clip);
        return old;
    }

    /** Tells whether g draws to a printer. */
    public static boolean isPrinting(Graphics g) {
        if (g instanceof PrintGraphics || g instanceof PrinterGraphics)
            return true;
        if (g instanceof Graphics2D) {
            GraphicsConfiguration gc = ((Graphics2D) g).getDeviceConfiguration();
            return gc != null && gc.getDevice().getType() == GraphicsDevice.TYPE_PRINTER;
        }
        return false;
    }

    public static void StartAntiAliasing(Graphics g) {
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_ON);
    }

    public static void StopAntiAliasing(Graphics g) {
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** The first count points seen through t, as an open path. */
    private static GeneralPath polyline(IlvPoint[] pts, int count, IlvTransformer t) {
        GeneralPath path = new GeneralPath();
        IlvPoint p = new IlvPoint();
        for (int i = 0; i < count; i++) {
            p.setLocation(pts[i].x, pts[i].y);
            if (t != null)
                t.apply(p);
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        return path;
    }

    /**
     * The stroke of a line of the given width (manager units, scaled by the zoom of t), join and
     * cap (BasicStroke constants) and dash lengths (manager units, or null).
     */
    private static BasicStroke stroke(float lineWidth, int lineJoin, int endCap, float[] dash,
                                      IlvTransformer t) {
        float zoom = t == null ? 1f : t.zoomFactor();
        float[] d = null;
        if (dash != null && dash.length > 0) {
            d = new float[dash.length];
            boolean positive = false;
            for (int i = 0; i < dash.length; i++) {
                d[i] = Math.max(0f, dash[i] * zoom);
                positive |= d[i] > 0;
            }
            if (!positive)
                d = null;
        }
        int join = lineJoin == BasicStroke.JOIN_BEVEL || lineJoin == BasicStroke.JOIN_ROUND
            ? lineJoin : BasicStroke.JOIN_MITER;
        int cap = endCap == BasicStroke.CAP_ROUND || endCap == BasicStroke.CAP_SQUARE
            ? endCap : BasicStroke.CAP_BUTT;
        return new BasicStroke(Math.max(0f, lineWidth * zoom), cap, join, 10f, d, 0f);
    }

    /**
     * Draws the polyline made of the first count points, seen through t, with the current
     * colour of g. The width and dash lengths are in manager units (the zoom of t scales them).
     */
    public static void DrawPolyline(Graphics g, IlvPoint[] pts, int count, float lineWidth,
                                    int lineJoin, int endCap, float[] lineStyle,
                                    IlvTransformer t) {
        if (count < 1)
            return;
        GeneralPath path = polyline(pts, count, t);
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            java.awt.Stroke old = g2.getStroke();
            g2.setStroke(stroke(lineWidth, lineJoin, endCap, lineStyle, t));
            g2.draw(path);
            g2.setStroke(old);
        } else {
            IlvPoint p = new IlvPoint(), q = new IlvPoint();
            for (int i = 1; i < count; i++) {
                p.setLocation(pts[i - 1].x, pts[i - 1].y);
                q.setLocation(pts[i].x, pts[i].y);
                if (t != null) {
                    t.apply(p);
                    t.apply(q);
                }
                g.drawLine(Math.round(p.x), Math.round(p.y), Math.round(q.x), Math.round(q.y));
            }
        }
    }

    /**
     * The bounds, seen through t, of the polyline made of the first count points drawn with the
     * given width (manager units), join and cap.
     */
    public static IlvRect PolylineBBox(IlvPoint[] pts, int count, float lineWidth, int lineJoin,
                                       int endCap, IlvTransformer t) {
        if (count < 1)
            return new IlvRect();
        GeneralPath path = polyline(pts, count, t);
        Rectangle2D b;
        if (lineWidth > 0)
            b = stroke(lineWidth, lineJoin, endCap, null, t).createStrokedShape(path).getBounds2D();
        else
            b = path.getBounds2D();
        return new IlvRect((float) b.getX(), (float) b.getY(), (float) b.getWidth(),
                           (float) b.getHeight());
    }
}
