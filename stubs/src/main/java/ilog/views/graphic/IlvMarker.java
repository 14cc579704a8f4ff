/*
 * Stand-in for the graphics framework's IlvMarker: a small symbol of fixed size (view pixels)
 * drawn on a point. It holds only the members the maps library calls, and those needed for them
 * to work.
 *
 * Marker types are bits, and a type with several bits draws every symbol it names:
 *   1 square, 2 diamond, 4 circle, 8 cross (x), 16 plus, 32 filled square, 64 filled circle,
 *   128 filled diamond, 256 triangle, 512 filled triangle.
 * The size is the half side of the symbol, in view pixels.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

public class IlvMarker extends IlvGraphic {

    private static final int DEFAULT_TYPE = 1;
    private static final int DEFAULT_SIZE = 4;

    private final IlvPoint point = new IlvPoint();
    private int type = DEFAULT_TYPE;
    private int size = DEFAULT_SIZE;
    private Color foreground = Color.black;

    /** Creates a square marker at (0, 0). */
    public IlvMarker() {
    }

    /** Creates a marker of the given type on a copy of the point. */
    public IlvMarker(IlvPoint point, int type) {
        this.point.setLocation(point);
        this.type = type;
    }

    /** Creates a marker of the given type and size on a copy of the point. */
    public IlvMarker(IlvPoint point, int type, int size) {
        this(point, type);
        this.size = size;
    }

    /** Copy constructor. */
    public IlvMarker(IlvMarker source) {
        super(source);
        point.setLocation(source.point);
        type = source.type;
        size = source.size;
        foreground = source.foreground;
    }

    /** Reads the marker that write(IlvOutputStream) wrote. */
    public IlvMarker(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        point.setLocation(stream.readPoint("point"));
        type = GraphicSupport.readInt(stream, "type", DEFAULT_TYPE);
        size = GraphicSupport.readInt(stream, "size", DEFAULT_SIZE);
        foreground = GraphicSupport.readColor(stream, "foreground", Color.black);
    }

    public IlvGraphic copy() {
        return new IlvMarker(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("point", point);
        stream.write("type", type);
        stream.write("size", size);
        stream.write("foreground", foreground);
    }

    /** A copy of the point, in manager coordinates. */
    public IlvPoint getPoint() {
        return new IlvPoint(point);
    }

    public void setPoint(IlvPoint p) {
        point.setLocation(p);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color color) {
        foreground = color;
    }

    /** A marker keeps its size when zoomed. */
    public boolean zoomable() {
        return false;
    }

    public void draw(Graphics g, IlvTransformer t) {
        if (getForeground() != null)
            g.setColor(getForeground());
        DrawMarker(g, GraphicSupport.apply(point, t), getType(), getSize());
    }

    /** The square of half side size (plus one pixel) around the point seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvPoint p = GraphicSupport.apply(point, t);
        float s = getSize() + 1;
        return new IlvRect(p.x - s, p.y - s, 2 * s, 2 * s);
    }

    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        return boundingBox(t).inside(tp.x, tp.y);
    }

    /** Moves the point by t. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            t.apply(point);
    }

    /**
     * Draws the symbols of a marker type (see the class comment) centred on p, in the
     * coordinates and the colour of g.
     * @param g the Graphics.
     * @param p the centre.
     * @param type the marker type.
     * @param size the half side of the symbols.
     */
    public static void DrawMarker(Graphics g, IlvPoint p, int type, int size) {
        int x = Math.round(p.x), y = Math.round(p.y), s = size, d = 2 * size;
        int[] dx = { x, x + s, x, x - s };
        int[] dy = { y - s, y, y + s, y };
        int[] tx = { x, x + s, x - s };
        int[] ty = { y - s, y + s, y + s };
        if ((type & 1) != 0)
            g.drawRect(x - s, y - s, d, d);
        if ((type & 2) != 0)
            g.drawPolygon(dx, dy, 4);
        if ((type & 4) != 0)
            g.drawOval(x - s, y - s, d, d);
        if ((type & 8) != 0) {
            g.drawLine(x - s, y - s, x + s, y + s);
            g.drawLine(x - s, y + s, x + s, y - s);
        }
        if ((type & 16) != 0) {
            g.drawLine(x - s, y, x + s, y);
            g.drawLine(x, y - s, x, y + s);
        }
        if ((type & 32) != 0)
            g.fillRect(x - s, y - s, d + 1, d + 1);
        if ((type & 64) != 0)
            g.fillOval(x - s, y - s, d + 1, d + 1);
        if ((type & 128) != 0)
            g.fillPolygon(dx, dy, 4);
        if ((type & 256) != 0)
            g.drawPolygon(tx, ty, 3);
        if ((type & 512) != 0)
            g.fillPolygon(tx, ty, 3);
    }
}
