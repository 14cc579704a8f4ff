/*
 * Stand-in for the graphics framework's ManagerLayerListener: listens for layers being
 * inserted, removed, moved or changed. It holds only the members the maps library calls.
 */
package ilog.views.event;

import java.util.EventListener;

public interface ManagerLayerListener extends EventListener {

    void layerInserted(ManagerLayerInsertedEvent event);

    void layerRemoved(ManagerLayerRemovedEvent event);

    void layerMoved(ManagerLayerMovedEvent event);

    /** A layer changed (e.g. its visibility: a ManagerLayerVisibilityEvent). */
    void layerChanged(ManagerLayerEvent event);
}
