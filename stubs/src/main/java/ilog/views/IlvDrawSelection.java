/*
 * Stand-in for the graphics framework's IlvDrawSelection: the selection of an object drawn as
 * handles on the corners and side middles of its bounding box. It holds only the members the
 * maps library calls.
 */
package ilog.views;

import java.awt.Graphics;

public class IlvDrawSelection extends IlvSelection {

    public IlvDrawSelection(IlvGraphic object) {
        super(object);
    }

    /** Draws the handles of the bounding box of the object seen through t. */
    public void draw(Graphics g, IlvTransformer t) {
        IlvRect r = getObject().boundingBox(t);
        g.setColor(HANDLE_COLOR);
        float[] xs = { r.x, r.x + r.width / 2, r.x + r.width };
        float[] ys = { r.y, r.y + r.height / 2, r.y + r.height };
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if ((i != 1 || j != 1) && isHandle(i, j))
                    drawHandle(g, xs[i], ys[j]);
    }

    /** Tells whether the handle at column i, row j (0 to 2) is drawn. */
    boolean isHandle(int i, int j) {
        return true;
    }
}
