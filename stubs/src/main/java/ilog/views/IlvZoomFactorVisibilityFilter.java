/*
 * Stand-in for the graphics framework's IlvZoomFactorVisibilityFilter: shows a layer only while
 * the zoom factor of the view lies between a minimum and a maximum (-1: no bound on that side).
 * It holds only the members the maps library calls.
 */
package ilog.views;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public class IlvZoomFactorVisibilityFilter extends IlvLayerVisibilityFilter {

    private float minZoomFactor;
    private float maxZoomFactor;

    /** min or max -1 means no bound on that side. */
    public IlvZoomFactorVisibilityFilter(float minZoomFactor, float maxZoomFactor) {
        this.minZoomFactor = minZoomFactor;
        this.maxZoomFactor = maxZoomFactor;
    }

    public IlvZoomFactorVisibilityFilter(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        minZoomFactor = stream.readFloat("minZoomFactor");
        maxZoomFactor = stream.readFloat("maxZoomFactor");
    }

    public float getMinZoomFactor() {
        return minZoomFactor;
    }

    public void setMinZoomFactor(float minZoomFactor) {
        this.minZoomFactor = minZoomFactor;
    }

    public float getMaxZoomFactor() {
        return maxZoomFactor;
    }

    public void setMaxZoomFactor(float maxZoomFactor) {
        this.maxZoomFactor = maxZoomFactor;
    }

    /** True when the zoom factor of view's transformer lies within [min, max]. */
    public boolean isVisible(IlvManagerLayer layer, IlvManagerView view) {
        if (view == null)
            return true;
        IlvTransformer t = view.getTransformer();
        double zoom = t == null ? 1 : t.zoomFactor();
        if (minZoomFactor != -1 && zoom < minZoomFactor)
            return false;
        if (maxZoomFactor != -1 && zoom > maxZoomFactor)
            return false;
        return true;
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("minZoomFactor", minZoomFactor);
        stream.write("maxZoomFactor", maxZoomFactor);
    }
}
