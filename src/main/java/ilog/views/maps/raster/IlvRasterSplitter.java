package ilog.views.maps.raster;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.maps.IlvMapFreeTile;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLockFilter;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility class used to perform :
 * <ul>
 * <li>Tiles splitting</li>
 * <li>Multithreaded loading</li>
 * <li>Tile caching</li>
 * <li>Tile lock filters on pyramidal layers</li>
 * </ul>
 */

public class IlvRasterSplitter {

    private IlvTileCache tileCache;

    /**
     * Constructs an IlvRasterSplitter object.
     * 
     * @param tileCache   The TileCache for this splitter layers, or null to use the default cache.
     */
    public IlvRasterSplitter(IlvTileCache tileCache) {
        if (tileCache != null)
            this.tileCache = tileCache;
        else
            this.tileCache = IlvDefaultTileCache.GetDefaultCache();
    }

    /**
     * Creates a list of tiled layers for a raster reader opened for one or more images.
     * 
     * @param aReader The reader whose data are to create layers for.
     * @param aNumPyr The max number of layers to create, or -1 for no limit.
     * @param aResFact The resolution factor between consecutive pyramid levels.
     * @param aTiledLayers A list of layers that can be reused or null. If it holds fewer
     *                     elements than the number of levels needed, a new array is used.
     * @param aArrayLoading passed to the tile loaders of the coarsest level
     * @return The list of tiled layers created
     */
    public Collection createTiledLayers(IlvRasterAbstractReader aReader,
                                        int aNumPyr,
                                        int aResFact,
                                        IlvTiledLayer[] aTiledLayers,
                                        boolean aArrayLoading) {
        return createTiledLayers(aReader,
                                 aNumPyr, aResFact,
                                 aTiledLayers,
                                 aArrayLoading,
                                 true);
        
    }    
    
