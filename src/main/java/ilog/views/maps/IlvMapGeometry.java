package ilog.views.maps;

import java.awt.geom.Rectangle2D;

/**
 * This class is the base class of all the geometries that a
 * {@link ilog.views.maps.IlvMapFeature} can hold: points, curves, areas,
 * texts, images, rasters and collections of these
 * (see the <code>ilog.views.maps.geometry</code> package).
 * <p>
 * Geometries are expressed in the coordinate system of the feature
 * that holds them; they are rendered by an
 * {@link ilog.views.maps.IlvFeatureRenderer}.
 */
public abstract class IlvMapGeometry
{
    /**
     * Constructor.
     */
    protected IlvMapGeometry()
    {
    }


    /**
     * Computes the bounding rectangle of this geometry.
     * @param bounds The rectangle that receives the result. If it is
     * <code>null</code>, a new <code>Rectangle2D.Double</code> is allocated.
     * @return The bounding rectangle, that is <code>bounds</code> when it
     * was not <code>null</code>.
     */
    public abstract Rectangle2D getBounds(Rectangle2D bounds);
}
