package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A geometry held as an indexed list of points, such as a
 * {@link IlvMapMultiPoint} or a {@link IlvMapLineString}.
 */
public interface IlvMapMultiPointInterface
{
    /**
     * Returns the number of points.
     */
    int getPointCount();

    /**
     * Returns the point at the given index.
     */
    IlvCoordinate getPoint(int index);

    /**
     * Appends a point.
     */
    void addPoint(IlvCoordinate p);

    /**
     * Removes the first point equal to the given one.
     * @return <code>true</code> if a point was removed.
     */
    boolean removePoint(IlvCoordinate p);

    /**
     * Removes all the points.
     */
    void removeAll();
}
