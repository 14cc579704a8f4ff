/*
 * Turns tile events into grouped spatial queries: each requested tile's box, converted into the
 * layer's coordinates, is written into the next free four-parameter slot of the loader's prepared
 * statement. The loader runs that statement once the group is full or when an adjustment ends.
 * pendingCount, lastTile and the loader's clip collections carry the batch from one event to the
 * next, and loader.enabled is switched on only around each load call. Any exception resets the
 * batch and reports the error on a tile.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvGeoreferencedTile;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.TileEvent;
import ilog.views.tiling.TileListener;

import java.sql.SQLException;

/**
 * Class that implements the TileListener logic.
 */
final class _8iTileListener
    implements TileListener {

  /**
   * Number of tile boxes written into the statement since it last ran; slot i owns parameters 4i+1
   * to 4i+4.
   */
  private short pendingCount = 0;
  private final IlvDefaultObjectSDOTileLoader loader;
  /**
   * Most recently queued tile, handed to loader.load on behalf of the whole group.
   */
  private IlvTile lastTile = null;
  private double originX = 0;
  private double originY = 0;
  private double tileWidth = 0;
  private double tileHeight = 0;
  /**
   * Events seen in the current batch; zero makes the next event start a batch and prepare the
   * query if needed.
   */
  private long eventCount = 0;
  private boolean loading = false;
  /**
   * Last box queued, kept so unused slots can repeat it when an adjustment ends.
   */
  private double bboxMinX = 0;
  private double bboxMaxY = 0;
  private double bboxMaxX = 0;
  private double bboxMinY = 0;
  /**
   * Reused on every event, which is why a clone goes into the clip list.
   */
  private final IlvRect boundsRect = new IlvRect();
  /**
   * Set once an error has been reported, so that exactly one following event is dropped.
   */
  private boolean skipNextEvent = false;
  private double lowerX = 0;
  private double lowerY = 0;
  private double upperX = 0;
  private double upperY = 0;
  /**
   * True while layer metadata was absent at construction; the first event that finds metadata
   * reads the bounds then.
   */
  private boolean dimsMissing = false;
  private boolean clampToDims = false;

  public _8iTileListener(IlvDefaultObjectSDOTileLoader loader)
      throws SQLException {
    this.loader = loader;
    IlvRect bounds = this.loader.getTileOrigin();
    originX = bounds.x;
    originY = bounds.y;
    tileWidth = this.loader.tileWidth;
    tileHeight = this.loader.tileHeight;
    if (this.loader.layerMetaData != null) {
      // The first dimension element gives the x bounds and the second gives the y bounds.
      IlvObjectSDODimElement[] dims = this.loader.layerMetaData.getDimElements();
      lowerX = dims[0].getLowerBound();
      upperX = dims[0].getUpperBound();
      lowerY = dims[1].getLowerBound();
      upperY = dims[1].getUpperBound();
    } else {
      dimsMissing = true;
    }
  }

  /**
   * Implementation of the TileListener.
   * @param e the tile event
   */
  public void tileChanged(TileEvent e) {
    if (skipNextEvent) {
      skipNextEvent = false;
      return;
    }
    if (dimsMissing && loader.layerMetaData != null) {
      IlvObjectSDODimElement[] dims = loader.layerMetaData.getDimElements();
      lowerX = dims[0].getLowerBound();
      upperX = dims[0].getUpperBound();
      lowerY = dims[1].getLowerBound();
      upperY = dims[1].getUpperBound();
      dimsMissing = false;
    }
    try {
      // Start of a batch: loading stays off until a group is run, and lastTile is cleared so a
      // stale tile is not loaded.
      if (eventCount == 0 && !loading) {
        loader.enabled = false;
        if (loader.tileStatement == null) {
          loader.prepareQuery();
        }
        lastTile  = null;
      }
      ++eventCount;

      if (e.isAdjustmentEnd() && !loading && eventCount > 0) {
        // the unused bounding box parameters of the grouped query repeat the last box queued (a
        // box of zeros would be a window at the origin, that loads the features found there)
        for (int i = pendingCount; i < loader.tileGroupingCount; ++i) {
          loader.tileStatement.setDouble(1 + i * 4, bboxMinX);
          loader.tileStatement.setDouble(2 + i * 4, bboxMaxY);
          loader.tileStatement.setDouble(3 + i * 4, bboxMaxX);
          loader.tileStatement.setDouble(4 + i * 4, bboxMinY);
        }
        // With no pending tile there is nothing to load, and the parameters set above only
        // prepare the statement for the next batch.
        if (pendingCount == 0) {
          loading = false;
          return;
        }
        // Cleared before loading, so a failing load still leaves the next batch starting at slot
        // zero.
        pendingCount = 0;
        if (lastTile != null) {
          loader.enabled = true;
          loading = true;
          loader.load(lastTile);
          if (loader.clippingRequest) {
            loader.clipRects.clear();
            loader.clipBounds.reshape(0, 0, 0, 0);
          }
          // A zero count makes the next event begin a new batch.
          eventCount = 0;
          loader.enabled = false;
          loading = false;
        }
        loader.enabled = false;
        loading = false;
      }

      // Only events of type 0 carry a tile whose box is queued.
      if (e.getType() == 0) {
        IlvTile tile = e.getTile();
        IlvRect rect = new IlvRect();
        if (tile instanceof IlvGeoreferencedTile) {
          ((IlvGeoreferencedTile) tile).getGeoreferencedBounds(rect);
          Long srid = loader.getLayerMetaData().getSRID();
          IlvCoordinateSystem cs;
          if (srid != null) {
            cs = IlvObjectSDOUtil.getCS(srid);
          } else {
            cs = loader.getDefaultCoordinateSystem();
          }
          // Maps from the geographic kernel system to the layer's system, chosen from the layer
          // SRID or else the loader default.
          IlvCoordinateTransformation ct =
              IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, cs);
          // The y values are negated on the way in, and every point of a 10 by 10 grid is sampled,
          // so curved edges still fall inside the box.
          IlvRect newBBox =
              transformBounds(ct.getTransform(), rect.getMinX(), -rect.getMaxY(), rect.getMaxX(), -rect.getMinY(), true,
                              10);

          double minX = newBBox.getMinX();
          double maxY = newBBox.getMaxY();
          double maxX = newBBox.getMaxX();
          double minY = newBBox.getMinY();

          // The query uses the box transformed into the layer coordinate system.
          bboxMinX = minX;
          bboxMaxY = maxY;
          bboxMaxX = maxX;
          bboxMinY = minY;

        } else {
          // Y is negated and swapped; a rect spanning y 10 to 30 gives bboxMinY -30 and bboxMaxY
          // -10.
          tile.boundingBox(rect);
          bboxMinX = rect.getMinX();
          bboxMaxY = -rect.getMinY();
          bboxMaxX = rect.getMaxX();
          bboxMinY = -rect.getMaxY();
        }

        if (clampToDims) {
          if (bboxMinX < lowerX || bboxMinX > upperX) {
            bboxMinX = lowerX + 1e-13;
          }
          if (bboxMaxX < lowerX || bboxMaxX > upperX) {
            bboxMaxX = upperX - 1e-13;
          }
          if (bboxMaxY < lowerY || bboxMaxY > upperY) {
            bboxMaxY = upperY - 1e-13;
          }
          if (bboxMinY < lowerY || bboxMinY > upperY) {
            bboxMinY = lowerY + 1e-13;
          }
        }

        // The slot is chosen by pendingCount; with two boxes already queued this writes parameters
        // 9 to 12.
        loader.tileStatement.setDouble(1 + pendingCount * 4, bboxMinX);
        loader.tileStatement.setDouble(2 + pendingCount * 4, bboxMaxY);
        loader.tileStatement.setDouble(3 + pendingCount * 4, bboxMaxX);
        loader.tileStatement.setDouble(4 + pendingCount * 4, bboxMinY);

        ++pendingCount;
        lastTile = tile;
        if (loader.clippingRequest) {
          tile.boundingBox(boundsRect);
          // The clip list keeps each tile's own box while clipBounds grows to their union; both
          // are emptied after each load.
          loader.clipRects.add(boundsRect.clone());
          loader.clipBounds.add(boundsRect);
        }

        // A full group is loaded at once, without waiting for the adjustment to end.
        if (pendingCount == loader.tileGroupingCount) {
          loader.enabled = true;
          loading = true;
          loader.load(lastTile);
          if (loader.clippingRequest) {
            loader.clipRects.clear();
            loader.clipBounds.reshape(0, 0, 0, 0);
          }
          pendingCount = 0;
          loader.enabled = false;
          loading = false;
        }
      }
    } catch (Exception ex) {
      // The batch is dropped, and the error goes to the event's tile or, failing that, the last
      // queued tile.
      loading = false;
      pendingCount = 0;
      IlvTile tile = e.getTile() != null ? e.getTile() : lastTile;
      if (tile != null) {
        skipNextEvent = true;
        tile.notifyError(ex);
      }
    }
  }

  /**
   * Transforms the bbox.
   *
   * @param transform the transformation to apply, may be null
   * @param minX the minimum x
   * @param minY the minimum y
   * @param maxX the maximum x
   * @param maxY the maximum y
   * @param fromProjectedToUnprojected whether all grid points are transformed, not only the border ones
   * @param steps the number of sample points per axis
   * @return the transformed bounding box
   */
  private static IlvRect transformBounds(IlvMathTransform transform,
                                         double minX,
                                         double minY,
                                         double maxX,
                                         double maxY,
                                         boolean fromProjectedToUnprojected,
                                         int steps) {
    // Orders the corners, samples a grid over the box through the transform and returns the box of
    // the results, with y negated.
    IlvRect result = null;
    result = new IlvRect(0, 0, 0, 0);

    if (maxX < minX) {
      double tmp = minX;
      minX = maxX;
      maxX = tmp;
    }
    if (maxY < minY) {
      double tmp = minY;
      minY = maxY;
      maxY = tmp;
    }

    // With steps 10 the spacing is (max - min) / 9, so indices 0 to 9 reach both edges; without
    // the full-grid flag only the border points are used.
    for (double i = 0; i < steps; ++i) {
      for (double j = 0; j < steps; ++j) {
        if (fromProjectedToUnprojected || j == 0 || j == (steps - 1) || i == 0 || i == (steps - 1)) {
          IlvCoordinate p =
              new IlvCoordinate(minX + i * ((maxX - minX) / (steps - 1)),
                                minY + j * ((maxY - minY) / (steps - 1)));
          try {
            // A null transform leaves the sample points as they are.
            if (transform != null) {
              transform.transform(p, p);
            }
            // A rect still at zero size and position marks that no point has been accepted yet, so
            // the first point seeds it.
            if (result.x == 0 && result.y == 0 && result.width == 0 &&
                result.height == 0) {
              result.x = (float) p.x;
              result.y = (float) (-p.y);
            } else {
              result.add(p.x, -p.y);
            }
          } catch (Exception ex) {
          }
        }
      }
    }
    return result;
  }

}
