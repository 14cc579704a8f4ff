package ilog.views.maps.beans.editor;

import java.util.EventListener;

/**
 * This listener listens to pick coordinate events.
 */
public interface IlvPickCoordinateListener extends EventListener {
    
    /**
     * Notifies this listener that a point has been picked.
     * @param event The event associated with the point picking operation.
     */
    void pointPicked(IlvPickCoordinateEvent event);
    
    /**
     * Notifies this listener that an area has been picked.
     * @param event The event associated with the area picking operation.
     */
    void areaPicked(IlvPickCoordinateEvent event);

}
