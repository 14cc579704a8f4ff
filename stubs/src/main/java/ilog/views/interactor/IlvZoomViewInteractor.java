/*
 * Stand-in for the graphics framework's IlvZoomViewInteractor: the user drags a rectangle on the
 * view and the view zooms so that the rectangle fills it (centred; with equal scales when the
 * view keeps its aspect ratio). Unless permanent, the interactor then leaves the view
 * (popInteractor), giving it back to the interactor under it. It holds only the members the maps
 * library calls or overrides (IlvMapZoomInteractor.ZoomViewInteractor extends it).
 */
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.event.MouseEvent;

public class IlvZoomViewInteractor extends IlvDragRectangleInteractor
    implements IlvPermanentInteractorInterface {

    /** Rectangles narrower or lower than this (view pixels) are clicks: no zoom. */
    static final float MIN_SIZE = 3;

    private boolean permanent = false;

    public IlvZoomViewInteractor() {
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Zooms the view on rect (manager coordinates), tells the listeners, then, unless permanent,
     * removes the interactor from the view.
     */
    protected void fireRectangleDraggedEvent(IlvRect rect, MouseEvent event) {
        IlvManagerView view = getManagerView();
        if (view != null) {
            IlvRect r = new IlvRect(rect);
            view.getTransformer().boundingBox(r, false);
            if (r.width >= MIN_SIZE && r.height >= MIN_SIZE
                && view.getWidth() > 0 && view.getHeight() > 0)
                view.addTransformer(zoomTransformer(view, r));
        }
        super.fireRectangleDraggedEvent(rect, event);
        if (!permanent && view != null && view.getInteractor() == this)
            view.popInteractor();
    }

    /**
     * The transformation (view pixels to view pixels) that brings r (view pixels) to fill the
     * view, centred.
     */
    IlvTransformer zoomTransformer(IlvManagerView view, IlvRect r) {
        double w = view.getWidth(), h = view.getHeight();
        double sx = w / r.width, sy = h / r.height;
        if (view.isKeepingAspectRatio())
            sx = sy = Math.min(sx, sy);
        return scaleAbout(r.x + r.width / 2.0, r.y + r.height / 2.0, sx, sy, w / 2, h / 2);
    }

    /** Moves (cx, cy) to (tx, ty) with a scale by (sx, sy) around it. */
    static IlvTransformer scaleAbout(double cx, double cy, double sx, double sy,
                                     double tx, double ty) {
        return new IlvTransformer(sx, 0, 0, sy, tx - sx * cx, ty - sy * cy);
    }
}
