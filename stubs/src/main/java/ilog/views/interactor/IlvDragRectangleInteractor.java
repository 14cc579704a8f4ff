/*
 * Stand-in for the graphics framework's IlvDragRectangleInteractor: a view interactor with which
 * the user drags a rectangle (press a mouse button, drag, release); the rectangle, in manager
 * coordinates, goes to fireRectangleDraggedEvent, which tells the RectangleDraggedListeners. It
 * holds only the members the maps library calls or overrides (IlvMapZoomInteractor extends it).
 *
 * A press starts a drag when its modifiers meet the start-drag modifier (BUTTON1_MASK by
 * default). A release without a drag is a click: a zero-size rectangle at the press point. With
 * an aspect ratio set (width / height, 0 for none), the rectangle keeps it. While dragging, the
 * rectangle shows as a ghost that the view draws over its manager. The interactor acts only while
 * it is the current interactor of its view: another interactor may attach it to the same view
 * alongside itself (IlvMapZoomInteractor does so with an IlvZoomViewInteractor) without it
 * reacting too.
 */
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvRect;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class IlvDragRectangleInteractor extends IlvManagerViewInteractor {

    private final ArrayList listeners = new ArrayList();
    private int startDragModifier = InputEvent.BUTTON1_MASK;
    private float aspectRatio = 0;
    private Cursor cursor;
    private transient Cursor previousCursor;

    /** The press point and the current rectangle (view pixels) while dragging; else null. */
    private transient int startX, startY;
    private transient Rectangle dragged;

    public IlvDragRectangleInteractor() {
        setXORGhost(false);
    }

    // ------------------------------------------------------------------
    // Settings

    /**
     * Sets the modifier mask a press must meet (any of its bits) to start a drag, e.g.
     * BUTTON1_MASK | META_MASK for the first button or a Meta click (the right button).
     */
    public void setStartDragModifier(int modifier) {
        startDragModifier = modifier;
    }

    /**
     * Sets the width / height ratio the dragged rectangle keeps; 0 (or less) lets it take any
     * shape.
     */
    public void setRectangleAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    /** Sets the cursor the view shows while the interactor is attached (null: unchanged). */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        IlvManagerView view = getManagerView();
        if (view != null && cursor != null)
            view.setCursor(cursor);
    }

    // ------------------------------------------------------------------
    // Listeners

    public void addRectangleDraggedListener(RectangleDraggedListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Called with the dragged rectangle (manager coordinates) and the release event; tells the
     * listeners. Subclasses override it to act on the rectangle.
     */
    protected void fireRectangleDraggedEvent(IlvRect rect, MouseEvent event) {
        RectangleDraggedEvent e = new RectangleDraggedEvent(this, rect, event);
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++)
            ((RectangleDraggedListener) all[i]).rectangleDragged(e);
    }

    // ------------------------------------------------------------------
    // Attachment

    protected void attach(IlvManagerView view) {
        super.attach(view);
        dragged = null;
        if (cursor != null) {
            previousCursor = view.getCursor();
            view.setCursor(cursor);
        }
    }

    protected void detach() {
        IlvManagerView view = getManagerView();
        if (view != null) {
            if (dragged != null)
                view.repaint();
            if (cursor != null && previousCursor != null)
                view.setCursor(previousCursor);
        }
        previousCursor = null;
        dragged = null;
        super.detach();
    }

    /** True when the interactor is the current interactor of its view. */
    boolean isActive() {
        IlvManagerView view = getManagerView();
        return view != null && view.getInteractor() == this;
    }

    // ------------------------------------------------------------------
    // Mouse

    protected void processMouseEvent(MouseEvent e) {
        if (isActive()) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                if (dragged == null && (e.getModifiers() & startDragModifier) != 0) {
                    startX = e.getX();
                    startY = e.getY();
                    dragged = new Rectangle(startX, startY, 0, 0);
                }
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED && dragged != null) {
                Rectangle r = dragged;
                dragged = null;
                IlvManagerView view = getManagerView();
                view.repaint();
                IlvRect rect = new IlvRect(r.x, r.y, r.width, r.height);
                view.getTransformer().boundingBox(rect, true);
                if (r.width == 0)
                    rect.width = 0;
                if (r.height == 0)
                    rect.height = 0;
                fireRectangleDraggedEvent(rect, e);
            }
        }
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragged != null && isActive()) {
            IlvManagerView view = getManagerView();
            Rectangle old = dragged;
            dragged = computeRectangle(e.getX(), e.getY());
            Rectangle damage = old.union(dragged);
            view.repaint(damage.x - 2, damage.y - 2, damage.width + 5, damage.height + 5);
        }
        super.processMouseMotionEvent(e);
    }

    /** The rectangle from the press point to (x, y), with the aspect ratio if one is set. */
    private Rectangle computeRectangle(int x, int y) {
        int dx = x - startX, dy = y - startY;
        int w = Math.abs(dx), h = Math.abs(dy);
        if (aspectRatio > 0) {
            if (w >= h * aspectRatio)
                h = Math.round(w / aspectRatio);
            else
                w = Math.round(h * aspectRatio);
        }
        int rx = dx < 0 ? startX - w : startX;
        int ry = dy < 0 ? startY - h : startY;
        return new Rectangle(rx, ry, w, h);
    }

    // ------------------------------------------------------------------
    // The ghost

    protected void drawGhost(Graphics g) {
        Rectangle r = dragged;
        if (r == null)
            return;
        g.setColor(Color.black);
        g.drawRect(r.x, r.y, r.width, r.height);
    }
}
