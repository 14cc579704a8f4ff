package ilog.views.maps.tiling;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.DataSourceEvent;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A helper for creating tiled map data sources.
 *
 **/
public abstract class IlvTilableDataSource
    extends IlvHierarchicalDataSource {
    /**
     * Defaults are one tile covering the whole world in radians, with tiling off and threading on.
     */
    private int columnCount = 1;
    private double latMax = Math.PI/2;
    private double latMin = -Math.PI/2;
    private double lonMax = Math.PI;
    private double lonMin = -Math.PI;
    private int rowCount = 1;
    private boolean tilingEnabled = false;
    private boolean threaded = true;

    /**
     * These keys are the field names in saved streams, so renaming one stops older data from
     * loading.
     */
    private static final String columnCountKey = "columnCount";
    private static final String latMaxKey = "latMax";
    private static final String lonMaxKey = "lonMax";
    private static final String latMinKey = "latMin";
    private static final String lonMinKey = "lonMin";
    private static final String rowCountKey = "rowCount";
    private static final String useTilingKey = "useTiling";
    private static final String threadingKey = "threading";

    public IlvTilableDataSource(IlvInputStream in) throws IlvReadFileException{
        super(in);
        this.rowCount = in.readInt(rowCountKey);
        this.columnCount = in.readInt(columnCountKey);
        this.tilingEnabled = in.readBoolean(useTilingKey);
        this.lonMin = in.readDouble(lonMinKey);
        this.latMin = in.readDouble(latMinKey);
        this.lonMax = in.readDouble(lonMaxKey);
        this.latMax = in.readDouble(latMaxKey);
        // A missing threading field defaults to threaded.
        try{
            this.threaded = in.readBoolean(threadingKey);
        }
        catch(IlvFieldNotFoundException e){
            this.threaded = true;
        }
        if (in instanceof IlvMapInputStream) {
            // Null means image generation is unspecified, so the stored value is kept. When
            // generating an image, tiles load without threads.
            Boolean generatingImage = ((IlvMapInputStream)in).isGeneratingImage();
            if (generatingImage != null) {
                this.threaded = !(generatingImage.booleanValue());
            }
        }
    }
    public IlvTilableDataSource(String fileName) throws MalformedURLException{
        super(fileName);
    }
    public void reset(){
        super.reset();
        // This assumes an insertion layer is set, because it is dereferenced without a check.
        IlvMapLayer mapLayer = ((IlvMapDataSource)this).getInsertionLayer();
        IlvManagerLayer managerLayer = mapLayer.getManagerLayer();
        // Loaders are released on the insertion layer and on each of its direct children.
        if (managerLayer instanceof IlvTiledLayer)
            releaseTileLoader((IlvTiledLayer)managerLayer);

        IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(((IlvMapDataSource)this).getManager())
            .getChildren(mapLayer);

        for(int i = 0; i < children.length; i++){
            managerLayer = children[i].getManagerLayer();
            if (managerLayer instanceof IlvTiledLayer)
                releaseTileLoader((IlvTiledLayer)managerLayer);
        }
    }
    public void setAreaOfinterest(double lonMin, double latMin, double lonMax, double latMax){
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
    }
    public void setTilingParameters(boolean useTiling, int rows, int columns){
        this.tilingEnabled = useTiling;
        // Negative counts become zero. A zero row or column count makes createGenericTiles create
        // no tiles at all.
        this.rowCount = Math.max(rows, 0);
        this.columnCount = Math.max(columns, 0);
    }
    public void write(IlvOutputStream out) throws IOException{
        super.write(out);
        out.write(rowCountKey, rowCount);
        out.write(columnCountKey, columnCount);
        out.write(useTilingKey, tilingEnabled);
        out.write(lonMinKey, lonMin);
        out.write(latMinKey, latMin);
        out.write(lonMaxKey, lonMax);
        out.write(latMaxKey, latMax);
        out.write(threadingKey, threaded);
    }
    private void releaseTileLoader(IlvTiledLayer tiledLayer){
        // Free tiles are removed before the loader is detached. The old loader's final setThreaded
        // call runs on its own thread so reset does not wait for it.
        tiledLayer.getTileController().removeAllFreeTiles();
        final IlvTileLoader oldLoader = tiledLayer.getTileLoader();
        tiledLayer.setTileLoader(null);
        // Asynchronously perform a complete cleaning if necessary.
        (new Thread("Cleaner") {
            public void run() {
                if (oldLoader instanceof IlvThreadedTileLoader)
                    ((IlvThreadedTileLoader)oldLoader).setThreaded(false, true);
            }
        }).start();
    }

    /**
     * Creates a regular set of free and area of interest tiles in the
     * given tile controller for georeferenced coordinates (latitude,
     * longitude).  The tile layout is computed according to the
     * <code>rowCount</code> and <code>columnCount</code> fields. The
     * tiles are created using the "around-the-world" area of interest
     * by default.
     *
     * @param controller The tile controller where the tiles are to be inserted.
     *
     * @param transform The transformation to be used to transform
     * latitude and longitude coordinates into the map coordinate system.
     */
    protected void createGenericTiles(IlvTileController controller, IlvCoordinateTransformation transform) {
        // Example with the default world bounds, 2 rows and 4 columns: dLon = 2π/4 = π/2 and dLat
        // = π/2. If a count is zero, this step is infinite or NaN, but the loops below then never
        // run.
        double dLon = (lonMax - lonMin) / columnCount;
        double dLat = (latMax - latMin) / rowCount;

        double col_lonMin;
        double row_latMin;
        double col_lonMax;
        double row_latMax;

        for(int y = 0; y < rowCount; y++){
            for(int x = 0; x < columnCount; x++){
                // Each edge is computed from lonMin or latMin plus a multiple of the step, rather
                // than accumulated. Neighbouring tiles therefore share exact edges, and the last
                // edge lands on the max bound up to rounding.
                col_lonMin = lonMin + x*dLon;
                col_lonMax = lonMin + (x+1)*dLon;
                row_latMin = latMin + y*dLat;
                row_latMax = latMin + (y+1)*dLat;
                // Each geographic cell is projected into map coordinates to get the tile's
                // rectangle in the manager.
                IlvRect b = IlvMapUtil.computeTransformedBounds(transform.getTransform(),
                                                               col_lonMin, row_latMin,
                                                               col_lonMax, row_latMax,
                                                               true, 10);
                Point2D lowerLeft  = new Point2D.Double(b.getX(), b.getY());
                Point2D upperRight = new Point2D.Double(lowerLeft.getX() + b.getWidth(), lowerLeft.getY() + b.getHeight());

                // The tile keeps the untransformed longitude and latitude range, which the
                // region-of-interest loader uses as the iterator's region.
                IlvAreaOfInterestTile t = new IlvAreaOfInterestTile(lowerLeft,
                                                                    upperRight,
                                                                    controller,
                                                                    col_lonMin, row_latMin,
                                                                    col_lonMax, row_latMax);
                controller.addTile(t);
            }
        }
    }

    /**
     * Returns the number of columns for this layout.
     */
    protected int getColumnCount(){
        return columnCount;
    }

    /**
     * Returns the max latitude of the area of interest.
     */
    protected double getLatMax(){
        return latMax;
    }

    /**
     * Returns the min latitude of the area of interest.
     */
    protected double getLatMin(){
        return latMin;
    }

    /**
     * Returns the max longitude of the area of interest.
     */
    protected double getLonMax(){
        return lonMax;
    }

    /**
     * Returns the min longitude of the area of interest.
     */
    protected double getLonMin(){
        return lonMin;
    }

    /**
     * Returns the number of rows for this layout.
     */
    protected int getRowCount(){
        return rowCount;
    }

    /**
     * Returns <code>true</code> if the tiling should be used.
     */
    protected boolean useTiling(){
        return tilingEnabled;
    }

    /**
     * This abstract method is called when the tiled loaders are set up
     * by the <code>start</code> method implementation.
     *
     * It is called for every child layer of the insertion layer. According
     * to the layer, a new iterator should be created.
     *
     * @param layer  The layer to use.
     * @return An instance of a tiled iterator to use for the specified layer.
     */
    protected abstract IlvMapRegionOfInterestIterator createTiledIterator (IlvMapLayer layer) throws IOException;

    /**
     * This abstract method should be implemented by subclasses to create
     * the tiled layers and put them in the tree model.
     * It is called before starting the tiled loaders.
     */
    protected abstract void createTiledLayers();

    public void start() throws Exception{
        if (!useTiling()) {
            super.start();
        }
        else {
            // Layers must exist before setupTiledLoaders looks up the insertion layer's children
            // and attaches loaders to them.
            createTiledLayers();
            setupTiledLoaders();

            // Fire wake up event.
            callListeners(new DataSourceEvent(this));
        }
    }

    protected void setupTiledLoaders() {
        // Every child layer gets its own iterator, loader and tile grid. Each child's manager
        // layer must be an IlvTiledLayer, or the cast below throws.
        IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(((IlvMapDataSource)this).getManager())
            .getChildren(((IlvMapDataSource)this).getInsertionLayer());

        for(int i = 0; i < children.length; i++) {
            IlvMapLayer mapLayer = children[i];

            try {
                IlvMapRegionOfInterestIterator regionOfInterestIterator = createTiledIterator(mapLayer);
                // The geodetic flag is taken from the data source at setup time.
                IlvTileLoader tileLoader = new IlvRegionOfInterestTileLoader(regionOfInterestIterator, ((IlvMapDataSource)this).isUsingGeodeticComputation());

                // Only loaders created after setMultiThreaded is called are affected by it.
                if (isMultiThreaded()) {
                    tileLoader = new IlvThreadedTileLoader(tileLoader, true);
                }

                IlvTiledLayer tiledLayer = (IlvTiledLayer)(mapLayer.getManagerLayer());

                tiledLayer.getTileController().setTileLoader(tileLoader);
                IlvCoordinateSystem srs = IlvCoordinateSystemProperty.GetCoordinateSystem(((IlvMapDataSource)this).getManager());
                // Tiles are laid out in geographic coordinates and projected into the manager's
                // coordinate system.
                IlvCoordinateTransformation coordinateTransformation =
                    IlvCoordinateTransformation.
                        CreateTransformation(IlvGeographicCoordinateSystem.
                                                   KERNEL, srs);

                // Now create the tiles.
                createGenericTiles(tiledLayer.getTileController(), coordinateTransformation);
            }
            catch (IOException e) {
                // An IOException skips only this child layer; the remaining children are still set
                // up.
                e.printStackTrace();
            }
        }
    }

    public boolean isMultiThreaded() {
        return threaded;
    }

    public void setMultiThreaded(boolean v) {
        threaded = v;
    }
}
