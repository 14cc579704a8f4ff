/*
 * Declares a curve piece with readable and settable end coordinates, a horizontal intersection
 * count, and bounds.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

public
interface IlvMapSegment {
    IlvCoordinate getStartPoint();
    IlvCoordinate getEndPoint();

    void setStartPoint(IlvCoordinate start);
    void setEndPoint(IlvCoordinate end);

    int getHorizontalIntersectionCount(IlvCoordinate p);

    Rectangle2D getBounds(Rectangle2D result);

}
