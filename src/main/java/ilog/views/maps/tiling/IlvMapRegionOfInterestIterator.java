package ilog.views.maps.tiling;

import ilog.views.maps.IlvMapReusableFeatureIterator;

import java.awt.geom.Rectangle2D;

/**
 * A reusable feature iterator that can restrict the features it returns to a
 * geographic region of interest. Tiled data sources use such iterators to load
 * the features of one tile.
 */
public interface IlvMapRegionOfInterestIterator
    extends IlvMapReusableFeatureIterator {

    /**
     * Sets the region of interest: only the features that meet this region
     * are returned afterwards. The corners may be given in any order.
     * @param lon1 The longitude of a corner, in radians.
     * @param lat1 The latitude of this corner, in radians.
     * @param lon2 The longitude of the opposite corner, in radians.
     * @param lat2 The latitude of the opposite corner, in radians.
     */
    void setRegionOfInterest(double lon1, double lat1, double lon2, double lat2);

    /**
     * Returns the longitude and latitude bounds, in radians, of all the
     * features of the source, or <code>null</code> if they are not known.
     * @return The bounds of the source.
     */
    Rectangle2D getLatLonBounds();
}
