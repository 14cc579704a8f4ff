package ilog.views.maps.grids;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;

import java.awt.geom.Rectangle2D;

/**
 * A grid zone bounded by two meridians and two parallels.
 * Latitudes and longitudes are in radians.
 */
public abstract class IlvLatLonRectangleGridZone extends IlvGridZone {

    private double latMin;
    private double latMax;
    private double lonMin;
    private double lonMax;

    public double getLatMin() {
        return latMin;
    }

    public void setLatMin(double latMin) {
        this.latMin = latMin;
    }

    public double getLatMax() {
        return latMax;
    }

    public void setLatMax(double latMax) {
        this.latMax = latMax;
    }

    public double getLonMin() {
        return lonMin;
    }

    public void setLonMin(double lonMin) {
        this.lonMin = lonMin;
    }

    public double getLonMax() {
        return lonMax;
    }

    public void setLonMax(double lonMax) {
        this.lonMax = lonMax;
    }

    /**
     * Returns the latitude in the middle of the zone.
     */
    public double getLatMed() {
        return (latMin + latMax) / 2;
    }

    /**
     * Returns the longitude in the middle of the zone.
     */
    public double getLonMed() {
        return (lonMin + lonMax) / 2;
    }

    /**
     * Returns the bounds of the projected border of the zone, sampled
     * every half degree. Points the projection cannot reach are skipped.
     */
    public Rectangle2D.Double computeXYBounds() {
        IlvProjection projection = getProjection();
        Rectangle2D.Double bounds = null;
        // At least one step keeps i / steps defined for a zero-size zone. A zone 6 by 8 degrees
        // gives 16 steps, 17 samples per edge.
        int steps = Math.max(1, (int) Math.ceil(Math.max(latMax - latMin, lonMax - lonMin) / Math.toRadians(0.5)));
        // One coordinate is reused; forward() overwrites it, so x and y are set again for each
        // border point.
        IlvCoordinate c = new IlvCoordinate();
        for (int i = 0; i <= steps; i++) {
            double lat = latMin + (latMax - latMin) * i / steps;
            double lon = lonMin + (lonMax - lonMin) * i / steps;
            // One point on each edge: the west and east meridians at lat, the south and north
            // parallels at lon.
            double[][] border = { { lonMin, lat }, { lonMax, lat }, { lon, latMin }, { lon, latMax } };
            for (int j = 0; j < border.length; j++) {
                c.x = border[j][0];
                c.y = border[j][1];
                try {
                    projection.forward(c);
                } catch (IlvProjectionException e) {
                    // A point that cannot be projected is skipped; the others still make up the
                    // box.
                    continue;
                }
                if (bounds == null)
                    bounds = new Rectangle2D.Double(c.x, c.y, 0, 0);
                else
                    bounds.add(c.x, c.y);
            }
        }
        // When no point could be projected, an empty rectangle at the origin is returned.
        return bounds == null ? new Rectangle2D.Double() : bounds;
    }
}
