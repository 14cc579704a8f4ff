/*
 * Stand-in for the graphics framework's IlvRect: a float rectangle. It holds only the members
 * the maps library calls.
 */
package ilog.views;

import java.awt.geom.Rectangle2D;

public class IlvRect extends Rectangle2D.Float {

    public IlvRect() {
    }

    public IlvRect(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public IlvRect(IlvRect r) {
        super(r.x, r.y, r.width, r.height);
    }

    /** Grows this rectangle to hold r. */
    public void add(IlvRect r) {
        float x1 = Math.min(x, r.x);
        float y1 = Math.min(y, r.y);
        float x2 = Math.max(x + width, r.x + r.width);
        float y2 = Math.max(y + height, r.y + r.height);
        reshape(x1, y1, x2 - x1, y2 - y1);
    }

    public void reshape(float x, float y, float width, float height) {
        setRect(x, y, width, height);
    }

    /** Tells whether the point is in the rectangle, its edges included. */
    public boolean inside(float px, float py) {
        return px >= x && py >= y && px <= x + width && py <= y + height;
    }

    /** Tells whether the two rectangles meet, edges included. */
    public boolean intersects(IlvRect r) {
        return r.x <= x + width && r.x + r.width >= x && r.y <= y + height && r.y + r.height >= y;
    }

    public int widthFloor() {
        return (int) Math.floor(width);
    }

    public int heightFloor() {
        return (int) Math.floor(height);
    }

    public String toString() {
        return "IlvRect(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
