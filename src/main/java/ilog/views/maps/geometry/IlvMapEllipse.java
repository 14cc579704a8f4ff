/*
 * Elliptical arc given by two corners of its box plus a beginning and an ending angle. The
 * constructor builds its own coordinate objects from the arguments, but the getters return those
 * internal objects, so changing them changes the ellipse.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

public class IlvMapEllipse extends IlvMapCurve
{
    private IlvCoordinate upperLeftCorner;
    private IlvCoordinate lowerRightCorner;
    private double        beginningAngle;
    private double        endingAngle;

    public IlvMapEllipse(IlvCoordinate upperLeftCorner,
                         IlvCoordinate lowerRightCorner,
                         double beginningAngle,
                         double endingAngle) {
        this.upperLeftCorner = new IlvCoordinate(upperLeftCorner);
        this.lowerRightCorner = new IlvCoordinate(lowerRightCorner);
        this.beginningAngle = beginningAngle;
        this.endingAngle    = endingAngle;
    }

    public IlvCoordinate getUpperLeftCorner() {
        return upperLeftCorner;
    }

    public IlvCoordinate getLowerRightCorner() {
        return lowerRightCorner;
    }

    public double getBeginningAngle() {
        return beginningAngle;
    }

    public double getEndingAngle() {
        return endingAngle;
    }

    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        // The upper-left corner has the larger y: (0, 10) and (4, 2) give a frame at (0, 2) sized
        // 4 by 8. The angles do not affect the bounds.
        bounds.setFrame(upperLeftCorner.x,
                         lowerRightCorner.y,
                         lowerRightCorner.x - upperLeftCorner.x,
                         upperLeftCorner.y - lowerRightCorner.y);
        return bounds;
    }
}
