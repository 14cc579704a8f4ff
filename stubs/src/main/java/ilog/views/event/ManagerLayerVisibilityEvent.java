/*
 * Stand-in for the graphics framework's ManagerLayerVisibilityEvent: a layer was shown or
 * hidden, in all views (view null) or in one view. It holds only the members the maps library
 * calls.
 */
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;

public class ManagerLayerVisibilityEvent extends ManagerLayerEvent {

    private final IlvManagerView view;
    private final boolean newValue;

    public ManagerLayerVisibilityEvent(IlvManager manager, IlvManagerLayer layer,
                                       IlvManagerView view, boolean newValue) {
        super(manager, layer);
        this.view = view;
        this.newValue = newValue;
    }

    /** The view the change is for, or null when it is for all views. */
    public IlvManagerView getManagerView() {
        return view;
    }

    /** The new visibility. */
    public Boolean getNewValue() {
        return Boolean.valueOf(newValue);
    }
}
