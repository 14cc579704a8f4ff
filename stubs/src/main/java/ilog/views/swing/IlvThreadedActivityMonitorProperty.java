/*
 * Stand-in for the graphics framework's IlvThreadedActivityMonitorProperty: the named property
 * that attaches an IlvThreadedActivityMonitor to a manager. It is not saved with the manager.
 * It holds only the members the maps library calls.
 */
package ilog.views.swing;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;

public class IlvThreadedActivityMonitorProperty extends IlvNamedProperty {

    private static final String NAME = "__IlvThreadedActivityMonitorProperty";

    /** The monitor of the activities that have no manager. */
    private static final IlvThreadedActivityMonitor NO_MANAGER_MONITOR =
        new IlvThreadedActivityMonitor();

    private final IlvThreadedActivityMonitor monitor;

    private IlvThreadedActivityMonitorProperty(IlvThreadedActivityMonitor monitor) {
        super(NAME);
        this.monitor = monitor;
    }

    public IlvNamedProperty copy() {
        return new IlvThreadedActivityMonitorProperty(monitor);
    }

    /**
     * Returns the activity monitor of a manager, attaching a new one to the manager the first
     * time. Never null: a null manager gets a monitor shared by all the activities without a
     * manager.
     */
    public static IlvThreadedActivityMonitor GetThreadedActivityMonitor(IlvManager manager) {
        if (manager == null)
            return NO_MANAGER_MONITOR;
        synchronized (manager) {
            IlvNamedProperty p = manager.getNamedProperty(NAME);
            if (!(p instanceof IlvThreadedActivityMonitorProperty)) {
                p = new IlvThreadedActivityMonitorProperty(new IlvThreadedActivityMonitor());
                manager.setNamedProperty(p);
            }
            return ((IlvThreadedActivityMonitorProperty) p).monitor;
        }
    }
}