    /**
     * Creates a list of tiled layers for a raster reader opened for one or more images.
     * 
     * @param aReader The reader whose data are to create layers for.
     * @param aNumPyr The max number of layers to create, or -1 for no limit.
     * @param aResFact The resolution factor between consecutive pyramid levels.
     * @param aTiledLayers A list of layers that can be reused or null. If it holds fewer
     *                     elements than the number of levels needed, a new array is used.
     * @param aArrayLoading passed to the tile loaders of the coarsest level
     * @param aDaemonThread passed to the threaded tile loader of the layers.
     * @return The list of tiled layers created
     */
    public Collection createTiledLayers(IlvRasterAbstractReader aReader,
                                        int aNumPyr,
                                        int aResFact,
                                        IlvTiledLayer[] aTiledLayers,
                                        boolean aArrayLoading,
                                        boolean aDaemonThread) {

        int numImgs = aReader.getImageCount();
        ArrayList layers = new ArrayList();

        if (aNumPyr == -1) {
            aNumPyr = Integer.MAX_VALUE;
        }

        int maxNumPyr = 0;
        // Compute the number of pyramidal levels of each image and keep
        // the maximum number of levels computed for all images.
        // Level 0 holds the most detailed tiles and level
        // maxNumPyr - 1 the coarsest ones.
        int pyramidLevels[] = new int[numImgs];
        for (int imgIndex = 0; imgIndex < numImgs; imgIndex++) {
            int tileSizeX = aReader.getRasterProperties (imgIndex).getTileWidth ();
            int tileSizeY = aReader.getRasterProperties (imgIndex).getTileHeight ();
            // Integer division happens before the widening to double, so a partial last tile is
            // dropped: 1000 columns over 256-pixel tiles gives 3, not 3.9.
            double nxRes = aReader.getRasterProperties (imgIndex).getNumColumns () / tileSizeX;
            double nyRes = aReader.getRasterProperties (imgIndex).getNumLines () / tileSizeY;

            // Even if the image is smaller than the tile size
            // we still want to create one level.
            if (nxRes == 0)
                nxRes = 1;
            if (nyRes == 0)
                nyRes = 1;
            
            // Levels needed until one tile spans the image along that axis, plus the
            // full-resolution level. Example: nyRes 16 with factor 2 gives ceil(4) + 1 = 5 levels.
            int nblev1 = (int)Math.ceil (Math.log (nyRes) / Math.log (aResFact)) + 1;
            int nblev2 = (int)Math.ceil (Math.log (nxRes) / Math.log (aResFact)) + 1;
            // An image gets the smaller of its two axis counts, capped by the caller's limit; with
            // -1 that limit is Integer.MAX_VALUE.
            int pyrNb = Math.min (Math.min (nblev1, nblev2), aNumPyr);
            pyramidLevels[imgIndex] = pyrNb;
            if (pyrNb > maxNumPyr)
                maxNumPyr = pyrNb;
        }
        
        maxNumPyr = Math.min(maxNumPyr, aNumPyr);

        IlvMultiTileLoader multiTileLoader = new IlvMultiTileLoader();
        IlvThreadedTileLoader threadedLoader = new IlvThreadedTileLoader(multiTileLoader, aDaemonThread);
        // One threaded loader serves every layer built here, so all tile loads of the pyramid
        // share its queue and its low-priority thread.
        threadedLoader.setEnqueuePolicy(IlvThreadedTileLoader.REPLACE_OPPOSITE_TASK);
        threadedLoader.setThreadPriority(Thread.MIN_PRIORITY);

        int k;
        // Make sure the given layer list can hold maxNumPyr tiled layers.
        // If not, reallocate it.
        if (aTiledLayers != null && aTiledLayers.length >= maxNumPyr)
            for (k = 0; k < aTiledLayers.length; k++) {
                if (aTiledLayers[k] != null) {
                    aTiledLayers[k].setTileLoader (threadedLoader);
                }
            }
        else
            aTiledLayers = new IlvTiledLayer[maxNumPyr];

        for (int imgIndex = 0; imgIndex < numImgs; imgIndex++) {
            IlvRasterProperties properties = aReader.getRasterProperties (imgIndex);
            int tileSizeX = properties.getTileWidth ();
            int tileSizeY = properties.getTileHeight ();
            double nxRes = properties.getNumColumns () / tileSizeX;
            double nyRes = properties.getNumLines () / tileSizeY;
            double minZoomFactor = 1;
            double maxZoomFactor = -1.0;

            int pyrNb = Math.min(pyramidLevels[imgIndex], maxNumPyr);
            // Levels are built coarsest first, because each level's minimum zoom is the maximum
            // zoom computed on the previous, coarser pass.
            for (int zoom = pyrNb - 1; zoom >= 0; zoom--) {
                int tileSX = tileSizeX;
                int tileSY = tileSizeY;

                // Each level up divides the tile count by aResFact. Example: nyRes 16, factor 2,
                // zoom 2 gives ceil(16 / 4) = 4 rows.
                int nyTiles =
                    (int)Math.ceil(nyRes / Math.pow(aResFact, Math.min (zoom, pyrNb - 1)));
                int nxTiles =
                    (int)Math.ceil(nxRes / Math.pow (aResFact, Math.min (zoom, pyrNb - 1)));
                if (nxTiles == 0) {
                    nxTiles = 1;
                }
                if (nyTiles == 0) {
                    nyTiles = 1;
                }

                boolean createdLayer = false;
                double xRes, yRes;
                IlvTiledLayer tiledLayer = null;
                // Creating the tiled layer if needed
                if (aTiledLayers[zoom] == null) {
                    createdLayer = true;
                    aTiledLayers[zoom] =
                        new IlvTiledLayer(new IlvRect(), tileCache, 1);
                    aTiledLayers[zoom].setTileLoader (threadedLoader);
                }
                tiledLayer = aTiledLayers[zoom];
                Rectangle2D.Double imgBounds = aReader.getImageBounds(imgIndex);
                Point2D.Double ptA, ptB;
                ptA = new Point2D.Double();
                ptB = new Point2D.Double();
                xRes = imgBounds.getWidth () / nxTiles;
                yRes = imgBounds.getHeight () / nyTiles;
                // tileRatio is the world aspect of a tile. imgRatio is the world aspect a tile of
                // tileSX by tileSY pixels should have, given the pixel densities.
                double tileRatio = (xRes) / (yRes);
                double imgRatio =
                    (tileSX * Math.abs(properties.getHorizontalPixelDensity()))
                    /
                    (tileSY * Math.abs(properties.getVerticalPixelDensity()));
                // The tile count on one axis is raised or lowered so tiles keep the pixel aspect:
                // a tileRatio of 1 against an imgRatio of 2 doubles nyTiles. Since rounding is
                // used, a very small ratio could round the count to 0.
                if (tileRatio <= imgRatio) {
                    nyTiles = (int)Math.round((nyTiles * imgRatio) / (tileRatio));
                    yRes = imgBounds.getHeight () / nyTiles;
                } else {
                    nxTiles = (int)Math.round((nxTiles * tileRatio) / (imgRatio));
                    xRes = imgBounds.getWidth () / nxTiles;
                }

                for (int i = 0; i < nyTiles; i++)
                    for (int j = 0; j < nxTiles; j++) {
                        double ulx = imgBounds.getX () + j * xRes;
                        double uly = imgBounds.getY () + i * yRes;
                        double lrx = imgBounds.getX () + (j + 1) * xRes;
                        double lry = imgBounds.getY () + (i + 1) * yRes;
                        ptA.setLocation(ulx, uly);
                        ptB.setLocation(lrx, lry);
                        // Create the irregular tile
                        IlvMapFreeTile t =
                            new IlvMapFreeTile(ptA, ptB,
                                               tiledLayer.getTileController ());
                        // Only the coarsest level gets array loading, and only when the caller
                        // asked for it.
                        IlvRasterTileLoader loader =
                            aReader.getTileLoader (imgIndex,
                                                   aArrayLoading && zoom == pyrNb - 1);
                        // Each tile is tied to its own reader loader through the shared
                        // multi-loader, so tiles from different images in the same layer load from
                        // their own image.
                        multiTileLoader.addLoader (loader, t);
                        tiledLayer.getTileController ().addTile(t);
                    }
                double tmpZoomFactor = maxZoomFactor;

                // The coarsest level has no lower zoom bound. Any other level starts where the
                // previous, coarser level stopped.
                if (zoom == pyrNb - 1)
                    minZoomFactor = -1; // no lower bound
                else
                    minZoomFactor = tmpZoomFactor;

                if (zoom == 0)
                    maxZoomFactor = -1; // no upper bound
                else
                    maxZoomFactor = tileSX / xRes;
                
                if (createdLayer) {
                    final double minZoom = minZoomFactor;
                    final double maxZoom = maxZoomFactor;
                    IlvTileController tc = tiledLayer.getTileController ();
                    // A single-level pyramid gets no lock filter, so its tiles can load at any
                    // zoom.
                    if (pyrNb > 1)
                        tc
                            .setLockFilter(new IlvTileLockFilter()
                                           {
                                               public boolean isLockAllowed (IlvTileController aTileController, IlvManagerView aView)
                                               {
                                                   boolean res = false;
                                                   // The filter answers only for its own controller.
                                                   // For any other controller it refuses the lock.
                                                   if (tc == aTileController)
                                                       {
                                                           // The zoom range is open at both ends, so at exactly
                                                           // a boundary factor neither adjacent level may lock.
                                                           // A bound of -1 means unbounded.
                                                           res = (aView.getTransformer().zoomFactor() > minZoom
                                                                  || minZoom == -1)
                                                               && (aView.getTransformer().zoomFactor() < maxZoom
                                                                   || maxZoom == -1);
                                                       }
                                                   return res;
                                               }

                                               public boolean isPersistent () { return false; }
                                           });
                    layers.add (tiledLayer);
                }
            }
        }

        return layers;
    }
}
