/*
 * Stand-in for the graphics framework's IlvSelection: the graphic a manager draws over a
 * selected object (handles, outline). It holds only the members the maps library calls.
 */
package ilog.views;

import java.awt.Color;

public abstract class IlvSelection extends IlvGraphic {

    /** The colour of the handles. */
    static final Color HANDLE_COLOR = Color.black;
    /** The side of a handle, in view pixels. */
    static final int HANDLE_SIZE = 5;

    private final IlvGraphic object;

    public IlvSelection(IlvGraphic object) {
        this.object = object;
    }

    /** The selected object. */
    public IlvGraphic getObject() {
        return object;
    }

    /** A selection is not copied: it belongs to its object. */
    public IlvGraphic copy() {
        return null;
    }

    /** A selection follows its object and is not transformed on its own. */
    public void applyTransform(IlvTransformer t) {
    }

    /** Bounds of the selected object seen through t, widened by the handles. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvRect r = new IlvRect(object.boundingBox(t));
        float h = HANDLE_SIZE;
        r.x -= h;
        r.y -= h;
        r.width += 2 * h;
        r.height += 2 * h;
        return r;
    }

    /** Fills a handle centred on (x, y), in view coordinates. */
    static void drawHandle(java.awt.Graphics g, float x, float y) {
        g.fillRect(Math.round(x - HANDLE_SIZE / 2f), Math.round(y - HANDLE_SIZE / 2f),
                   HANDLE_SIZE, HANDLE_SIZE);
    }
}
