package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;

/**
 * A rectangle in map coordinates, where y grows upward: the upper-left corner
 * has the minimum x and the maximum y.
 */
public class IlvGeocodedRect {

    /**
     * The two corners are never replaced, so the objects returned by the getters stay live and
     * show later calls to setCoordinates.
     */
    private IlvCoordinate upperLeft = new IlvCoordinate();
    private IlvCoordinate lowerRight = new IlvCoordinate();

    /**
     * Creates an empty rectangle at the origin.
     */
    public IlvGeocodedRect() {
    }

    /**
     * Sets the rectangle from its minimum and maximum coordinates. The values
     * are copied.
     * @param min The minimum x and y.
     * @param max The maximum x and y.
     */
    public void setCoordinates(IlvCoordinate min, IlvCoordinate max) {
        // With min (0, 0) and max (10, 5), the upper left is (0, 5) and the lower right is (10,
        // 0). Nothing checks that min is below max.
        upperLeft.x = min.x;
        upperLeft.y = max.y;
        lowerRight.x = max.x;
        lowerRight.y = min.y;
    }

    /**
     * Returns the upper-left corner (minimum x, maximum y). The returned object
     * belongs to the rectangle.
     * @return The upper-left corner.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return upperLeft;
    }

    /**
     * Returns the lower-right corner (maximum x, minimum y). The returned
     * object belongs to the rectangle.
     * @return The lower-right corner.
     */
    public IlvCoordinate getLowerRightCorner() {
        return lowerRight;
    }
}
