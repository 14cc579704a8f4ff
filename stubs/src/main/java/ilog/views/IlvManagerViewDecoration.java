/*
 * Stand-in for the graphics framework's IlvManagerViewDecoration: something painted over the
 * contents of a manager view, in view coordinates. It holds only the member the maps library
 * calls and implements. In this project the decorations are manager layers (the grids,
 * IlvDelayedDecoration) whose draw(Graphics, IlvManagerView) calls paint, so the view draws
 * them over the layers below them.
 */
package ilog.views;

import java.awt.Graphics;

public interface IlvManagerViewDecoration {

    /** Paints the decoration for view into g (view coordinates). */
    void paint(Graphics g, IlvManagerView view);
}
