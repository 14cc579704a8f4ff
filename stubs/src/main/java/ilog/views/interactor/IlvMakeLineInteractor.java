/*
 * Stand-in for the graphics framework's IlvMakeLineInteractor: a view interactor with which
 * the user draws a line by pressing the mouse button, dragging and releasing it. It holds only
 * the members the maps library calls or overrides (IlvMakeMeasureInteractor extends it).
 *
 * The press and the release points (view pixels) are turned into manager coordinates through
 * the view's transformer; makePolyPoint makes the graphic from them (a polyline here) and, if
 * it made one, addPolyPoints puts it into the manager (in its insertion layer). A release at the
 * press point gives a single point. While the button is down, a ghost line shows from the press
 * point to the mouse: drawn in XOR on the view, or, in opaque mode, by the view on each repaint.
 */
package ilog.views.interactor;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyline;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class IlvMakeLineInteractor extends IlvManagerViewInteractor {

    /** The press point and the current drag point, in view pixels; null when not dragging. */
    private transient Point start;
    private transient Point current;

    public IlvMakeLineInteractor() {
    }

    /**
     * In opaque mode the ghost line is drawn by the view over a full repaint instead of in XOR
     * mode. The default is false.
     */
    public boolean isOpaqueMode() {
        return false;
    }

    protected void attach(IlvManagerView view) {
        super.attach(view);
        setXORGhost(!isOpaqueMode());
    }

    protected void detach() {
        if (start != null)
            hideGhost();
        start = null;
        current = null;
        super.detach();
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON2 && e.getButton() != MouseEvent.BUTTON3) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                start = e.getPoint();
                current = start;
                showGhost();
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED && start != null) {
                hideGhost();
                Point p0 = start;
                Point p1 = e.getPoint();
                start = null;
                current = null;
                finish(p0, p1);
            }
        }
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && start != null) {
            hideGhost();
            current = e.getPoint();
            showGhost();
        }
        super.processMouseMotionEvent(e);
    }

    /** Makes the graphic from the press and release points and adds it. */
    private void finish(Point p0, Point p1) {
        IlvTransformer t = getManagerView().getTransformer();
        IlvPoint a = new IlvPoint(p0.x, p0.y);
        t.inverse(a);
        IlvPoint[] points;
        if (p0.equals(p1)) {
            points = new IlvPoint[] { a };
        } else {
            IlvPoint b = new IlvPoint(p1.x, p1.y);
            t.inverse(b);
            points = new IlvPoint[] { a, b };
        }
        IlvGraphic obj = makePolyPoint(points);
        if (obj != null)
            addPolyPoints(obj);
    }

    /** Makes the graphic for points (manager coordinates): a polyline. */
    protected IlvGraphic makePolyPoint(IlvPoint[] points) {
        return new IlvPolyline(points);
    }

    /** Adds obj to the manager, in its insertion layer. */
    protected void addPolyPoints(IlvGraphic obj) {
        IlvManager manager = getManager();
        if (manager != null)
            manager.addObject(obj, true);
    }

    // ------------------------------------------------------------------
    // The ghost line

    protected void drawGhost(Graphics g) {
        if (start == null || current == null)
            return;
        g.setColor(isXORGhost() ? Color.black : Color.darkGray);
        g.drawLine(start.x, start.y, current.x, current.y);
    }

    private void showGhost() {
        paintGhost();
    }

    private void hideGhost() {
        paintGhost();
    }

    /** XOR mode: draws (or, drawn twice, erases) the line; opaque mode: repaints the view. */
    private void paintGhost() {
        IlvManagerView view = getManagerView();
        if (view == null || start == null)
            return;
        if (isXORGhost()) {
            Graphics g = view.getGraphics();
            if (g == null)
                return;
            g.setXORMode(view.getBackground());
            drawGhost(g);
            g.dispose();
        } else {
            view.repaint();
        }
    }
}
