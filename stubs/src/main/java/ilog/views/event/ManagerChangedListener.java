/*
 * Stand-in for the graphics framework's ManagerChangedListener: listens for the manager of a
 * view changing. It holds only the members the maps library calls.
 */
package ilog.views.event;

import java.util.EventListener;

public interface ManagerChangedListener extends EventListener {

    void managerChanged(ManagerChangedEvent event);
}
