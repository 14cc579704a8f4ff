/*
 * Stand-in for the graphics framework's IlvPolyline: an open polyline drawn with a colour, a line
 * width, a dash pattern, end caps and joins. It holds only the members the maps library calls,
 * and those needed for them to work.
 *
 * The line width is in manager coordinates (it grows with the zoom; 0 draws the thinnest line);
 * when the maximum line width is positive, the drawn width never exceeds it (view pixels). End
 * caps and joins are the BasicStroke constants.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public class IlvPolyline extends IlvPolyPoints {

    /** Distance in view pixels within which a point touches the line. */
    private static final float TOLERANCE = 2f;

    private Color foreground = Color.black;
    private float lineWidth;
    private float maximumLineWidth;
    private float[] lineStyle;
    private int endCap = BasicStroke.CAP_BUTT;
    private int lineJoin = BasicStroke.JOIN_MITER;

    /** Creates a polyline holding copies of the points. */
    public IlvPolyline(IlvPoint[] points) {
        this(points, true);
    }

    /**
     * Creates a polyline.
     * @param points the points.
     * @param copy true to hold copies of the points, false to hold the given array itself.
     */
    public IlvPolyline(IlvPoint[] points, boolean copy) {
        super(points, copy);
    }

    /** Copy constructor. */
    public IlvPolyline(IlvPolyline source) {
        super(source);
        foreground = source.foreground;
        lineWidth = source.lineWidth;
        maximumLineWidth = source.maximumLineWidth;
        lineStyle = source.lineStyle == null ? null : (float[]) source.lineStyle.clone();
        endCap = source.endCap;
        lineJoin = source.lineJoin;
    }

    /** Reads the polyline that write(IlvOutputStream) wrote. */
    public IlvPolyline(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        foreground = GraphicSupport.readColor(stream, "foreground", Color.black);
        lineWidth = GraphicSupport.readFloat(stream, "lineWidth", 0);
        maximumLineWidth = GraphicSupport.readFloat(stream, "maximumLineWidth", 0);
        lineStyle = GraphicSupport.readFloats(stream, "lineStyle");
        endCap = GraphicSupport.readInt(stream, "endCap", BasicStroke.CAP_BUTT);
        lineJoin = GraphicSupport.readInt(stream, "lineJoin", BasicStroke.JOIN_MITER);
    }

    public IlvGraphic copy() {
        return new IlvPolyline(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("foreground", foreground);
        stream.write("lineWidth", lineWidth);
        stream.write("maximumLineWidth", maximumLineWidth);
        stream.write("lineStyle", lineStyle);
        stream.write("endCap", endCap);
        stream.write("lineJoin", lineJoin);
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color color) {
        foreground = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** The largest width the line is drawn with, in view pixels; 0 or less for no limit. */
    public float getMaximumLineWidth() {
        return maximumLineWidth;
    }

    public void setMaximumLineWidth(float width) {
        maximumLineWidth = width;
    }

    /** The dash pattern (lengths of dashes and gaps), or null for a solid line. */
    public float[] getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(float[] style) {
        lineStyle = style == null ? null : (float[]) style.clone();
    }

    /** The end cap: BasicStroke.CAP_BUTT, CAP_ROUND or CAP_SQUARE. */
    public int getEndCap() {
        return endCap;
    }

    public void setEndCap(int cap) {
        endCap = cap;
    }

    /** The join: BasicStroke.JOIN_MITER, JOIN_ROUND or JOIN_BEVEL. */
    public int getLineJoin() {
        return lineJoin;
    }

    public void setLineJoin(int join) {
        lineJoin = join;
    }

    /** The stroke the line is drawn with through t. */
    BasicStroke getViewStroke(IlvTransformer t) {
        return GraphicSupport.viewStroke(getLineWidth(), getMaximumLineWidth(), getEndCap(),
                                         getLineJoin(), getLineStyle(), t);
    }

    private GeneralPath viewPath(IlvTransformer t) {
        IlvPoint[] pts = getPoints();
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < pts.length; i++) {
            IlvPoint p = GraphicSupport.apply(pts[i], t);
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        return path;
    }

    public void draw(Graphics g, IlvTransformer t) {
        if (getPointsCardinal() < 2)
            return;
        Graphics2D g2 = (Graphics2D) g;
        Stroke old = g2.getStroke();
        if (getForeground() != null)
            g2.setColor(getForeground());
        g2.setStroke(getViewStroke(t));
        g2.draw(viewPath(t));
        g2.setStroke(old);
    }

    /** The bounds of the line seen through t, its drawn width included. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvRect r = super.boundingBox(t);
        if (getPointsCardinal() == 0)
            return r;
        BasicStroke s = getViewStroke(t);
        return GraphicSupport.grow(r, GraphicSupport.halfWidth(s, 0));
    }

    /** Tells whether tp (p seen through t) lies on the drawn line, within two pixels. */
    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        int n = getPointsCardinal();
        if (n == 0)
            return false;
        float h = GraphicSupport.halfWidth(getViewStroke(t), TOLERANCE);
        IlvPoint a = getPointAt(0, t);
        if (n == 1)
            return a.distance(tp) <= h;
        for (int i = 1; i < n; i++) {
            IlvPoint b = getPointAt(i, t);
            if (GraphicSupport.segmentDistance(tp.x, tp.y, a.x, a.y, b.x, b.y) <= h)
                return true;
            a = b;
        }
        return false;
    }
}
