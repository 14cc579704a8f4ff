/*
 * Stand-in for the graphics framework's IlvManagerView: a Swing component that shows a manager
 * through a transformer (manager coordinates to view pixels). It paints its background, then
 * the manager's layers visible in it, then the ghost of its current interactor; its mouse and
 * key events go to that interactor (a stack: setInteractor, pushInteractor, popInteractor). It
 * holds only the members the maps library calls (and those needed for them to work).
 */
package ilog.views;

import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;

public class IlvManagerView extends JComponent {

    private IlvManager manager;
    private IlvTransformer transformer = new IlvTransformer();
    private boolean keepingAspectRatio = false;
    private final ArrayList transformerListeners = new ArrayList();
    private final ArrayList managerChangedListeners = new ArrayList();
    /**
     * The interactors set on the view, the current one last. All are attached to the view; the
     * current one acts on its mouse and key events, the others wait under it.
     */
    private final ArrayList interactors = new ArrayList();

    /** A view of a new, empty manager. */
    public IlvManagerView() {
        this(new IlvManager());
    }

    public IlvManagerView(IlvManager manager) {
        setOpaque(true);
        setBackground(Color.white);
        this.manager = manager;
        if (manager != null)
            manager.viewAttached(this, true);
    }

    // ------------------------------------------------------------------
    // The manager

    public IlvManager getManager() {
        return manager;
    }

    /** Shows another manager; fires a ManagerChangedEvent. */
    public void setManager(IlvManager manager) {
        IlvManager old = this.manager;
        if (old == manager)
            return;
        if (old != null)
            old.viewAttached(this, false);
        this.manager = manager;
        if (manager != null)
            manager.viewAttached(this, true);
        ManagerChangedEvent event = new ManagerChangedEvent(this, old, manager);
        Object[] all = managerChangedListeners.toArray();
        for (int i = 0; i < all.length; i++)
            ((ManagerChangedListener) all[i]).managerChanged(event);
        repaint();
    }

    public void addManagerChangedListener(ManagerChangedListener listener) {
        if (!managerChangedListeners.contains(listener))
            managerChangedListeners.add(listener);
    }

    public void removeManagerChangedListener(ManagerChangedListener listener) {
        managerChangedListeners.remove(listener);
    }

    /** Tells whether the layer at index shows in this view. */
    public boolean isVisible(int layer) {
        if (manager == null)
            return false;
        IlvManagerLayer l = manager.getManagerLayer(layer);
        return l != null && l.isVisible(this);
    }

    // ------------------------------------------------------------------
    // The transformer

    /** The transformer from manager coordinates to view pixels (a copy). */
    public IlvTransformer getTransformer() {
        return new IlvTransformer(transformer);
    }

    /** Sets the transformer; fires a TransformerChangedEvent and repaints. */
    public void setTransformer(IlvTransformer t) {
        IlvTransformer old = transformer;
        IlvTransformer next = t == null ? new IlvTransformer() : new IlvTransformer(t);
        if (keepingAspectRatio)
            next = squared(next);
        transformer = next;
        if (!old.equals(next)) {
            TransformerChangedEvent event =
                new TransformerChangedEvent(this, new IlvTransformer(old),
                                            new IlvTransformer(next));
            Object[] all = transformerListeners.toArray();
            for (int i = 0; i < all.length; i++)
                ((TransformerListener) all[i]).transformerChanged(event);
        }
        repaint();
    }

    /** Composes the transformer with t (t applied after it). */
    public void addTransformer(IlvTransformer t) {
        IlvTransformer next = new IlvTransformer(transformer);
        next.compose(t);
        setTransformer(next);
    }

    /**
     * Zooms by (sx, sy) around the point p (view pixels), which stays in place.
     */
    public void zoom(IlvPoint p, double sx, double sy, boolean redraw) {
        // The redraw argument is ignored in this stub, which always repaints through
        // setTransformer; in the graphics framework, redraw tells whether the view is redrawn.
        addTransformer(new IlvTransformer(sx, 0, 0, sy, p.x - sx * p.x, p.y - sy * p.y));
    }

    /** Sets the transformer so that all the manager's graphics fill the view, centred. */
    public void fitTransformerToContent() {
        if (manager == null)
            return;
        IlvRect bbox = manager.computeBBox(null);
        int w = getWidth(), h = getHeight();
        if (bbox.width <= 0 && bbox.height <= 0 || w <= 0 || h <= 0)
            return;
        double sx = bbox.width > 0 ? w / (double) bbox.width : Double.MAX_VALUE;
        double sy = bbox.height > 0 ? h / (double) bbox.height : Double.MAX_VALUE;
        double s = Math.min(sx, sy);
        if (keepingAspectRatio || sx == Double.MAX_VALUE || sy == Double.MAX_VALUE) {
            sx = s;
            sy = s;
        }
        double cx = bbox.x + bbox.width / 2.0, cy = bbox.y + bbox.height / 2.0;
        setTransformer(new IlvTransformer(sx, 0, 0, sy, w / 2.0 - sx * cx, h / 2.0 - sy * cy));
    }

