/*
 * Helper of the stand-ins for the graphics framework's basic graphics (ilog.views.graphic): the
 * Java2D conversions, stroke scaling and persistence helpers they share. It is not part of the
 * framework's API and holds only what those stand-ins need.
 */
package ilog.views.graphic;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.java2d.IlvPattern;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

final class GraphicSupport {

    private GraphicSupport() {
    }

    /** The affine transform of t (identity for null). */
    static AffineTransform toAffine(IlvTransformer t) {
        if (t == null)
            return new AffineTransform();
        return new AffineTransform(t.getx11(), t.getx21(), t.getx12(), t.getx22(), t.getx0(), t.gety0());
    }

    /** The mean scale factor of t (1 for null). */
    static float zoom(IlvTransformer t) {
        return t == null ? 1f : t.zoomFactor();
    }

    /** A new point: p seen through t (null means identity). */
    static IlvPoint apply(IlvPoint p, IlvTransformer t) {
        IlvPoint q = new IlvPoint(p.x, p.y);
        if (t != null)
            t.apply(q);
        return q;
    }

    /**
     * The stroke that draws, in view coordinates, a line of the given width (manager coordinates)
     * seen through t: the width and the dashes grow with the zoom, and the width never goes over
     * maxWidth (view pixels) when maxWidth is positive.
     */
    static BasicStroke viewStroke(float width, float maxWidth, int cap, int join, float[] dash,
                                  IlvTransformer t) {
        float z = zoom(t);
        float w = width * z;
        if (maxWidth > 0 && w > maxWidth)
            w = maxWidth;
        float[] d = null;
        if (dash != null && dash.length > 0) {
            d = new float[dash.length];
            boolean positive = false;
            for (int i = 0; i < dash.length; i++) {
                d[i] = Math.max(0f, dash[i] * z);
                positive |= d[i] > 0;
            }
            if (!positive)
                d = null;
        }
        return new BasicStroke(Math.max(0f, w), validCap(cap), validJoin(join), 10f, d, 0f);
    }

    static int validCap(int cap) {
        return cap == BasicStroke.CAP_ROUND || cap == BasicStroke.CAP_SQUARE ? cap : BasicStroke.CAP_BUTT;
    }

    static int validJoin(int join) {
        return join == BasicStroke.JOIN_ROUND || join == BasicStroke.JOIN_BEVEL ? join : BasicStroke.JOIN_MITER;
    }

    /** Half the width the stroke covers, at least the given tolerance. */
    static float halfWidth(BasicStroke s, float tolerance) {
        float h = s.getLineWidth() / 2;
        if (s.getLineJoin() == BasicStroke.JOIN_MITER || s.getEndCap() == BasicStroke.CAP_SQUARE)
            h *= Math.min(s.getMiterLimit(), 1.5f);
        return Math.max(h, tolerance);
    }

    static IlvRect toRect(Rectangle2D r) {
        return new IlvRect((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight());
    }

    /** Grows r by d on every side. */
    static IlvRect grow(IlvRect r, float d) {
        r.reshape(r.x - d, r.y - d, r.width + 2 * d, r.height + 2 * d);
        return r;
    }

    /** The distance from (px, py) to the segment (ax, ay) - (bx, by). */
    static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        return java.awt.geom.Line2D.ptSegDist(ax, ay, bx, by, px, py);
    }

    static void setAntialiasing(Graphics2D g, boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** The outline of a line of text in font, its baseline starting at (0, 0). */
    static java.awt.Shape textOutline(java.awt.Font font, String text, boolean antialiasing) {
        java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(null, antialiasing, true);
        return font.createGlyphVector(frc, text == null ? "" : text).getOutline();
    }

    /** The logical bounds of a line of text in font (baseline at y = 0). */
    static Rectangle2D textBounds(java.awt.Font font, String text, boolean antialiasing) {
        java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(null, antialiasing, true);
        return font.getStringBounds(text == null ? "" : text, frc);
    }

    static void writeFont(IlvOutputStream stream, java.awt.Font font) throws IOException {
        stream.write("font", font);
    }

    static java.awt.Font readFont(IlvInputStream stream, java.awt.Font def) throws IlvReadFileException {
        try {
            java.awt.Font f = stream.readFont("font");
            return f == null ? def : f;
        } catch (IlvFieldNotFoundException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------
    // Persistence

    static float[] toFloats(IlvPoint[] points, int count) {
        float[] f = new float[2 * count];
        for (int i = 0; i < count; i++) {
            f[2 * i] = points[i].x;
            f[2 * i + 1] = points[i].y;
        }
        return f;
    }

    static IlvPoint[] toPoints(float[] f) {
        IlvPoint[] p = new IlvPoint[f == null ? 0 : f.length / 2];
        for (int i = 0; i < p.length; i++)
            p[i] = new IlvPoint(f[2 * i], f[2 * i + 1]);
        return p;
    }

    /** Tells whether the stream can save the paint (colours, gradients, patterns, persistent paints). */
    static boolean isWritable(Paint p) {
        return p == null || p instanceof Color || p instanceof GradientPaint || p instanceof IlvPattern
            || p instanceof IlvPersistentObject;
    }

    /** Writes a paint, or null when the stream cannot save it. */
    static void writePaint(IlvOutputStream stream, String key, Paint p) throws IOException {
        stream.write(key, (Object) (isWritable(p) ? p : null));
    }

    /** Reads a paint writePaint wrote; a missing field gives def. */
    static Paint readPaint(IlvInputStream stream, String key, Paint def) throws IlvReadFileException {
        try {
            return stream.readTexture(key);
        } catch (IlvFieldNotFoundException e) {
            return def;
        }
    }

    static Color readColor(IlvInputStream stream, String key, Color def) throws IlvReadFileException {
        try {
            return stream.readColor(key);
        } catch (IlvFieldNotFoundException e) {
            return def;
        }
    }

    static boolean readBoolean(IlvInputStream stream, String key, boolean def) throws IlvReadFileException {
        try {
            return stream.readBoolean(key);
        } catch (IlvFieldNotFoundException e) {
            return def;
        }
    }

    static float readFloat(IlvInputStream stream, String key, float def) throws IlvReadFileException {
        try {
            return stream.readFloat(key);
        } catch (IlvFieldNotFoundException e) {
            return def;
        }
    }

    static int readInt(IlvInputStream stream, String key, int def) throws IlvReadFileException {
        try {
            return stream.readInt(key);
        } catch (IlvFieldNotFoundException e) {
            return def;
        }
    }

    static float[] readFloats(IlvInputStream stream, String key) throws IlvReadFileException {
        try {
            return stream.readFloatArray(key);
        } catch (IlvFieldNotFoundException e) {
            return null;
        }
    }
}
