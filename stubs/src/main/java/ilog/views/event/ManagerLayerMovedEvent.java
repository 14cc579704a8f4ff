/*
 * Stand-in for the graphics framework's ManagerLayerMovedEvent: a layer of a manager got another
 * index. It holds only the members the maps library calls.
 */
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

public class ManagerLayerMovedEvent extends ManagerLayerEvent {

    public ManagerLayerMovedEvent(IlvManager manager, IlvManagerLayer layer) {
        super(manager, layer);
    }
}
