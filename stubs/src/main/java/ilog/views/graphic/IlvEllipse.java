/*
 * Stand-in for the graphics framework's IlvEllipse: the ellipse inscribed in a rectangle
 * (manager coordinates), outlined or filled with its foreground colour. It holds only the
 * members the maps library calls, and those needed for them to work.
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
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.IOException;

public class IlvEllipse extends IlvGraphic {

    /** Distance in view pixels within which a point touches the outline. */
    static final float TOLERANCE = 2f;

    /** The rectangle the shape is inscribed in. */
    final IlvRect rect = new IlvRect();
    private Color foreground = Color.black;
    private boolean fillOn;

    /** Creates an outlined ellipse inscribed in a copy of rect. */
    public IlvEllipse(IlvRect rect) {
        this.rect.setRect(rect);
    }

    /** Copy constructor. */
    public IlvEllipse(IlvEllipse source) {
        super(source);
        rect.setRect(source.rect);
        foreground = source.foreground;
        fillOn = source.fillOn;
    }

    /** Reads the ellipse that write(IlvOutputStream) wrote. */
    public IlvEllipse(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        rect.setRect(stream.readRect("rect"));
        foreground = GraphicSupport.readColor(stream, "foreground", Color.black);
        fillOn = GraphicSupport.readBoolean(stream, "fillOn", false);
    }

    public IlvGraphic copy() {
        return new IlvEllipse(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("rect", rect);
        stream.write("foreground", foreground);
        stream.write("fillOn", fillOn);
    }

    public void setForeground(Color color) {
        foreground = color;
    }

    /** Sets whether the shape is filled (true) or outlined (false) with the foreground. */
    public void setFillOn(boolean on) {
        fillOn = on;
    }

    /** The shape inscribed in r. */
    Shape shape(IlvRect r, boolean fill) {
        return new Ellipse2D.Float(r.x, r.y, r.width, r.height);
    }

    public void draw(Graphics g, IlvTransformer t) {
        Graphics2D g2 = (Graphics2D) g;
        if (foreground != null)
            g2.setColor(foreground);
        Shape s = shape(boundingBox(t), fillOn);
        if (fillOn)
            g2.fill(s);
        else
            g2.draw(s);
    }

    /** The rectangle seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvRect r = new IlvRect(rect);
        if (t != null)
            t.boundingBox(r, false);
        return r;
    }

    /** Tells whether tp (p seen through t) lies in the filled shape or on the outline. */
    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        Shape s = shape(boundingBox(t), fillOn);
        if (fillOn && s.contains(tp.x, tp.y))
            return true;
        return new BasicStroke(2 * TOLERANCE).createStrokedShape(s).contains(tp.x, tp.y);
    }

    /** Replaces the rectangle by its bounds through t. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            t.boundingBox(rect, false);
    }
}
