package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A closed curve bounding a polygon, either its exterior ring or one of
 * its holes (see {@link IlvMapPolygon}).
 */
public interface IlvMapRingInterface
{
    /**
     * Returns the curve of this ring.
     */
    IlvMapCurve getOutline();

    /**
     * Tests whether a point lies inside this ring.
     * @param p The point.
     */
    boolean contains(IlvCoordinate p);
}
