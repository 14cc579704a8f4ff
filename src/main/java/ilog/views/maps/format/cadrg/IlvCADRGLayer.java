/*
 * Displays one CADRG coverage as a tiled layer whose tiles are filled from the frames of the
 * coverage grid. Construction sizes the tile controller from the coverage's corners. It installs a
 * tile loader that turns a frame's image features into graphics, and a visibility filter that
 * hides the layer when a tile would be drawn too small. write stores the table of contents
 * location and the coverage index, and the stream constructor reopens that table of contents
 * through a static reader cache shared by all layers. The loader empties that cache at the start
 * of every tile load.
 */
package ilog.views.maps.format.cadrg;

import ilog.views.IlvLayerVisibilityFilter;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.projection.IlvGeographicProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * <p>
 * This class defines a tiled image layer able to handle CADRG datasets (Compressed ARC Digitized Raster Graphics).
 * </p>
 */
public class IlvCADRGLayer extends IlvTiledLayer {
    /**
     * Coverage whose frames fill the tiles; the loader reaches it through coverageOf, and write
     * saves its table of contents path and index.
     */
    private IlvCADRGCoverage coverage;
    private boolean transparencyEnabled = false;
    private IlvFeatureRenderer imageRenderer = null;

    /**
     * Created on first use by sharedTileCache, then reused by every layer built with the
     * one-argument constructor.
     */
    private static IlvDefaultTileCache sharedTileCache = null;
    /**
     * Table of contents readers already opened by openTocReader, matched by path; emptied by
     * resetReaders at the start of each tile load.
     */
    private static Vector readerCache = new Vector();

    /**
     * Constructor will effectively create a new <code>IlvCADRGLayer</code> from the specified <code>IlvCADRGCoverage</code>.
     * 
     * @param coverage to be displayed.
     */
    public IlvCADRGLayer(IlvCADRGCoverage coverage) {
        // The base layer gets one frame-sized rectangle from coverageBounds; the whole coverage
        // extent is set on the tile controller just after.
        super(coverageBounds(coverage), sharedTileCache());
        this.coverage = coverage;
        applyCoverageSize(coverage);
        // Tiles of this controller are filled from the matching coverage frame by CADRGTileLoader.
        getTileController().setTileLoader(new CADRGTileLoader());
        addVisibilityFilter(new CADRGVisibilityFilter());
    }
    /**
     * Constructor will effectively create a new <code>IlvCADRGLayer</code>
     * from the specified <code>IlvCADRGCoverage</code>.
     * @param coverage The coverage to display.
     * @param cache The tiling cache of the layer.
     */
    public IlvCADRGLayer(IlvCADRGCoverage coverage, IlvTileCache cache) {
        super(coverageBounds(coverage), cache);
        this.coverage = coverage;
        applyCoverageSize(coverage);
        getTileController().setTileLoader(new CADRGTileLoader());
        addVisibilityFilter(new CADRGVisibilityFilter());
    }

    /**
     * Constructor will effectively create a new <code>IlvCADRGLayer</code> from a {@link ilog.views.io.IlvInputStream}.
     * @param st The input stream
     */
    public IlvCADRGLayer(IlvInputStream st) throws IlvReadFileException {
        super(st);
        // Fields are read under the same keys that write stores them with; the renderer field is
        // optional and is handled after the coverage is found.
        transparencyEnabled = st.readBoolean("transparency");
        boolean isURL = st.readBoolean("url");
        String tocPath = st.readString("cadrgTableOfContent");
        int coverageIndex = st.readInt("coverageIndex");
        try {
            IlvCADRGTocReader reader = openTocReader(tocPath,isURL);
            IlvCADRGCoverage[] coverages = reader.getCoverages();
            // An index outside the reader's coverage array is turned, like any I/O failure while
            // opening the table of contents, into an IlvReadFileException.
            if (coverageIndex < 0 || coverageIndex >= coverages.length)
                throw new IOException("invalid coverage index " + coverageIndex);
            coverage = coverages[coverageIndex];
            getTileController().setTileLoader(new CADRGTileLoader());
            addVisibilityFilter(new CADRGVisibilityFilter());
        } catch (IOException e) {
            throw new IlvReadFileException(e.getMessage());
        }
        try {
            // Streams written without a persistent renderer lack this field; the null left here
            // makes getImageRenderer fall back to the default renderer.
            imageRenderer = (IlvFeatureRenderer)st.readPersistentObject("imageRenderer");
        } catch (IlvFieldNotFoundException e) {
            imageRenderer = null;
        }
    }

    /**
     * Enables transparency on the CADRG layer.
     * 
     * @param on Indicates whether transparency should be enabled.
     * 
     */
    public void setTransparencyEnabled(boolean on) {
        transparencyEnabled = on;
    }

    /**
     * Checks whether transparency is enabled for this layer.
     * 
     * @return <code>true</code> if transparency is enabled for this layer.
     */
    public boolean isTransparencyEnabled() {
        return transparencyEnabled;
    }
    
