/*
 * Stand-in for the graphics framework's IlvArc: an arc of the ellipse inscribed in a rectangle
 * (manager coordinates), from a start angle over a sweep (degrees, counter-clockwise on screen
 * from the 3 o'clock direction), outlined or filled as a pie with its foreground colour. It
 * holds only the members the maps library calls, and those needed for them to work.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.io.IOException;

public class IlvArc extends IlvEllipse {

    private float startAngle;
    private float sweepAngle;

    /** Creates an outlined arc of the ellipse inscribed in a copy of rect. */
    public IlvArc(IlvRect rect, float startAngle, float sweepAngle) {
        super(rect);
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }

    /** Copy constructor. */
    public IlvArc(IlvArc source) {
        super(source);
        startAngle = source.startAngle;
        sweepAngle = source.sweepAngle;
    }

    /** Reads the arc that write(IlvOutputStream) wrote. */
    public IlvArc(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        startAngle = stream.readFloat("startAngle");
        sweepAngle = stream.readFloat("sweepAngle");
    }

    public IlvGraphic copy() {
        return new IlvArc(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("startAngle", startAngle);
        stream.write("sweepAngle", sweepAngle);
    }

    Shape shape(IlvRect r, boolean fill) {
        return new Arc2D.Float(r.x, r.y, r.width, r.height, startAngle, sweepAngle,
                               fill ? Arc2D.PIE : Arc2D.OPEN);
    }
}
