/*
 * Stand-in for the graphics framework's IlvFixedSizeGraphic: wraps a graphic that keeps its size
 * whatever the zoom. The wrapped graphic is drawn unzoomed (one of its units is one view pixel),
 * moved so that the point of its bounds the position names lies on the anchor point seen through
 * the view. It holds only the members the maps library calls, and those needed for them to work.
 *
 * The position is a mask of directions: 1 left, 2 right, 4 top, 8 bottom; an axis with neither
 * of its two bits (e.g. 16) is centred.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.io.IOException;

public class IlvFixedSizeGraphic extends IlvGraphic {

    private IlvGraphic object;
    private int position;
    private final IlvPoint point = new IlvPoint();

    /**
     * Wraps object, anchored on a copy of point.
     * @param object the graphic that keeps its size.
     * @param position the point of the object's bounds that lies on the anchor (see the class
     *        comment).
     * @param point the anchor, in manager coordinates.
     */
    public IlvFixedSizeGraphic(IlvGraphic object, int position, IlvPoint point) {
        this.object = object;
        this.position = position;
        this.point.setLocation(point);
    }

    /** Copy constructor: the wrapped graphic is copied. */
    public IlvFixedSizeGraphic(IlvFixedSizeGraphic source) {
        super(source);
        object = source.object == null ? null : source.object.copy();
        position = source.position;
        point.setLocation(source.point);
    }

    /** Reads the graphic that write(IlvOutputStream) wrote. */
    public IlvFixedSizeGraphic(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        object = (IlvGraphic) stream.readPersistentObject("object");
        position = stream.readInt("position");
        point.setLocation(stream.readPoint("point"));
    }

    public IlvGraphic copy() {
        return new IlvFixedSizeGraphic(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("object", object);
        stream.write("position", position);
        stream.write("point", point);
    }

    /** The wrapped graphic. */
    public IlvGraphic getObject() {
        return object;
    }

    public int getPosition() {
        return position;
    }

    /** A copy of the anchor, in manager coordinates. */
    public IlvPoint getPoint() {
        return new IlvPoint(point);
    }

    /** The graphic keeps its size when zoomed. */
    public boolean zoomable() {
        return false;
    }

    /** The transformer that draws the wrapped graphic for the view transformer t. */
    private IlvTransformer objectTransformer(IlvTransformer t) {
        IlvRect b = object.boundingBox(null);
        float ax = (position & 1) != 0 ? b.x : (position & 2) != 0 ? b.x + b.width : b.x + b.width / 2;
        float ay = (position & 4) != 0 ? b.y : (position & 8) != 0 ? b.y + b.height : b.y + b.height / 2;
        IlvPoint target = GraphicSupport.apply(point, t);
        return new IlvTransformer(1, 0, 0, 1, target.x - ax, target.y - ay);
    }

    public void draw(Graphics g, IlvTransformer t) {
        if (object != null)
            object.draw(g, objectTransformer(t));
    }

    public IlvRect boundingBox(IlvTransformer t) {
        if (object == null) {
            IlvPoint p = GraphicSupport.apply(point, t);
            return new IlvRect(p.x, p.y, 0, 0);
        }
        return object.boundingBox(objectTransformer(t));
    }

    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        if (object == null)
            return false;
        IlvTransformer ot = objectTransformer(t);
        IlvPoint op = new IlvPoint(tp);
        ot.inverse(op);
        return object.contains(op, new IlvPoint(tp), ot);
    }

    /** Moves the anchor by t; the wrapped graphic keeps its size. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            t.apply(point);
    }
}
