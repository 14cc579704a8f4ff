/*
 * Stand-in for the graphics framework's IlvGraphicPath: a graphic made of several arrays of
 * points (IlvPointArray), filled as one area (later arrays making holes, even-odd rule) and/or
 * stroked part by part, with an optional decoration drawn along the parts. It holds only the
 * members the maps library calls, and those needed for them to work.
 *
 * Draw rules: 0 strokes only, 1 fills only, 2 fills and strokes. The line width is in manager
 * coordinates (0 draws the thinnest line); when the maximum line width is positive, the drawn
 * width never exceeds it (view pixels). The fill uses the paint, or the background (white by
 * default) when there is no paint.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvPathDecoration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;

public class IlvGraphicPath extends IlvGraphic {

    /** Distance in view pixels within which a point touches the outline. */
    private static final float TOLERANCE = 2f;

    private IlvPointArray[] paths;
    private int drawRule = 2;
    private Color foreground = Color.black;
    private Color background = Color.white;
    private Paint paint;
    private float lineWidth;
    private float maximumLineWidth;
    private float[] lineStyle;
    private IlvPathDecoration decoration;
    private boolean decorationOnly;
    private Paint decorationPaint;

    /**
     * Creates a path of one array of points.
     * @param points the points.
     * @param copy true to hold copies of the points, false to hold the given array itself.
     */
    public IlvGraphicPath(IlvPoint[] points, boolean copy) {
        paths = new IlvPointArray[] { new IlvPointArray(points, copy) };
    }

    /**
     * Creates a path of several arrays of points.
     * @param paths the arrays.
     * @param copy true to hold copies of the arrays and their points, false to hold the given
     *        arrays themselves.
     */
    public IlvGraphicPath(IlvPointArray[] paths, boolean copy) {
        if (paths == null)
            paths = new IlvPointArray[0];
        this.paths = copy ? copyOf(paths) : paths;
    }

    /** Copy constructor: the arrays of points are copied, the decoration is shared. */
    public IlvGraphicPath(IlvGraphicPath source) {
        super(source);
        paths = copyOf(source.paths);
        drawRule = source.drawRule;
        foreground = source.foreground;
        background = source.background;
        paint = source.paint;
        lineWidth = source.lineWidth;
        maximumLineWidth = source.maximumLineWidth;
        lineStyle = source.lineStyle == null ? null : (float[]) source.lineStyle.clone();
        decoration = source.decoration;
        decorationOnly = source.decorationOnly;
        decorationPaint = source.decorationPaint;
    }

    /** Reads the path that write(IlvOutputStream) wrote. */
    public IlvGraphicPath(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        int n = stream.readInt("pathCount");
        paths = new IlvPointArray[n];
        for (int i = 0; i < n; i++)
            paths[i] = new IlvPointArray(GraphicSupport.toPoints(stream.readFloatArray("path" + i)), false);
        drawRule = GraphicSupport.readInt(stream, "drawRule", 2);
        foreground = GraphicSupport.readColor(stream, "foreground", Color.black);
        background = GraphicSupport.readColor(stream, "background", Color.white);
        paint = GraphicSupport.readPaint(stream, "paint", null);
        lineWidth = GraphicSupport.readFloat(stream, "lineWidth", 0);
        maximumLineWidth = GraphicSupport.readFloat(stream, "maximumLineWidth", 0);
        lineStyle = GraphicSupport.readFloats(stream, "lineStyle");
        decorationOnly = GraphicSupport.readBoolean(stream, "decorationOnly", false);
        decorationPaint = GraphicSupport.readPaint(stream, "decorationPaint", null);
        try {
            decoration = (IlvPathDecoration) stream.readPersistentObject("decoration");
        } catch (IlvFieldNotFoundException e) {
            // written only for a persistent decoration
        }
    }

    private static IlvPointArray[] copyOf(IlvPointArray[] src) {
        IlvPointArray[] c = new IlvPointArray[src.length];
        for (int i = 0; i < c.length; i++)
            c[i] = new IlvPointArray(src[i].getPoints(), true);
        return c;
    }

    public IlvGraphic copy() {
        return new IlvGraphicPath(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("pathCount", paths.length);
        for (int i = 0; i < paths.length; i++)
            stream.write("path" + i, GraphicSupport.toFloats(paths[i].getPoints(), paths[i].getNumberOfPoints()));
        stream.write("drawRule", drawRule);
        stream.write("foreground", foreground);
        stream.write("background", background);
        GraphicSupport.writePaint(stream, "paint", paint);
        stream.write("lineWidth", lineWidth);
        stream.write("maximumLineWidth", maximumLineWidth);
        stream.write("lineStyle", lineStyle);
        stream.write("decorationOnly", decorationOnly);
        GraphicSupport.writePaint(stream, "decorationPaint", decorationPaint);
        if (decoration instanceof IlvPersistentObject)
            stream.write("decoration", decoration);
    }

    /** The arrays of points themselves (not copies). */
    public IlvPointArray[] getPaths() {
        return paths;
    }

    /** 0: stroke only, 1: fill only, 2: fill and stroke. */
    public int getDrawRule() {
        return drawRule;
    }

    public void setDrawRule(int rule) {
        drawRule = rule;
    }

    /** The colour of the outline. */
    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color color) {
        foreground = color;
    }

    /** The fill colour, used when there is no paint. */
    public Color getBackground() {
        return background;
    }

    /** Sets the fill colour; null gives back the default, white. */
    public void setBackground(Color color) {
        background = color == null ? Color.white : color;
    }

    /** The fill paint, or null to fill with the background. */
    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** The largest width the outline is drawn with, in view pixels; 0 or less for no limit. */
    public float getMaximumLineWidth() {
        return maximumLineWidth;
    }

    public void setMaximumLineWidth(float width) {
        maximumLineWidth = width;
    }

    /** The dash pattern of the outline, or null for a solid line. */
    public float[] getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(float[] style) {
        lineStyle = style == null ? null : (float[]) style.clone();
    }

    /** The decoration drawn along the parts, or null. */
    public IlvPathDecoration getDecoration() {
        return decoration;
    }

    public void setDecoration(IlvPathDecoration decoration) {
        this.decoration = decoration;
    }

    /** Tells whether only the decoration is drawn (no fill, no outline). */
    public boolean isDecorationOnly() {
        return decorationOnly;
    }

    public void setDecorationOnly(boolean on) {
        decorationOnly = on;
    }

    /** The paint of the decoration, or null to use the foreground. */
    public Paint getDecorationPaint() {
        return decorationPaint;
    }

    public void setDecorationPaint(Paint paint) {
        decorationPaint = paint;
    }

    private BasicStroke viewStroke(IlvTransformer t) {
        return GraphicSupport.viewStroke(getLineWidth(), getMaximumLineWidth(), BasicStroke.CAP_BUTT,
                                         BasicStroke.JOIN_MITER, getLineStyle(), t);
    }

    public void draw(Graphics g, IlvTransformer t) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform at = GraphicSupport.toAffine(t);
        int rule = getDrawRule();
        if (!isDecorationOnly()) {
            if (rule != 0) {
                Paint p = getPaint();
                if (p != null)
                    g2.setPaint(p);
                else if (getBackground() != null)
                    g2.setColor(getBackground());
                g2.fill(at.createTransformedShape(IlvPointArray.toPath(paths, true)));
            }
            if (rule != 1) {
                if (getForeground() != null)
                    g2.setColor(getForeground());
                Stroke old = g2.getStroke();
                g2.setStroke(viewStroke(t));
                g2.draw(at.createTransformedShape(IlvPointArray.toPath(paths, false)));
                g2.setStroke(old);
            }
        }
        IlvPathDecoration d = getDecoration();
        if (d != null) {
            if (getForeground() != null)
                g2.setColor(getForeground());
            if (getDecorationPaint() != null)
                g2.setPaint(getDecorationPaint());
            d.draw(g2, IlvPointArray.toPath(paths, false), t);
        }
    }

    /** The bounds seen through t, the drawn outline and the decoration included. */
    public IlvRect boundingBox(IlvTransformer t) {
        float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
        float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        boolean any = false;
        for (int i = 0; i < paths.length; i++) {
            IlvPoint[] pts = paths[i].getPoints();
            for (int j = 0; j < paths[i].getNumberOfPoints(); j++) {
                minx = Math.min(minx, pts[j].x);
                miny = Math.min(miny, pts[j].y);
                maxx = Math.max(maxx, pts[j].x);
                maxy = Math.max(maxy, pts[j].y);
                any = true;
            }
        }
        if (!any)
            return new IlvRect();
        IlvRect r = new IlvRect(minx, miny, maxx - minx, maxy - miny);
        IlvPathDecoration d = getDecoration();
        if (d != null)
            GraphicSupport.grow(r, d.equivalentWidth(t));
        if (t != null)
            t.boundingBox(r, false);
        if (!isDecorationOnly() && getDrawRule() != 1)
            GraphicSupport.grow(r, GraphicSupport.halfWidth(viewStroke(t), 0));
        return r;
    }

    /**
     * Tells whether p (manager coordinates) lies in the filled area, or tp (p seen through t)
     * on the outline (within two pixels) or on the decoration.
     */
    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        int rule = getDrawRule();
        if (!isDecorationOnly()) {
            if (rule != 0 && IlvPointArray.toPath(paths, true).contains(p.x, p.y))
                return true;
            if (rule != 1) {
                float h = GraphicSupport.halfWidth(viewStroke(t), TOLERANCE);
                for (int i = 0; i < paths.length; i++) {
                    IlvPoint[] pts = paths[i].getPoints();
                    int n = paths[i].getNumberOfPoints();
                    for (int j = 0; j < n; j++) {
                        IlvPoint a = GraphicSupport.apply(pts[j], t);
                        IlvPoint b = GraphicSupport.apply(pts[Math.min(j + 1, n - 1)], t);
                        if (GraphicSupport.segmentDistance(tp.x, tp.y, a.x, a.y, b.x, b.y) <= h)
                            return true;
                    }
                }
            }
        }
        IlvPathDecoration d = getDecoration();
        if (d != null) {
            Shape s = new BasicStroke(Math.max(d.equivalentWidth(t), 0f))
                .createStrokedShape(IlvPointArray.toPath(paths, false));
            return s.contains(p.x, p.y);
        }
        return false;
    }

    /** Moves every point by t. */
    public void applyTransform(IlvTransformer t) {
        if (t == null)
            return;
        for (int i = 0; i < paths.length; i++) {
            IlvPoint[] pts = paths[i].getPoints();
            for (int j = 0; j < paths[i].getNumberOfPoints(); j++)
                t.apply(pts[j]);
        }
    }
}
