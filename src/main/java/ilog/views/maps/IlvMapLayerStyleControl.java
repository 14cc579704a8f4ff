package ilog.views.maps;

import ilog.views.event.NamedPropertyEvent;
import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.graphic.style.StyleEvent;

/**
 * Decides whether a change of the style of a map layer, or of a named
 * property of its manager, requires the data of the layer to be loaded
 * again.
 * @see IlvMapLayerStyleChangeListener
 */
public interface IlvMapLayerStyleControl
    extends IlvPersistentObject
{
    /**
     * Returns whether the data must be reloaded after a style change.
     * @param event The style event.
     * @return <code>true</code> if the data source must be restarted.
     */
    boolean mustReload(StyleEvent event);

    /**
     * Returns whether the data must be reloaded after a change of a named
     * property of the manager.
     * @param event The named property event.
     * @return <code>true</code> if the data source must be restarted.
     */
    boolean mustReload(NamedPropertyEvent event);
}
