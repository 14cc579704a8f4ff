/*
 * Stand-in for the graphics framework's IlvUnZoomViewInteractor: the user drags a rectangle on
 * the view and the view zooms out so that what it showed fits into that rectangle (centred; with
 * equal scales when the view keeps its aspect ratio). Unless permanent, the interactor then
 * leaves the view. It holds only the members the maps library calls.
 */
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

public class IlvUnZoomViewInteractor extends IlvZoomViewInteractor {

    public IlvUnZoomViewInteractor() {
    }

    /** The transformation that brings the whole view (view pixels) into r, centred. */
    IlvTransformer zoomTransformer(IlvManagerView view, IlvRect r) {
        double w = view.getWidth(), h = view.getHeight();
        double sx = r.width / w, sy = r.height / h;
        if (view.isKeepingAspectRatio())
            sx = sy = Math.max(sx, sy);
        return scaleAbout(w / 2, h / 2, sx, sy, r.x + r.width / 2.0, r.y + r.height / 2.0);
    }
}
