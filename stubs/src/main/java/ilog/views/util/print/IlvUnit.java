/*
 * Stand-in for the graphics framework's IlvUnit: a unit of length on paper, and a rectangle
 * measured in one (IlvUnit.Rectangle). It holds only the members the maps library calls and what
 * makes them work.
 */
package ilog.views.util.print;

import java.awt.geom.Rectangle2D;

public class IlvUnit {

    /** The printer's point, 1/72 inch: the unit of java.awt.print. */
    public static final IlvUnit POINTS = new IlvUnit("pt", 1);
    /** The inch, 72 points. */
    public static final IlvUnit INCHES = new IlvUnit("in", 72);
    /** The centimetre, 72 / 2.54 points. */
    public static final IlvUnit CENTIMETERS = new IlvUnit("cm", 72 / 2.54);

    private final String name;
    private final double points;

    private IlvUnit(String name, double points) {
        this.name = name;
        this.points = points;
    }

    /** value (in this unit) in points. */
    public double toPoints(double value) {
        return value * points;
    }

    public String toString() {
        return name;
    }

    /** A rectangle on paper, in a unit. */
    public static class Rectangle {

        private final double x, y, width, height;
        private final IlvUnit unit;

        public Rectangle(double x, double y, double width, double height, IlvUnit unit) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.unit = unit == null ? POINTS : unit;
        }

        /** The rectangle in points. */
        public Rectangle2D toPoints() {
            return new Rectangle2D.Double(unit.toPoints(x), unit.toPoints(y),
                                          unit.toPoints(width), unit.toPoints(height));
        }

        public String toString() {
            return "[" + x + ", " + y + ", " + width + ", " + height + " " + unit + "]";
        }
    }
}
