/*
 * Stand-in for the graphics framework's IlvPolyPointsEdition: the object interactor that edits
 * the points of a selected poly-points object. Dragging a handle moves its point; a click with
 * Ctrl on a handle removes the point, elsewhere on the object inserts one. It holds only the
 * members the maps library calls (and those needed for them to work).
 */
package ilog.views;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class IlvPolyPointsEdition {

    /** The handle being dragged or last pressed, or -1. */
    private int handle = -1;

    public IlvPolyPointsEdition() {
    }

    /**
     * Handles a mouse event on obj, an IlvPolyPointsSelection; returns true when the event was
     * used.
     */
    public boolean processEvent(IlvGraphic obj, AWTEvent e, IlvObjectInteractorContext context) {
        if (!(obj instanceof IlvPolyPointsSelection) || !(e instanceof MouseEvent))
            return false;
        IlvPolyPointsSelection sel = (IlvPolyPointsSelection) obj;
        final IlvPolyPointsInterface poly = (IlvPolyPointsInterface) sel.getObject();
        MouseEvent me = (MouseEvent) e;
        final IlvTransformer t = context.getTransformer();
        final IlvPoint p = new IlvPoint(me.getX(), me.getY());
        switch (me.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            handle = sel.getHandle(p, t);
            if ((me.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                if (handle != -1) {
                    if (poly.allowsPointRemoval())
                        removePoint(poly, context);
                } else if (poly.allowsPointInsertion()) {
                    insertPoint(poly, p, context);
                }
                handle = -1;
                return true;
            }
            return handle != -1;
        case MouseEvent.MOUSE_DRAGGED:
            if (handle == -1)
                return false;
            final int index = handle;
            apply(poly, new IlvApplyObject() {
                public void apply(IlvGraphic g, Object arg) {
                    poly.movePoint(index, p.x, p.y, t);
                }
            });
            return true;
        case MouseEvent.MOUSE_RELEASED:
            boolean used = handle != -1;
            handle = -1;
            return used;
        default:
            return false;
        }
    }

    /** Inserts a point at p (view pixels) into the segment of poly nearest to it. */
    protected void insertPoint(IlvPolyPointsInterface poly, final IlvPoint p,
                               IlvObjectInteractorContext context) {
        final IlvTransformer t = context.getTransformer();
        int n = poly.getPointsCardinal();
        int best = n;
        double bestDist = Double.MAX_VALUE;
        for (int i = 1; i < n; i++) {
            IlvPoint a = poly.getPointAt(i - 1, t), b = poly.getPointAt(i, t);
            double d = java.awt.geom.Line2D.ptSegDistSq(a.x, a.y, b.x, b.y, p.x, p.y);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        final int index = best;
        final IlvPolyPointsInterface target = poly;
        apply(poly, new IlvApplyObject() {
            public void apply(IlvGraphic g, Object arg) {
                target.insertPoint(index, p.x, p.y, t);
            }
        });
    }

    /** Removes the point whose handle was pressed last. */
    protected void removePoint(IlvPolyPointsInterface poly, IlvObjectInteractorContext context) {
        if (handle < 0 || handle >= poly.getPointsCardinal())
            return;
        final int index = handle;
        final IlvTransformer t = context.getTransformer();
        final IlvPolyPointsInterface target = poly;
        apply(poly, new IlvApplyObject() {
            public void apply(IlvGraphic g, Object arg) {
                target.removePoint(index, t);
            }
        });
    }

    /** Applies f to poly through its bag (which keeps its bounds right), or directly. */
    private static void apply(IlvPolyPointsInterface poly, IlvApplyObject f) {
        IlvGraphic g = (IlvGraphic) poly;
        if (g.getGraphicBag() != null)
            g.getGraphicBag().applyToObject(g, f, null, true);
        else
            f.apply(g, null);
    }
}
