/*
 * Stand-in for the graphics framework's IlvPolyPoints: the base of the graphics defined by a list
 * of points (IlvPolyline). It holds only the members the maps library calls, and those needed
 * for them to work.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public abstract class IlvPolyPoints extends IlvGraphic implements IlvPolyPointsInterface {

    private IlvPoint[] points;

    /**
     * Creates the object on the points.
     * @param points the points.
     * @param copy true to hold copies of the points, false to hold the given array itself.
     */
    public IlvPolyPoints(IlvPoint[] points, boolean copy) {
        if (points == null)
            points = new IlvPoint[0];
        this.points = copy ? copyOf(points, points.length) : points;
    }

    /** Copy constructor: the points are copied. */
    public IlvPolyPoints(IlvPolyPoints source) {
        super(source);
        points = copyOf(source.points, source.points.length);
    }

    /** Reads the object that write(IlvOutputStream) wrote. */
    public IlvPolyPoints(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        points = GraphicSupport.toPoints(stream.readFloatArray("points"));
    }

    private static IlvPoint[] copyOf(IlvPoint[] src, int n) {
        IlvPoint[] c = new IlvPoint[n];
        for (int i = 0; i < n; i++)
            c[i] = new IlvPoint(src[i]);
        return c;
    }

    /** The points themselves (not copies), in manager coordinates. */
    public IlvPoint[] getPoints() {
        return points;
    }

    public int getPointsCardinal() {
        return points.length;
    }

    /** A new point: point index seen through t (null means identity). */
    public IlvPoint getPointAt(int index, IlvTransformer t) {
        return GraphicSupport.apply(points[index], t);
    }

    /** Moves point index to (x, y), given in the coordinates seen through t. */
    public void movePoint(int index, float x, float y, IlvTransformer t) {
        IlvPoint p = new IlvPoint(x, y);
        if (t != null)
            t.inverse(p);
        points[index].move(p.x, p.y);
    }

    public boolean allowsPointInsertion() {
        return true;
    }

    public boolean allowsPointRemoval() {
        return points.length > 2;
    }

    /** Inserts a point before index, at (x, y) given in the coordinates seen through t. */
    public void insertPoint(int index, float x, float y, IlvTransformer t) {
        IlvPoint p = new IlvPoint(x, y);
        if (t != null)
            t.inverse(p);
        IlvPoint[] n = new IlvPoint[points.length + 1];
        System.arraycopy(points, 0, n, 0, index);
        n[index] = p;
        System.arraycopy(points, index, n, index + 1, points.length - index);
        points = n;
    }

    public void removePoint(int index, IlvTransformer t) {
        IlvPoint[] n = new IlvPoint[points.length - 1];
        System.arraycopy(points, 0, n, 0, index);
        System.arraycopy(points, index + 1, n, index, points.length - index - 1);
        points = n;
    }

    /** Moves every point by t. */
    public void applyTransform(IlvTransformer t) {
        if (t == null)
            return;
        for (int i = 0; i < points.length; i++)
            t.apply(points[i]);
    }

    /** The bounds of the points seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        if (points.length == 0)
            return new IlvRect();
        float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
        float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            IlvPoint p = GraphicSupport.apply(points[i], t);
            minx = Math.min(minx, p.x);
            miny = Math.min(miny, p.y);
            maxx = Math.max(maxx, p.x);
            maxy = Math.max(maxy, p.y);
        }
        return new IlvRect(minx, miny, maxx - minx, maxy - miny);
    }

    /** Writes the fields of IlvGraphic and the points. */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("points", GraphicSupport.toFloats(points, points.length));
    }
}
