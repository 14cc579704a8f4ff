/*
 * Stand-in for the graphics framework's IlvPoint: a float point. It holds only the members the
 * maps library calls.
 */
package ilog.views;

import java.awt.geom.Point2D;

public class IlvPoint extends Point2D.Float {

    public IlvPoint() {
    }

    public IlvPoint(float x, float y) {
        super(x, y);
    }

    public IlvPoint(IlvPoint p) {
        super(p.x, p.y);
    }

    public void setLocation(IlvPoint p) {
        x = p.x;
        y = p.y;
    }

    public void move(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void floor() {
        x = (float) Math.floor(x);
        y = (float) Math.floor(y);
    }

    public int xFloor() {
        return (int) Math.floor(x);
    }

    public int yFloor() {
        return (int) Math.floor(y);
    }

    public String toString() {
        return "IlvPoint(" + x + ", " + y + ")";
    }
}
