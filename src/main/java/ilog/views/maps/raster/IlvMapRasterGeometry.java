package ilog.views.maps.raster;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The geometry of a raster image feature. It holds the corners of the image
 * in the coordinate system of the feature, its extent in the raster
 * coordinates of its reader (<code>projectedP1</code> and
 * <code>projectedP2</code>, with y growing downward) and the tile loader that
 * produces its pixels.
 * The {@link IlvRasterImageRenderer} makes an {@link IlvRasterIcon} from it.
 */
public class IlvMapRasterGeometry extends IlvMapGeometry {

    /**
     * The upper left corner of the image, in the coordinate system of the
     * feature.
     */
    public IlvCoordinate upperLeftCorner;

    /**
     * The lower right corner of the image, in the coordinate system of the
     * feature.
     */
    public IlvCoordinate lowerRightCorner;

    /**
     * The first corner of the extent of the image in raster coordinates.
     */
    public Point2D.Double projectedP1;

    /**
     * The opposite corner of the extent of the image in raster coordinates.
     */
    public Point2D.Double projectedP2;

    /**
     * The tile loader that produces the pixels of the image.
     */
    public IlvRasterTileLoader loader;

    /**
     * Creates an empty raster geometry; the fields are set by the reader.
     */
    public IlvMapRasterGeometry() {
    }

    /**
     * Returns the rectangle between the upper left and lower right corners.
     * An empty rectangle is returned while the corners are not set.
     */
    public Rectangle2D getBounds(Rectangle2D bounds) {
        // A null argument gets a new rectangle; otherwise the given one is filled and returned, so
        // a caller can reuse it.
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        // If either corner is missing, the result is the empty rectangle at the origin rather than
        // a partial frame.
        if (upperLeftCorner == null || lowerRightCorner == null) {
            bounds.setRect(0, 0, 0, 0);
            return bounds;
        }
        // setFrameFromDiagonal orders the corners, whichever way y grows.
        bounds.setFrameFromDiagonal(upperLeftCorner.x, upperLeftCorner.y,
                                    lowerRightCorner.x, lowerRightCorner.y);
        return bounds;
    }
}