    /**
     * Sets the feature renderer to use to create images.
     * @param ir The feature renderer used to create images.
     */
    public void setImageRenderer(IlvFeatureRenderer ir) {
        imageRenderer = ir;
    }

    /**
     * Gets the feature renderer to use to create images.
     * @return The feature renderer to use.
     */
    public IlvFeatureRenderer getImageRenderer() {
        // Created lazily, so a null renderer from the setter or from the stream is replaced by an
        // IlvDefaultImageRenderer on first use.
        if (imageRenderer == null) {
            imageRenderer = new IlvDefaultImageRenderer();
        }
        return imageRenderer;
    }
    
    private void applyCoverageSize(IlvCADRGCoverage coverage) {
        IlvCoordinate ul = coverage.getUpperLeftCorner();
        IlvCoordinate lr = coverage.getLowerRightCorner();
        // Longitude maps to x and latitude to negated y, so north gets smaller y; for ul (10,50)
        // and lr (20,40) the rectangle is x 10, y -50, width 10, height 10.
        IlvRect r = new IlvRect((float)ul.x,-(float)ul.y,(float)(lr.x-ul.x),(float)(ul.y - lr.y));
        getTileController().setSize(r);
    }

    /**
     * Returns the rectangle of frame (0,0) when it exists; otherwise one grid cell at the
     * coverage's upper-left corner, or null when the coverage has no corners.
     */
    private static IlvRect coverageBounds(IlvCADRGCoverage coverage) {
        IlvCADRGFrame frame = coverage.getFrame(0,0);
        if (frame == null) {
            IlvCoordinate ul = coverage.getUpperLeftCorner();
            IlvCoordinate lr = coverage.getLowerRightCorner();
            if (ul == null || lr == null)
                return null;
            
            // Cell size is the extent divided by the grid count: 30 degrees of longitude over 3
            // columns gives a width of 10.
            double dx = (lr.x - ul.x)/coverage.getColumns();
            double dy = (ul.y - lr.y)/coverage.getRows();
            return new IlvRect((float)ul.x,-(float)ul.y,(float)dx,(float)dy);
        }

        IlvCoordinate ul = frame.getUpperLeftCorner();
        IlvCoordinate lr = frame.getLowerRightCorner();
        return new IlvRect((float)ul.x,-(float)ul.y,(float)(lr.x-ul.x),(float)(ul.y - lr.y));
    }

    private static IlvCADRGTocReader openTocReader(String tocPathName, boolean isURL)
        throws IOException
    {
        // Linear search on the exact path string, so the same table of contents named by a
        // different string opens a second reader.
        for (int i = 0;i<readerCache.size();i++) {
            IlvCADRGTocReader reader =(IlvCADRGTocReader)readerCache.elementAt(i);
            if (reader.path.equals(tocPathName))
                return reader;
        }

        IlvCADRGTocReader reader;
        if (isURL){
            URL url = new URL(tocPathName);
            reader = new IlvCADRGTocReader(url);
        } else {
            reader = new IlvCADRGTocReader(tocPathName);
        }
        
        // Only readers that were built without an exception reach the cache.
        readerCache.addElement(reader);
        return reader;
    }

    private static void clearReaderCache() {
        readerCache.setSize(0);
    }

    /**
     * Gets the CADRG coverage preferred scale.
     * @return The preferred coverage scale.
     */
    public float getPreferredScale() {
        // The center only serves as a base for ls0, so ls0.x - center.x reduces to the width of
        // frame (0,0) in layer units.
        IlvRect bounds = getSize();
        IlvCoordinate center =
            new IlvCoordinate(bounds.x + bounds.width/2.f,bounds.y + bounds.height/2.f);
        IlvCADRGFrame frame = coverage.getFrame(0,0);
        if (frame == null)
            return 1.f;
        IlvCoordinate ul = frame.getUpperLeftCorner();
        IlvCoordinate lr = frame.getLowerRightCorner();

        IlvCoordinate ls0 = new IlvCoordinate(center.x + lr.x - ul.x,center.y);

        // 1536 divided by that width: a frame 0.5 wide gives 3072.
        float pixelWidth = (float)Math.abs(1536/(ls0.x - center.x));
        // average size of a screen pixel in millimeters
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension screenResolution = IlvScaleController.GetScreenSizeMM();
        float mmw_px = (float)screenResolution.width/screenSize.width;
        float mmh_px = (float)screenResolution.height/screenSize.height;
        float mm_px = (mmw_px +mmh_px)/2;

        // Multiplying by millimeters per screen pixel gives millimeters; dividing by 1000 gives
        // meters, which are then converted to the geographic projection's unit. Without frame
        // (0,0) the scale is simply 1.
        float scale = pixelWidth * mm_px;
        scale = (float)
            new IlvGeographicProjection().getUnit().fromMeters(scale/1000.f);

        return scale;
    }

