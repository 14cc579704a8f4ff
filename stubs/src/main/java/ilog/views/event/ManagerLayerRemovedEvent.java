/*
 * Stand-in for the graphics framework's ManagerLayerRemovedEvent: a layer was taken out of a
 * manager. It holds only the members the maps library calls.
 */
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

public class ManagerLayerRemovedEvent extends ManagerLayerEvent {

    public ManagerLayerRemovedEvent(IlvManager manager, IlvManagerLayer layer) {
        super(manager, layer);
    }
}
