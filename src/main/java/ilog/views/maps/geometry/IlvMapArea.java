package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

/**
 * Base class of the two-dimensional geometries: polygons, multi-areas,
 * images and rasters. An area has an outline and can tell whether it
 * contains a point.
 */
public abstract class IlvMapArea
    extends IlvMapGeometry
{
    /**
     * Tests whether a point lies inside this area.
     * @param p The point.
     * @return <code>true</code> if the point is inside the area.
     */
    public abstract boolean contains(IlvCoordinate p);

    /**
     * Returns the curve that bounds this area.
     */
    public abstract IlvMapCurve getOutline();
}
