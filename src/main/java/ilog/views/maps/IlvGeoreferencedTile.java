package ilog.views.maps;

import ilog.views.IlvRect;

/**
 * A tile whose area is known in geographic coordinates.
 */
public interface IlvGeoreferencedTile {

    /**
     * Fills <code>bounds</code> with the geographic area of this tile:
     * longitudes along x and latitudes along y.
     * @param bounds The rectangle to fill.
     */
    void getGeoreferencedBounds(IlvRect bounds);
}
