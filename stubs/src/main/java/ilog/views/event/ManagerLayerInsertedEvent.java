/*
 * Stand-in for the graphics framework's ManagerLayerInsertedEvent: a layer was added to a
 * manager. It holds only the members the maps library calls.
 */
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

public class ManagerLayerInsertedEvent extends ManagerLayerEvent {

    public ManagerLayerInsertedEvent(IlvManager manager, IlvManagerLayer layer) {
        super(manager, layer);
    }
}
