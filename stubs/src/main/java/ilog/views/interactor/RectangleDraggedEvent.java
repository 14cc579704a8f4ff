/*
 * Stand-in for the graphics framework's RectangleDraggedEvent: the event an
 * IlvDragRectangleInteractor sends when the user has dragged a rectangle on a view. It holds only
 * the members the maps library calls.
 */
package ilog.views.interactor;

import ilog.views.IlvRect;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class RectangleDraggedEvent extends EventObject {

    private final IlvRect rectangle;
    private final MouseEvent originalEvent;

    /**
     * An event from source (the interactor) for rectangle (manager coordinates), dragged by the
     * mouse up to originalEvent (the release).
     */
    public RectangleDraggedEvent(Object source, IlvRect rectangle, MouseEvent originalEvent) {
        super(source);
        this.rectangle = rectangle;
        this.originalEvent = originalEvent;
    }

    /** The dragged rectangle, in manager coordinates (a zero size for a click). */
    public IlvRect getRectangle() {
        return rectangle;
    }

    /** The mouse event that ended the drag. */
    public MouseEvent getOriginalEvent() {
        return originalEvent;
    }
}
