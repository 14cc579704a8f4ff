/*
 * Stand-in for the graphics framework's RectangleDraggedListener: told by an
 * IlvDragRectangleInteractor of each rectangle the user drags. It holds only the members the maps
 * library calls.
 */
package ilog.views.interactor;

import java.util.EventListener;

public interface RectangleDraggedListener extends EventListener {

    /** The user has dragged the rectangle of event (or clicked: a zero-size rectangle). */
    void rectangleDragged(RectangleDraggedEvent event);
}