    public void write(IlvOutputStream st) throws IOException {
        super.write(st);
        st.write("transparency",transparencyEnabled);
        // The remote flag decides whether the stream constructor reopens the table of contents as
        // a URL or as a file, and scaleIndex is the position it looks up in the reader's coverage
        // array.
        st.write("url",coverage.isRemote());
        st.write("cadrgTableOfContent",coverage.tocPathName);
        st.write("coverageIndex",coverage.scaleIndex);
        // A non-persistent renderer is not saved, so reading leaves the renderer null and the
        // default one is used.
        if (imageRenderer != null && imageRenderer.isPersistent()) {
            st.write("imageRenderer", imageRenderer);
        }
    }

    /**
     * Lazily creates the cache shared by layers built with the one-argument constructor; later
     * calls return the same instance.
     */
    private static IlvTileCache sharedTileCache() {
        if (sharedTileCache == null) {
            sharedTileCache  = new IlvDefaultTileCache(1);
        }
        return sharedTileCache;
    }
    
    static final void resetReaders() {
        clearReaderCache();
    }
    
    static IlvCADRGCoverage coverageOf(IlvCADRGLayer layer) {
        return layer.coverage;
    }
    
    static boolean isTransparent(IlvCADRGLayer layer) {
        return layer.transparencyEnabled;
    }
    
    /**
     * Fills a tile with the graphics of the coverage frame at its grid position and removes them
     * on release; being an inner class lets it call getImageRenderer on its layer.
     */
    final class CADRGTileLoader implements IlvTileLoader {
        public void load(IlvTile tile) throws Exception {
            // empty the shared table of contents reader cache
            IlvCADRGLayer.resetReaders();
            int tileColumn = tile.getColumn();
            // Tile rows run opposite to frame rows because y is negated; with 10 rows, tile row 0
            // maps to frame row 9.
            int tileRow    = IlvCADRGLayer.coverageOf(IlvCADRGLayer.this).getRows() - tile.getRow() - 1;
            IlvCADRGFrameReader reader = null;
            IlvCADRGFrame frame = IlvCADRGLayer.coverageOf(IlvCADRGLayer.this).getFrame(tileRow,tileColumn);
            // A tile with no frame gets no objects but still goes through loadComplete and
            // invalidation below.
            if (frame != null) {
                try {
                reader = frame.makeReader(IlvCADRGLayer.isTransparent(IlvCADRGLayer.this));
                }
                catch (FileNotFoundException e) {
                    tile.notifyError(e);
                    tile.loadComplete();
                    return;
                }

                IlvFeatureRenderer ir = getImageRenderer();
                IlvCoordinateTransformation transformation = null;
                IlvMapFeature mf = reader.getNextFeature();
                try{
                    // The transformation goes from the first feature's coordinate system to the
                    // manager's; any failure, a null first feature included, falls back to a
                    // transformation built from null and null.
                    IlvCoordinateSystem layerCS = IlvCoordinateSystemProperty.GetCoordinateSystem(
                            tile.getController().getManager()
                    );
                    transformation =
                        IlvCoordinateTransformation.CreateTransformation(mf.getCoordinateSystem(),
                            layerCS);
                } catch (java.lang.Throwable th){
                    transformation = IlvCoordinateTransformation.CreateTransformation(null,null);
                }

                // now load the frame images into the tile
                while(mf != null) {
                    try {
                        // A feature that cannot be projected is reported on the tile and skipped,
                        // and the remaining features are still added.
                        tile.addObject(ir.makeGraphic(mf,transformation),null);
                    } catch (IlvProjectionException e) {
                        tile.notifyError(e);
                        /* cannot draw this image */
                    }
                    mf = reader.getNextFeature();
                }

                reader.dispose();
            }
            
            // The bounding box is taken before loadComplete and invalidated afterwards so the
            // manager redraws the tile's area.
            IlvManager manager = tile.getController().getManager();
            IlvRect r = new IlvRect();
            tile.boundingBox(r);
            tile.loadComplete();
            manager.invalidateRegion(r);
        }
        
        /**
         * Removes every graphic from the tile and invalidates the area it covered so the view
         * repaints without them.
         */
        public void release(IlvTile tile) {
            IlvManager manager = tile.getController().getManager();
            IlvRect r = new IlvRect();
            tile.boundingBox(r);
            tile.deleteAll();
            manager.invalidateRegion(r);
        }
        
        /**
         * Neither the loader nor the filter is saved; each constructor installs fresh ones.
         */
        public boolean isPersistent() {
            return false;
        }
        
        public void write(IlvOutputStream st) {
        }
    }
    
    /**
     * Hides the layer when a tile would appear smaller than 20 pixels in either direction, and
     * keeps it visible when there is no transformer or tile origin.
     */
    final class CADRGVisibilityFilter extends IlvLayerVisibilityFilter {
        public boolean isVisible(IlvManagerLayer layer,IlvManagerView view) {
            IlvTransformer t = view.getTransformer();
            if (t == null)
                return true;
            IlvRect r =  getTileController().getTileOrigin();
            if (r == null)
                return true;
            // The tile origin rectangle is converted to view coordinates in place; a tile 0.5
            // units wide under a zoom of 30 becomes 15 pixels and hides the layer.
            t.apply(r);
            if ((r.width < 20)||
                (r.height< 20))
                return false;
            else
                return true;
        }
        
        public boolean isPersistent() {
            return false;
        }
    }
}
