/*
 * Stand-in for the graphics framework's IlvPolyPointsSelection: the selection of a poly-points
 * object, drawn as a handle on each point. It holds only the members the maps library calls.
 */
package ilog.views;

import java.awt.Graphics;

public class IlvPolyPointsSelection extends IlvSelection {

    public IlvPolyPointsSelection(IlvPolyPointsInterface object) {
        super((IlvGraphic) object);
    }

    /** The name of the object interactor that edits the points (null: the default one). */
    public String getDefaultInteractor() {
        return null;
    }

    /** Draws a handle on each point seen through t. */
    public void draw(Graphics g, IlvTransformer t) {
        IlvPolyPointsInterface poly = (IlvPolyPointsInterface) getObject();
        g.setColor(HANDLE_COLOR);
        int n = poly.getPointsCardinal();
        for (int i = 0; i < n; i++) {
            IlvPoint p = poly.getPointAt(i, t);
            drawHandle(g, p.x, p.y);
        }
    }

    /**
     * The index of the point whose handle lies under p (view coordinates, the object seen
     * through t), or -1.
     */
    public int getHandle(IlvPoint p, IlvTransformer t) {
        IlvPolyPointsInterface poly = (IlvPolyPointsInterface) getObject();
        float h = HANDLE_SIZE / 2f + 1;
        for (int i = poly.getPointsCardinal() - 1; i >= 0; i--) {
            IlvPoint q = poly.getPointAt(i, t);
            if (Math.abs(q.x - p.x) <= h && Math.abs(q.y - p.y) <= h)
                return i;
        }
        return -1;
    }
}
