/*
 * Stand-in for the graphics framework's ManagerChangedEvent: tells that a view now shows
 * another manager. It holds only the members the maps library calls.
 */
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;

import java.util.EventObject;

public class ManagerChangedEvent extends EventObject {

    private final IlvManager oldValue;
    private final IlvManager newValue;

    public ManagerChangedEvent(IlvManagerView view, IlvManager oldValue, IlvManager newValue) {
        super(view);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public IlvManager getOldValue() {
        return oldValue;
    }

    public IlvManager getNewValue() {
        return newValue;
    }
}
