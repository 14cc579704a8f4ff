/*
 * Stand-in for the graphics framework's ManagerLayerEvent: a change to a layer of a manager
 * (the base of the inserted, removed, moved and visibility events). It holds only the members
 * the maps library calls.
 */
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

import java.util.EventObject;

public class ManagerLayerEvent extends EventObject {

    private final IlvManagerLayer layer;

    public ManagerLayerEvent(IlvManager manager, IlvManagerLayer layer) {
        super(manager);
        this.layer = layer;
    }

    /** The manager the layer belongs (or belonged) to. */
    public IlvManager getManager() {
        return (IlvManager) getSource();
    }

    /** The layer concerned. */
    public IlvManagerLayer getLayer() {
        return layer;
    }
}
