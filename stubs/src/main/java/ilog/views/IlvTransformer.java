/*
 * Stand-in for the graphics framework's IlvTransformer: a 2-D affine transformation
 *   x' = x11 * x + x12 * y + x0
 *   y' = x21 * x + x22 * y + y0
 * It holds only the members the maps library calls.
 */
package ilog.views;


public class IlvTransformer {

    private double x11 = 1, x12, x21, x22 = 1, x0, y0;

    public IlvTransformer() {
    }

    public IlvTransformer(double x11, double x12, double x21, double x22,
                          double x0, double y0) {
        setValues(x11, x12, x21, x22, x0, y0);
    }

    public IlvTransformer(IlvTransformer t) {
        setValues(t.x11, t.x12, t.x21, t.x22, t.x0, t.y0);
    }

    /** A scale by (sx, sy) followed by a translation. */
    public IlvTransformer(double sx, double sy, IlvPoint translation) {
        setValues(sx, 0, 0, sy, translation.x, translation.y);
    }

    /** A rotation by an angle in degrees around a center. */
    public IlvTransformer(IlvPoint center, double angle) {
        rotate(center.x, center.y, angle);
    }

    public void setValues(double x11, double x12, double x21, double x22,
                          double x0, double y0) {
        this.x11 = x11;
        this.x12 = x12;
        this.x21 = x21;
        this.x22 = x22;
        this.x0 = x0;
        this.y0 = y0;
    }

    public void setValues(double x11, double x12, double x21, double x22) {
        setValues(x11, x12, x21, x22, x0, y0);
    }

    public double getx11() { return x11; }
    public double getx12() { return x12; }
    public double getx21() { return x21; }
    public double getx22() { return x22; }
    public double getx0() { return x0; }
    public double gety0() { return y0; }

    public double getDeterminant() {
        return x11 * x22 - x12 * x21;
    }

    public boolean isIdentity() {
        return x11 == 1 && x12 == 0 && x21 == 0 && x22 == 1 && x0 == 0 && y0 == 0;
    }

    public boolean isTranslation() {
        return x11 == 1 && x12 == 0 && x21 == 0 && x22 == 1;
    }

    public boolean isScale() {
        return x12 == 0 && x21 == 0;
    }

    /** The mean scale factor of the transformation. */
    public float zoomFactor() {
        return (float) Math.sqrt(Math.abs(getDeterminant()));
    }

    public void apply(IlvPoint p) {
        double x = p.x, y = p.y;
        p.x = (float) (x11 * x + x12 * y + x0);
        p.y = (float) (x21 * x + x22 * y + y0);
    }

    public void applyFloor(IlvPoint p) {
        apply(p);
        p.floor();
    }

    public void inverse(IlvPoint p) {
        double det = getDeterminant();
        double x = p.x - x0, y = p.y - y0;
        p.x = (float) ((x22 * x - x12 * y) / det);
        p.y = (float) ((x11 * y - x21 * x) / det);
    }

    /** Replaces r by the bounding box of its image (or of its inverse image). */
    public void boundingBox(IlvRect r, boolean inverse) {
        IlvPoint[] corners = {
            new IlvPoint(r.x, r.y), new IlvPoint(r.x + r.width, r.y),
            new IlvPoint(r.x, r.y + r.height), new IlvPoint(r.x + r.width, r.y + r.height)
        };
        float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
        float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            if (inverse)
                inverse(corners[i]);
            else
                apply(corners[i]);
            minx = Math.min(minx, corners[i].x);
            miny = Math.min(miny, corners[i].y);
            maxx = Math.max(maxx, corners[i].x);
            maxy = Math.max(maxy, corners[i].y);
        }
        r.reshape(minx, miny, maxx - minx, maxy - miny);
    }

    public void apply(IlvRect r) {
        boundingBox(r, false);
    }

    public void applyFloor(IlvRect r) {
        apply(r);
        r.reshape((float) Math.floor(r.x), (float) Math.floor(r.y),
                  (float) Math.floor(r.width), (float) Math.floor(r.height));
    }

    public void inverse(IlvRect r) {
        boundingBox(r, true);
    }

    /** Composes this transformation with t: t is applied after this one. */
    public void compose(IlvTransformer t) {
        setValues(t.x11 * x11 + t.x12 * x21, t.x11 * x12 + t.x12 * x22,
                  t.x21 * x11 + t.x22 * x21, t.x21 * x12 + t.x22 * x22,
                  t.x11 * x0 + t.x12 * y0 + t.x0, t.x21 * x0 + t.x22 * y0 + t.y0);
    }

    /** Composes this transformation with a rotation by an angle in degrees around (x, y). */
    public void rotate(double x, double y, double angle) {
        double a = Math.toRadians(angle);
        double c = Math.cos(a), s = Math.sin(a);
        compose(new IlvTransformer(c, -s, s, c, x - c * x + s * y, y - s * x - c * y));
    }

    /**
     * Computes the transformation that maps the rectangle from onto the rectangle to. It is
     * stored into t and returned when t is not null; else a new transformer is returned.
     */
    public static IlvTransformer computeTransformer(IlvRect from, IlvRect to, IlvTransformer t) {
        double sx = from.width == 0 ? 1 : to.width / from.width;
        double sy = from.height == 0 ? 1 : to.height / from.height;
        if (t == null)
            t = new IlvTransformer();
        t.setValues(sx, 0, 0, sy, to.x - sx * from.x, to.y - sy * from.y);
        return t;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IlvTransformer))
            return false;
        IlvTransformer t = (IlvTransformer) o;
        return x11 == t.x11 && x12 == t.x12 && x21 == t.x21 && x22 == t.x22 && x0 == t.x0 && y0 == t.y0;
    }

    public int hashCode() {
        return Double.valueOf(x11 + 3 * x12 + 5 * x21 + 7 * x22 + 11 * x0 + 13 * y0).hashCode();
    }

    public String toString() {
        return "IlvTransformer(" + x11 + ", " + x12 + ", " + x21 + ", " + x22 + ", " + x0 + ", " + y0 + ")";
    }
}