    public boolean isKeepingAspectRatio() {
        return keepingAspectRatio;
    }

    /** When set, the transformer keeps equal x and y scales. */
    public void setKeepingAspectRatio(boolean keep) {
        keepingAspectRatio = keep;
        if (keep)
            setTransformer(transformer);
    }

    /** t with its y scale made equal to its x scale (keeping signs and the origin). */
    private static IlvTransformer squared(IlvTransformer t) {
        if (!t.isScale())
            return t;
        double s = Math.abs(t.getx11());
        double y = t.getx22() < 0 ? -s : s;
        return new IlvTransformer(t.getx11(), 0, 0, y, t.getx0(), t.gety0());
    }

    public void addTransformerListener(TransformerListener listener) {
        if (!transformerListeners.contains(listener))
            transformerListeners.add(listener);
    }

    public void removeTransformerListener(TransformerListener listener) {
        transformerListeners.remove(listener);
    }

    // ------------------------------------------------------------------
    // Painting

    /** The part of the view that shows, in view pixels. */
    public Rectangle visibleRect() {
        return new Rectangle(0, 0, getWidth(), getHeight());
    }

    /** Repaints the part of the view showing rect (manager coordinates). */
    public void invalidateRect(IlvRect rect) {
        IlvRect r = new IlvRect(rect);
        transformer.apply(r);
        repaint((int) Math.floor(r.x) - 2, (int) Math.floor(r.y) - 2,
                (int) Math.ceil(r.width) + 4, (int) Math.ceil(r.height) + 4);
    }

    /**
     * Paints the background, then the manager's layers visible in this view, then the ghost of
     * the current interactor when the interactor does not draw it itself in XOR mode.
     */
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (manager != null)
            manager.draw(g, this);
        IlvManagerViewInteractor inter = getInteractor();
        if (inter != null && !inter.isXORGhost())
            inter.drawGhost(g);
    }

    /**
     * Asks for the layers drawn in an off-screen buffer to be drawn again; this view keeps no
     * such buffer and repaints itself.
     */
    public void invalidateTripleBuffer(boolean repaint) {
        if (repaint)
            repaint();
    }

    // ------------------------------------------------------------------
    // Interactors

    /** The current interactor, or null. */
    public IlvManagerViewInteractor getInteractor() {
        return interactors.isEmpty()
            ? null
            : (IlvManagerViewInteractor) interactors.get(interactors.size() - 1);
    }

    /** Replaces the current interactor by inter (null: removes it). */
    public void setInteractor(IlvManagerViewInteractor inter) {
        IlvManagerViewInteractor old = getInteractor();
        if (old == inter)
            return;
        if (old != null) {
            old.detach();
            interactors.remove(interactors.size() - 1);
        }
        if (inter != null) {
            interactors.add(inter);
            inter.attach(this);
        }
        repaint();
    }

    /**
     * Makes inter the current interactor; the previous one waits under it until popInteractor,
     * still attached, with its state (IlvMapZoomInteractor pushes an unzoom interactor while Ctrl
     * is held and pops it from its own key listener on the view).
     */
    public void pushInteractor(IlvManagerViewInteractor inter) {
        if (inter == null)
            return;
        interactors.add(inter);
        inter.attach(this);
        repaint();
    }

    /** Removes the current interactor; the one under it, if any, becomes current again. */
    public void popInteractor() {
        IlvManagerViewInteractor old = getInteractor();
        if (old == null)
            return;
        old.detach();
        interactors.remove(interactors.size() - 1);
        repaint();
    }

    // ------------------------------------------------------------------
    // Redrawing on demand

    private int redrawMode = 0;

    /**
     * The redraw mode (kept for callers that switch it around a redraw; this view always
     * repaints through Swing).
     */
    public int getRedrawMode() {
        return redrawMode;
    }

    public void setRedrawMode(int mode) {
        redrawMode = mode;
    }

    /**
     * Draws at once the regions asked for by invalidateRect when called on the event thread;
     * elsewhere they are left to the repaint already scheduled.
     */
    public void reDrawViews() {
        if (!javax.swing.SwingUtilities.isEventDispatchThread())
            return;
        Rectangle dirty = javax.swing.RepaintManager.currentManager(this).getDirtyRegion(this);
        if (dirty != null && !dirty.isEmpty())
            paintImmediately(dirty);
    }

    /** The number of layers drawn in an off-screen buffer: none in this view. */
    public int getTripleBufferedLayerCount() {
        return 0;
    }
}
