package ilog.views.maps;

import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;

import javax.swing.SwingUtilities;

/**
 * An implementation of the StyleListener and NamedPropertyListener
 * interface for a dataSource update during the IlvMapLayerStyleControl
 * action.
 * <p>
 * When the style control reports that a StyleEvent or a
 * NamedPropertyEvent requires it, the data source is reset and
 * restarted.
 * @see IlvMapLayerStyleControl
 * @see IlvMapLayerProperty
 */
public class IlvMapLayerStyleChangeListener
        implements StyleListener, NamedPropertyListener {

    private final IlvMapDataSource dataSource;
    private final IlvMapLayerStyleControl styleControl;

    /**
     * Constructor.
     * @param dataSource the data source of the IlvMapLayer.
     * @param styleControl the style control for the IlvMapLayer.
     */
    public IlvMapLayerStyleChangeListener(IlvMapDataSource dataSource,
                                          IlvMapLayerStyleControl styleControl) {
        this.dataSource = dataSource;
        this.styleControl = styleControl;
    }

    /**
     * This method is invoked when the MapGraphicStyle of the IlvMapLayer
     * has changed.<br>
     * If the style control requires it, the datasource is restarted
     * for the whole change to be visible to the user.
     * @param event a StyleEvent corresponding to the change in the
     * manager layer style.
     */
    public void styleChanged(StyleEvent event) {
        // Style events restart the data source at once, on the calling thread.
        if (this.styleControl.mustReload(event)) {
            reloadData();
        }
    }

    public void propertyChanged(NamedPropertyEvent event) {
        // Property events are deferred to the AWT event thread, so the reload runs after the
        // current event has been handled.
        if (this.styleControl.mustReload(event)) {
            // Restart the data source on the AWT event thread.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    reloadData();
                }
            });
        }
    }

    /**
     * Reset must come before start so the source rebuilds from scratch. A start failure is only
     * printed, and the source stays reset.
     */
    private void reloadData() {
        dataSource.reset();
        try {
            dataSource.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
