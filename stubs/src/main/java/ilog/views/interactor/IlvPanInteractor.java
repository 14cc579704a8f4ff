/*
 * Stand-in for the graphics framework's IlvPanInteractor: the user drags the view's contents
 * with the first mouse button; the view's transformer follows the mouse (a translation). It
 * holds only the members the maps library calls.
 */
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvTransformer;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class IlvPanInteractor extends IlvManagerViewInteractor {

    /** The last mouse position while dragging, else null. */
    private transient java.awt.Point last;
    private transient Cursor previousCursor;

    public IlvPanInteractor() {
    }

    protected void attach(IlvManagerView view) {
        super.attach(view);
        last = null;
        previousCursor = view.getCursor();
        view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    protected void detach() {
        IlvManagerView view = getManagerView();
        if (view != null && previousCursor != null)
            view.setCursor(previousCursor);
        previousCursor = null;
        last = null;
        super.detach();
    }

    protected void processMouseEvent(MouseEvent e) {
        IlvManagerView view = getManagerView();
        if (view != null && view.getInteractor() == this) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED
                && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
                last = e.getPoint();
            else if (e.getID() == MouseEvent.MOUSE_RELEASED && last != null) {
                pan(view, e);
                last = null;
            }
        }
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        IlvManagerView view = getManagerView();
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && last != null && view != null)
            pan(view, e);
        super.processMouseMotionEvent(e);
    }

    /** Translates the view by the move of the mouse since the last event. */
    private void pan(IlvManagerView view, MouseEvent e) {
        int dx = e.getX() - last.x, dy = e.getY() - last.y;
        last = e.getPoint();
        if (dx != 0 || dy != 0)
            view.addTransformer(new IlvTransformer(1, 0, 0, 1, dx, dy));
    }
}
