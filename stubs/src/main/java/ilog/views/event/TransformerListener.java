/*
 * Stand-in for the graphics framework's TransformerListener: listens for the transformer of a
 * view changing. It holds only the members the maps library calls.
 */
package ilog.views.event;

import java.util.EventListener;

public interface TransformerListener extends EventListener {

    void transformerChanged(TransformerChangedEvent event);
}
