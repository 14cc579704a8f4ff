/*
 * Stand-in for the graphics framework's IlvGeneralPath: a Java2D shape (kept in its own
 * coordinates, placed by its own transformer) filled with a fill paint and stroked with a stroke
 * and a stroke paint. It holds only the members the maps library calls, and those needed for
 * them to work.
 *
 * The stroke is in manager coordinates (its width and dashes grow with the zoom); when the
 * maximum stroke width is positive, the drawn width never exceeds it (view pixels). A paint that
 * is zoomed scales with the view; a paint that is not absolute is placed relative to the top
 * left corner of the shape's bounds rather than the origin. The points of the path (its segment
 * end and control points) can be read and moved one by one.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class IlvGeneralPath extends IlvGraphic implements IlvPolyPointsInterface {

    /** Distance in view pixels within which a point touches the stroke. */
    private static final float TOLERANCE = 2f;

    private GeneralPath shape;
    private IlvTransformer transformer = new IlvTransformer();
    private boolean fillOn = true;
    private boolean strokeOn = true;
    private Paint fillPaint = Color.black;
    private Paint strokePaint = Color.black;
    private Stroke stroke = new BasicStroke();
    private float maximumStrokeWidth;
    private boolean paintAbsolute;
    private boolean paintZoomed = true;

    /** Creates an empty path. */
    public IlvGeneralPath() {
        shape = new GeneralPath();
    }

    /** Creates a path on a copy of the shape. */
    public IlvGeneralPath(Shape shape) {
        this.shape = new GeneralPath(shape);
    }

    /** Creates a path on a copy of the shape. */
    public IlvGeneralPath(GeneralPath shape) {
        this((Shape) shape);
    }

    /** Copy constructor. */
    public IlvGeneralPath(IlvGeneralPath source) {
        super(source);
        shape = new GeneralPath(source.shape);
        transformer = new IlvTransformer(source.transformer);
        fillOn = source.fillOn;
        strokeOn = source.strokeOn;
        fillPaint = source.fillPaint;
        strokePaint = source.strokePaint;
        stroke = source.stroke;
        maximumStrokeWidth = source.maximumStrokeWidth;
        paintAbsolute = source.paintAbsolute;
        paintZoomed = source.paintZoomed;
    }

    /** Reads the path that write(IlvOutputStream) wrote. */
    public IlvGeneralPath(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        short[] types = stream.readShortArray("segments");
        float[] coords = stream.readFloatArray("coords");
        shape = new GeneralPath(GraphicSupport.readInt(stream, "windingRule", PathIterator.WIND_NON_ZERO));
        int c = 0;
        for (int i = 0; types != null && i < types.length; i++) {
            switch (types[i]) {
            case PathIterator.SEG_MOVETO: shape.moveTo(coords[c], coords[c + 1]); c += 2; break;
            case PathIterator.SEG_LINETO: shape.lineTo(coords[c], coords[c + 1]); c += 2; break;
            case PathIterator.SEG_QUADTO:
                shape.quadTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3]);
                c += 4;
                break;
            case PathIterator.SEG_CUBICTO:
                shape.curveTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5]);
                c += 6;
                break;
            default: shape.closePath(); break;
            }
        }
        try {
            transformer = stream.readTransformer("transformer");
        } catch (IlvFieldNotFoundException e) {
            // identity
        }
        if (transformer == null)
            transformer = new IlvTransformer();
        fillOn = GraphicSupport.readBoolean(stream, "fillOn", true);
        strokeOn = GraphicSupport.readBoolean(stream, "strokeOn", true);
        fillPaint = GraphicSupport.readPaint(stream, "fillPaint", Color.black);
        strokePaint = GraphicSupport.readPaint(stream, "strokePaint", Color.black);
        try {
            stroke = stream.readStroke("stroke");
        } catch (IlvFieldNotFoundException e) {
            // default stroke
        }
        if (stroke == null)
            stroke = new BasicStroke();
        maximumStrokeWidth = GraphicSupport.readFloat(stream, "maximumStrokeWidth", 0);
        paintAbsolute = GraphicSupport.readBoolean(stream, "paintAbsolute", false);
        paintZoomed = GraphicSupport.readBoolean(stream, "paintZoomed", true);
    }

    public IlvGraphic copy() {
        return new IlvGeneralPath(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        int n = 0, c = 0;
        for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
            n++;
            c += 2 * pointCount(i.currentSegment(new float[6]));
        }
        short[] types = new short[n];
        float[] coords = new float[c];
        float[] seg = new float[6];
        n = 0;
        c = 0;
        for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
            int type = i.currentSegment(seg);
            types[n++] = (short) type;
            for (int k = 0; k < 2 * pointCount(type); k++)
                coords[c++] = seg[k];
        }
        stream.write("segments", types);
        stream.write("coords", coords);
        stream.write("windingRule", shape.getWindingRule());
        if (!transformer.isIdentity())
            stream.write("transformer", transformer);
        stream.write("fillOn", fillOn);
        stream.write("strokeOn", strokeOn);
        GraphicSupport.writePaint(stream, "fillPaint", fillPaint);
        GraphicSupport.writePaint(stream, "strokePaint", strokePaint);
        if (stroke instanceof BasicStroke)
            stream.write("stroke", (BasicStroke) stroke);
        stream.write("maximumStrokeWidth", maximumStrokeWidth);
        stream.write("paintAbsolute", paintAbsolute);
        stream.write("paintZoomed", paintZoomed);
    }

    private static int pointCount(int segmentType) {
        switch (segmentType) {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO: return 1;
        case PathIterator.SEG_QUADTO: return 2;
        case PathIterator.SEG_CUBICTO: return 3;
        default: return 0;
        }
    }

    // ------------------------------------------------------------------
    // Shape and transformer

    /** The shape itself, in its own coordinates (see getTransformer). */
    public Shape getShape() {
        return shape;
    }

    /** Replaces the shape (the path holds it, not a copy). */
    public void setShape(GeneralPath shape) {
        this.shape = shape == null ? new GeneralPath() : shape;
    }

    /** A copy of the transformer that places the shape in manager coordinates. */
    public IlvTransformer getTransformer() {
        return new IlvTransformer(transformer);
    }

    /** The affine transform from the shape's coordinates to those seen through t. */
    private AffineTransform toView(IlvTransformer t) {
        IlvTransformer all = new IlvTransformer(transformer);
        if (t != null)
            all.compose(t);
        return GraphicSupport.toAffine(all);
    }

    /** Places the shape by t after its current transformer. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            transformer.compose(t);
    }

    // ------------------------------------------------------------------
    // Fill and stroke

    public boolean isFillOn() {
        return fillOn;
    }

    public void setFillOn(boolean on) {
        fillOn = on;
    }

    public boolean isStrokeOn() {
        return strokeOn;
    }

    public void setStrokeOn(boolean on) {
        strokeOn = on;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    /** Sets the fill paint (a colour, a pattern, a gradient, a texture...). */
    public void setFillPaint(Paint paint) {
        fillPaint = paint;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public void setStrokePaint(Paint paint) {
        strokePaint = paint;
    }

    /** The stroke, in manager coordinates. */
    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    /** The largest width the stroke is drawn with, in view pixels; 0 or less for no limit. */
    public float getMaximumStrokeWidth() {
        return maximumStrokeWidth;
    }

    public void setMaximumStrokeWidth(float width) {
        maximumStrokeWidth = width;
    }

    /** Tells whether the paints are placed from the origin rather than from the shape's corner. */
    public boolean isPaintAbsolute() {
        return paintAbsolute;
    }

    public void setPaintAbsolute(boolean absolute) {
        paintAbsolute = absolute;
    }

    /** Tells whether the paints scale with the zoom. */
    public boolean isPaintZoomed() {
        return paintZoomed;
    }

    public void setPaintZoomed(boolean zoomed) {
        paintZoomed = zoomed;
    }

    /** A path that is not filled contains only the points on its stroke. */
    public boolean isContainsWhenNotFilled() {
        return false;
    }

    /** The stroke seen through t, in view coordinates, or null for a stroke that is not basic. */
    private BasicStroke viewStroke(IlvTransformer t) {
        Stroke s = getStroke();
        if (!(s instanceof BasicStroke))
            return null;
        BasicStroke b = (BasicStroke) s;
        float z = GraphicSupport.zoom(t) * (float) Math.sqrt(Math.abs(transformer.getDeterminant()));
        float max = getMaximumStrokeWidth();
        float w = b.getLineWidth() * z;
        if (max > 0 && w > max)
            w = max;
        float[] dash = b.getDashArray();
        if (dash != null) {
            dash = (float[]) dash.clone();
            for (int i = 0; i < dash.length; i++)
                dash[i] *= z;
        }
        return new BasicStroke(w, b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), dash, b.getDashPhase() * z);
    }

    /** Fills or draws shape (in the coordinates of g) with paint, placed as the flags say. */
    private void paint(Graphics2D g, Shape s, Paint p, boolean fill) {
        g.setPaint(p);
        if (!(p instanceof Color) && !isPaintAbsolute()) {
            Rectangle2D b = s.getBounds2D();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(b.getX(), b.getY());
            Shape moved = AffineTransform.getTranslateInstance(-b.getX(), -b.getY()).createTransformedShape(s);
            if (fill)
                g2.fill(moved);
            else
                g2.draw(moved);
            g2.dispose();
        } else if (fill)
            g.fill(s);
        else
            g.draw(s);
    }

    public void draw(Graphics g, IlvTransformer t) {
        Graphics2D g2 = (Graphics2D) g;
        Paint oldPaint = g2.getPaint();
        Stroke oldStroke = g2.getStroke();
        AffineTransform view = toView(t);
        Shape viewShape = view.createTransformedShape(shape);
        boolean zoomedPaint = isPaintZoomed() && t != null && !t.isIdentity();
        if (isFillOn() && getFillPaint() != null) {
            if (zoomedPaint && !(getFillPaint() instanceof Color)) {
                Graphics2D gz = (Graphics2D) g2.create();
                gz.transform(GraphicSupport.toAffine(t));
                paint(gz, GraphicSupport.toAffine(transformer).createTransformedShape(shape), getFillPaint(), true);
                gz.dispose();
            } else
                paint(g2, viewShape, getFillPaint(), true);
        }
        if (isStrokeOn() && getStrokePaint() != null && getStroke() != null) {
            BasicStroke vs = viewStroke(t);
            if (vs != null) {
                g2.setStroke(vs);
                paint(g2, viewShape, getStrokePaint(), false);
            } else {
                // A stroke that is not basic is drawn in manager coordinates, under the view.
                Graphics2D gz = (Graphics2D) g2.create();
                gz.transform(GraphicSupport.toAffine(t));
                gz.setStroke(getStroke());
                paint(gz, GraphicSupport.toAffine(transformer).createTransformedShape(shape), getStrokePaint(), false);
                gz.dispose();
            }
        }
        g2.setPaint(oldPaint);
        g2.setStroke(oldStroke);
    }

    /** The bounds seen through t, the drawn stroke included. */
    public IlvRect boundingBox(IlvTransformer t) {
        Shape viewShape = toView(t).createTransformedShape(shape);
        if (isStrokeOn() && getStroke() != null) {
            BasicStroke vs = viewStroke(t);
            if (vs != null)
                return GraphicSupport.grow(GraphicSupport.toRect(viewShape.getBounds2D()),
                                           GraphicSupport.halfWidth(vs, 0));
            Shape stroked = getStroke().createStrokedShape(GraphicSupport.toAffine(transformer).createTransformedShape(shape));
            return GraphicSupport.toRect(GraphicSupport.toAffine(t).createTransformedShape(stroked).getBounds2D());
        }
        return GraphicSupport.toRect(viewShape.getBounds2D());
    }

    /**
     * Tells whether tp (p seen through t) lies in the filled shape, or on the stroke (within two
     * pixels).
     */
    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        Shape viewShape = toView(t).createTransformedShape(shape);
        if ((isFillOn() || isContainsWhenNotFilled()) && viewShape.contains(tp.x, tp.y))
            return true;
        if (isStrokeOn()) {
            BasicStroke vs = viewStroke(t);
            float w = vs == null ? 2 * TOLERANCE : 2 * GraphicSupport.halfWidth(vs, TOLERANCE);
            return new BasicStroke(w).createStrokedShape(viewShape).contains(tp.x, tp.y);
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Points

    /** The end and control points of the segments, in the shape's coordinates. */
    private float[] coordinates() {
        float[] seg = new float[6];
        float[] all = new float[16];
        int n = 0;
        for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
            int k = 2 * pointCount(i.currentSegment(seg));
            if (n + k > all.length) {
                float[] bigger = new float[2 * all.length + k];
                System.arraycopy(all, 0, bigger, 0, n);
                all = bigger;
            }
            System.arraycopy(seg, 0, all, n, k);
            n += k;
        }
        float[] result = new float[n];
        System.arraycopy(all, 0, result, 0, n);
        return result;
    }

    /** The number of end and control points of the segments. */
    public int getPointsCardinal() {
        return coordinates().length / 2;
    }

    /** A new point: point index placed by the transformer, then seen through t. */
    public IlvPoint getPointAt(int index, IlvTransformer t) {
        float[] c = coordinates();
        IlvPoint p = new IlvPoint(c[2 * index], c[2 * index + 1]);
        transformer.apply(p);
        if (t != null)
            t.apply(p);
        return p;
    }

    /** Moves point index to (x, y), given in the coordinates seen through t. */
    public void movePoint(int index, float x, float y, IlvTransformer t) {
        IlvPoint p = new IlvPoint(x, y);
        if (t != null)
            t.inverse(p);
        transformer.inverse(p);
        float[] seg = new float[6];
        GeneralPath moved = new GeneralPath(shape.getWindingRule());
        int first = 0;
        for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
            int type = i.currentSegment(seg);
            int k = pointCount(type);
            if (index >= first && index < first + k) {
                seg[2 * (index - first)] = p.x;
                seg[2 * (index - first) + 1] = p.y;
            }
            first += k;
            switch (type) {
            case PathIterator.SEG_MOVETO: moved.moveTo(seg[0], seg[1]); break;
            case PathIterator.SEG_LINETO: moved.lineTo(seg[0], seg[1]); break;
            case PathIterator.SEG_QUADTO: moved.quadTo(seg[0], seg[1], seg[2], seg[3]); break;
            case PathIterator.SEG_CUBICTO: moved.curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]); break;
            default: moved.closePath(); break;
            }
        }
        shape = moved;
    }

    /** Points cannot be inserted in a general path. */
    public boolean allowsPointInsertion() {
        return false;
    }

    /** Points cannot be removed from a general path. */
    public boolean allowsPointRemoval() {
        return false;
    }

    /** Does nothing: see allowsPointInsertion. */
    public void insertPoint(int index, float x, float y, IlvTransformer t) {
    }

    /** Does nothing: see allowsPointRemoval. */
    public void removePoint(int index, IlvTransformer t) {
    }
}
