/*
 * Stand-in for the graphics framework's NamedPropertyListener: listens for named properties
 * being added, removed or replaced. It holds only the members the maps library calls.
 */
package ilog.views.event;

import java.util.EventListener;

public interface NamedPropertyListener extends EventListener {

    void propertyChanged(NamedPropertyEvent event);
}
