package ilog.views.maps.graphic.style;

import java.util.EventListener;

/**
 * The listener interface for receiving the changes of the attributes of an
 * {@link IlvMapStyle}.
 * @see IlvMapStyle#addStyleListener
 */
public interface StyleListener extends EventListener {

    /**
     * Invoked when an attribute of a style has changed.
     * @param event The event describing the change.
     */
    void styleChanged(StyleEvent event);
}
