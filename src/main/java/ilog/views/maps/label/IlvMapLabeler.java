package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.beans.IlvMapLayer;

/**
 * The interface of the objects that label the map layers of a manager.
 * <p>
 * A labeler is attached to a manager through an
 * {@link IlvMapLabelerProperty}, and is saved with the manager. When a map
 * is read back, {@link ilog.views.maps.IlvMapInputStream} gives the labeler
 * the view of the map and asks it to label again.
 * <p>
 * This is not the older class <code>ilog.views.maps.labelling.IlvMapLabeler</code>.
 * @see IlvMapDefaultLabeler
 * @see IlvMapLabelerProperty
 */
public interface IlvMapLabeler
    extends IlvPersistentObject
{
    /**
     * Associates this labeler with the view on which labels are drawn.
     * @param view The view, or <code>null</code> to detach the labeler.
     */
    void setView(IlvManagerView view);

    /**
     * Returns the view associated with this labeler.
     * @return The view, or <code>null</code>.
     */
    IlvManagerView getView();

    /**
     * Labels the features of a map layer.
     * @param layer The layer to label.
     */
    void addLayer(IlvMapLayer layer);

    /**
     * Stops labeling the features of a map layer.
     * @param layer The layer to stop labeling.
     */
    void removeLayer(IlvMapLayer layer);

    /**
     * Computes the labels of the labeled layers again.
     */
    void performLabeling();
}
