/*
 * Stand-in for the graphics framework's IlvManagerViewInteractor: the base of the interactors a
 * manager view hands its mouse and key events to while the interactor is set on the view
 * (IlvManagerView.setInteractor / pushInteractor). It holds only the members the maps library
 * calls or overrides.
 *
 * While attached, the interactor listens to the view, also while it waits under an interactor
 * pushed over it (the stand-in interactors act only while current); each mouse, mouse motion and key event
 * goes to processMouseEvent, processMouseMotionEvent and processKeyEvent, which pass it to the
 * listeners added to the interactor. Subclasses override these to react. A ghost (the outline
 * an interactor shows while the user drags) is drawn by drawGhost: in XOR mode by the
 * interactor itself, straight on the view, otherwise by the view after its manager, on each
 * repaint.
 */
package ilog.views;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.util.ArrayList;

public class IlvManagerViewInteractor implements Serializable {

    private transient IlvManagerView view;
    private boolean xorGhost = true;
    private final ArrayList mouseListeners = new ArrayList();
    private final ArrayList mouseMotionListeners = new ArrayList();
    private final ArrayList keyListeners = new ArrayList();
    private transient Relay relay;

    public IlvManagerViewInteractor() {
    }

    /** The view the interactor is attached to, or null. */
    public IlvManagerView getManagerView() {
        return view;
    }

    /** The manager of the attached view, or null. */
    public IlvManager getManager() {
        return view == null ? null : view.getManager();
    }

    /** The transformer of the attached view, or null. */
    public IlvTransformer getTransformer() {
        return view == null ? null : view.getTransformer();
    }

    /**
     * Called by the view when the interactor becomes its current one: the interactor starts
     * receiving the view's events.
     */
    protected void attach(IlvManagerView view) {
        this.view = view;
        if (relay == null)
            relay = new Relay();
        view.addMouseListener(relay);
        view.addMouseMotionListener(relay);
        view.addKeyListener(relay);
    }

    /** Called by the view when the interactor stops being its current one. */
    protected void detach() {
        if (view != null && relay != null) {
            view.removeMouseListener(relay);
            view.removeMouseMotionListener(relay);
            view.removeKeyListener(relay);
        }
        view = null;
    }

    // ------------------------------------------------------------------
    // Listeners of the interactor

    public void addMouseListener(MouseListener listener) {
        if (!mouseListeners.contains(listener))
            mouseListeners.add(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        mouseListeners.remove(listener);
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        if (!mouseMotionListeners.contains(listener))
            mouseMotionListeners.add(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        mouseMotionListeners.remove(listener);
    }

    public void addKeyListener(KeyListener listener) {
        if (!keyListeners.contains(listener))
            keyListeners.add(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }

    /** Passes a mouse event of the view (press, release, click, enter, exit) to the listeners. */
    protected void processMouseEvent(MouseEvent e) {
        Object[] all = mouseListeners.toArray();
        for (int i = 0; i < all.length; i++) {
            MouseListener l = (MouseListener) all[i];
            switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED: l.mousePressed(e); break;
            case MouseEvent.MOUSE_RELEASED: l.mouseReleased(e); break;
            case MouseEvent.MOUSE_CLICKED: l.mouseClicked(e); break;
            case MouseEvent.MOUSE_ENTERED: l.mouseEntered(e); break;
            case MouseEvent.MOUSE_EXITED: l.mouseExited(e); break;
            default: break;
            }
        }
    }

    /** Passes a mouse motion event of the view (move, drag) to the listeners. */
    protected void processMouseMotionEvent(MouseEvent e) {
        Object[] all = mouseMotionListeners.toArray();
        for (int i = 0; i < all.length; i++) {
            MouseMotionListener l = (MouseMotionListener) all[i];
            if (e.getID() == MouseEvent.MOUSE_DRAGGED)
                l.mouseDragged(e);
            else if (e.getID() == MouseEvent.MOUSE_MOVED)
                l.mouseMoved(e);
        }
    }

    /** Passes a key event of the view to the listeners. */
    protected void processKeyEvent(KeyEvent e) {
        Object[] all = keyListeners.toArray();
        for (int i = 0; i < all.length; i++) {
            KeyListener l = (KeyListener) all[i];
            switch (e.getID()) {
            case KeyEvent.KEY_PRESSED: l.keyPressed(e); break;
            case KeyEvent.KEY_RELEASED: l.keyReleased(e); break;
            case KeyEvent.KEY_TYPED: l.keyTyped(e); break;
            default: break;
            }
        }
    }

    // ------------------------------------------------------------------
    // The ghost

    /**
     * When set (the default), the interactor draws its ghost itself in XOR mode; otherwise the
     * view draws it after the manager on each repaint.
     */
    public void setXORGhost(boolean xor) {
        xorGhost = xor;
    }

    public boolean isXORGhost() {
        return xorGhost;
    }

    /** Draws the ghost of the interactor (view coordinates); the base draws nothing. */
    protected void drawGhost(Graphics g) {
    }

    /** Hands the events of the attached view to the interactor. */
    private class Relay implements MouseListener, MouseMotionListener, KeyListener {
        public void mousePressed(MouseEvent e) { processMouseEvent(e); }
        public void mouseReleased(MouseEvent e) { processMouseEvent(e); }
        public void mouseClicked(MouseEvent e) { processMouseEvent(e); }
        public void mouseEntered(MouseEvent e) { processMouseEvent(e); }
        public void mouseExited(MouseEvent e) { processMouseEvent(e); }
        public void mouseDragged(MouseEvent e) { processMouseMotionEvent(e); }
        public void mouseMoved(MouseEvent e) { processMouseMotionEvent(e); }
        public void keyPressed(KeyEvent e) { processKeyEvent(e); }
        public void keyReleased(KeyEvent e) { processKeyEvent(e); }
        public void keyTyped(KeyEvent e) { processKeyEvent(e); }
    }
}
