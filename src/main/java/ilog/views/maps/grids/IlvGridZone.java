package ilog.views.maps.grids;

import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.projection.IlvProjection;

import java.awt.geom.Rectangle2D;

/**
 * A zone of a grid, with its own projection, such as a zone of the
 * Military Grid Reference System.
 * @see IlvMGRSGrid#addGridZone(IlvGridZone)
 */
public abstract class IlvGridZone implements IlvPersistentObject {

    /**
     * Returns the projection in which the sub-grid of this zone is drawn.
     */
    public abstract IlvProjection getProjection();

    /**
     * Returns the bounds of this zone, in the coordinates of its projection.
     */
    public abstract Rectangle2D.Double computeXYBounds();

    /**
     * Returns the identification of the sub-grid square whose corner is
     * at the given projected coordinates.
     */
    public abstract String getSubgridIdentification(double x, double y);
}
