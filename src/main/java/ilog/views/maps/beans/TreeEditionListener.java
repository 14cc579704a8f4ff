package ilog.views.maps.beans;

import java.util.EventListener;

/**
 * The listener interface for receiving the drag and drop events of an
 * {@link IlvEditableTree}.
 */
public interface TreeEditionListener extends EventListener {

    /**
     * Called while a node is dragged over another node
     * ({@link TreeEditionEvent#DRAG}) and when it is dropped on it
     * ({@link TreeEditionEvent#DROP}).
     * @param evt The event, giving the dragged path and the target path.
     * @return For a drag event, whether the target accepts the node; for a
     * drop event, whether the drop has been performed.
     */
    boolean editionPerformed(TreeEditionEvent evt);
}
