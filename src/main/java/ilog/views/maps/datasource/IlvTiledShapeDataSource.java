package ilog.views.maps.datasource;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFreeTile;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.maps.format.shapefile.IlvDBFReader;
import ilog.views.maps.format.shapefile.IlvShapeFileTileLoader;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is a specialization of the
 * {@link IlvShapeDataSource IlvShapeDataSource}
 * class and displays the shape file in a tiled layer.
 *
 */
public class IlvTiledShapeDataSource
    extends IlvShapeDataSource
{
    /**
     * Filled lazily by initDefaults from the DBF source; stays null when attributes are not
     * attached or no DBF is set.
     */
    private IlvAttributeInfoProperty attributeInfo;
    /**
     * Defaults to true; at construction only an IlvMapInputStream that reports image generation
     * turns it off.
     */
    private boolean multiThreaded = true;

    /**
     * Whenever the layer's style is replaced, hands the DBF attribute info to the new style. Read
     * errors are printed and the new style gets no attribute info.
     */
    PropertyChangeListener styleListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("_IlvLayerStylePropertyName".equals(evt.getPropertyName())) {
                    IlvMapLayer mapLayer = (IlvMapLayer) evt.getSource();
                    IlvMapStyle style = mapLayer.getStyle();
                    try {
                        if (style != null) {
                            IlvAttributeInfoProperty aip = fetchAttributeInfo(IlvTiledShapeDataSource.this);
                            if (aip != null) {
                                try {
                                    // initDefaults caches a non-null result, so this second fetch
                                    // returns the same object as aip without reading the DBF
                                    // again.
                                    style.setAttributeInfo(fetchAttributeInfo(IlvTiledShapeDataSource.this));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        };

    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param shpFilename The shape file name.
     */
    public IlvTiledShapeDataSource(String shpFilename) {
        super(shpFilename);
        attachStyleListener();
    }

    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param shpURL The shape URL.
     */
    public IlvTiledShapeDataSource(URL shpURL) {
        super(shpURL);
        attachStyleListener();
    }

    /**
     * Reads the DBF attribute description once and caches it. When both a DBF file name and a DBF
     * URL are set, the URL is read last and its result is kept. Returns null when attachment is
     * off or no DBF source exists. Once cached, the value is returned even if attachment is turned
     * off later.
     */
    private IlvAttributeInfoProperty initDefaults()
        throws IOException
    {
        if (attributeInfo == null) {
            if (getDbfFilename() != null && isAttachingAttributes()) {
                IlvDBFReader reader = new IlvDBFReader(getDbfFilename());
                attributeInfo = reader.getAttributeInfo();
            }
            if (getDbfURL() != null && isAttachingAttributes()) {
                IlvDBFReader reader = new IlvDBFReader(getDbfURL());
                attributeInfo = reader.getAttributeInfo();
            }
        }
        return attributeInfo;
    }

    /**
     * Called by every constructor, and twice by those taking performAttachment. The
     * hasPropertyListener check keeps the listener registered only once. Failures are printed, so
     * construction never fails here.
     */
    private void attachStyleListener() {
        try {
            IlvMapLayer mapLayer = getInsertionLayer();
            IlvMapStyle style = mapLayer.getStyle();
            if (style != null) {
                style.setAttributeInfo(initDefaults());
            }
            if (!mapLayer.hasPropertyListener(styleListener)) {
                mapLayer.addPropertyChangeListener(styleListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always null; features reach the layer through the tile loader installed by start().
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        return null;
    }



    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param input The input stream.
     * @exception IlvReadFileException Exception occurs when reading the
     *            stream.
     * @exception MalformedURLException Exception if URL is invalid.
     */
    public IlvTiledShapeDataSource(IlvInputStream input)
        throws IlvReadFileException,
               MalformedURLException
    {
        super(input);
        attachStyleListener();
        // When the stream reports image generation, tiles are not built in threads. A null answer
        // keeps the current setting.
        if (input instanceof IlvMapInputStream) {
            Boolean b = ((IlvMapInputStream)input).isGeneratingImage();
            if (b != null) {
                this.multiThreaded = !b.booleanValue();
            }
        }
    }

    public void write(IlvOutputStream out)
        throws IOException
    {
        // Only the superclass state is written; multiThreaded is not saved.
        super.write(out);
    }
    

    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param shpFilename The shape file name.
     * @param performAttachment If false, the shape file is displayed without drill down information.
     */
    public IlvTiledShapeDataSource(String shpFilename,
                                   boolean performAttachment)
    {
        // this(shpFilename) already attached the listener under the default attachment flag.
        // Calling again after changing the flag re-applies the attribute info to the style.
        this(shpFilename);
        setAttachingAttributes(performAttachment);
        attachStyleListener();
    }

    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param shpURL The Shape URL.
     * @param performAttachment If false, the shape file is displayed without drill down information.
     */
    public IlvTiledShapeDataSource(URL shpURL,
                                   boolean performAttachment) 
    {
        this(shpURL);
        setAttachingAttributes(performAttachment);
        attachStyleListener();
    }

    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param shpFilename The Shape file name.
     * @param dbfFilename The DBF file name.
     * @param shxFilename The SHX file name.
     * @param idxFilename The IDX file name.
     */
    public IlvTiledShapeDataSource(String shpFilename,
                                   String dbfFilename,
                                   String shxFilename,
                                   String idxFilename)
    {
        super(shpFilename,
              dbfFilename,
              shxFilename,
              idxFilename);
        attachStyleListener();
    }

    /**
     * Constructs an IlvTiledShapeDataSource object.
     * @param shpURL The Shape URL.
     * @param dbfURL The DBF URL.
     * @param shxURL The SHX URL.
     * @param idxURL The IDX URL.
     */
    public IlvTiledShapeDataSource(URL shpURL,
                                   URL dbfURL,
                                   URL shxURL,
                                   URL idxURL)
    {
        super(shpURL,
              dbfURL,
              shxURL,
              idxURL);
        attachStyleListener();
    }

    /**
     * Drops all free tiles and detaches the tile loader. The old loader is then switched out of
     * threaded mode on a separate thread, so reset returns without waiting for it.
     */
    public void reset() {
        super.reset();
        IlvManagerLayer ml = getInsertionLayer().getManagerLayer();
        if (ml instanceof IlvTiledLayer) {
            ((IlvTiledLayer) ml).getTileController().removeAllFreeTiles();
            // Captured before setTileLoader(null), since the layer no longer holds the loader
            // afterwards.
            final IlvTileLoader loader = ((IlvTiledLayer) ml).getTileLoader();
            ((IlvTiledLayer) ml).setTileLoader(null);
            new Thread("Cleaner") { //$NON-NLS-1$
                    public void run() {
                        if (loader instanceof IlvThreadedTileLoader) {
                            ((IlvThreadedTileLoader)loader).setThreaded(false, true);
                        }
                    }
                }.start();
        }
    }
    
    /**
     * Starts the data source by setting the coordinate transformation,
     * setting the tile loader, and adding the tiles to the
     * insertion tiled layer.
     * @exception Exception Exception occurs when starting the object.
     */
    public void start()
        throws Exception
    {
        getInsertionLayer();
        try {
            IlvShapeFileTileLoader loader = null;
            // A shape file name takes precedence over a URL. The DBF source is passed only when
            // attributes are attached, so otherwise the loader reads no attributes.
            if (getShpFilename() != null) {
                String dbfFilename = null;
                if (isAttachingAttributes()) {
                    dbfFilename = getDbfFilename();
                }
                loader = new IlvShapeFileTileLoader(getShpFilename(), dbfFilename,
                                                    getShxFilename(), getIdxFilename());
            } else if (getShapeURL() != null) {
                URL dbfURL = null;
                if (isAttachingAttributes()) {
                    dbfURL = getDbfURL();
                }
                loader = new IlvShapeFileTileLoader(getShapeURL(), dbfURL,
                                                    getShxURL(), getIdxURL());
            }
            if (loader != null) {
                // The loader gets the data coordinate system before any tiles are computed from
                // it.
                loader.setCoordinateSystem(getCoordinateSystem());
            }
            IlvFeatureRenderer renderer = null;
            // A failing renderer lookup is printed and start carries on.
            try {
                renderer = getFeatureRenderer();
                if (loader != null) {
                    ((IlvMapTileLoader) loader).setFeatureRenderer(renderer);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (loader != null) {
                loader.getTileOrigin();
            }
            final IlvTiledLayer lt = getTiledLayer();
            // Minimum thread priority so tile loading yields to other threads.
            IlvThreadedTileLoader tiledTileLoader =
                new IlvThreadedTileLoader(loader, true);
            tiledTileLoader.setThreadPriority(Thread.MIN_PRIORITY);
            // Without multiThreaded, tiles load in the caller's thread.
            tiledTileLoader.setThreaded(isMultiThreaded(), false);
            lt.setTileLoader(tiledTileLoader);
            IlvCoordinateSystem viewSRS =
                IlvCoordinateSystemProperty.GetCoordinateSystem(getManager());
            // Maps data coordinates to the manager's coordinate system; addTiles uses it to place
            // each tile.
            IlvCoordinateTransformation transformation =
                IlvCoordinateTransformation.CreateTransformation(getCoordinateSystem(),
                                                                 viewSRS);
            addTiles(loader, lt.getTileController(), transformation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        callListeners(new DataSourceEvent(this));
    }

    public IlvTiledLayer getTiledLayer() {
        IlvMapLayer mapLayer = getInsertionLayer();
        // Relies on initInsertionLayer having inserted an IlvTiledLayer; any other manager layer
        // type causes a ClassCastException.
        return (IlvTiledLayer)mapLayer.getManagerLayer();
    }

    protected void initInsertionLayer(IlvMapLayer insertionLayer) {
        // Placeholder origin only; addTiles computes the real tiles from the loader's own tile
        // origin.
        IlvRect defaultTileOrigin = new IlvRect();
        insertionLayer.insert(new IlvTiledLayer(defaultTileOrigin, null, 1));

    }

    /**
     * Adds the tiles covering the shape file to the tile controller.
     */
    private void addTiles(IlvShapeFileTileLoader shapeFileTileLoader,
                          IlvTileController tileController,
                          IlvCoordinateTransformation transformation)
    {
        // Tile indexes are computed on a throwaway layer with the loader's tile origin and a
        // zero-size cache. This layer is never inserted anywhere.
        IlvRect tileOrigin = shapeFileTileLoader.getTileOrigin();
        IlvCoordinate upperLeft = shapeFileTileLoader.getUpperLeftCorner();
        IlvCoordinate lowerRight = shapeFileTileLoader.getLowerRightCorner();
        
        IlvRect currentTileRect = new IlvRect();
        IlvTiledLayer defaultShapeFileLayer  =
            new IlvTiledLayer(tileOrigin, new IlvDefaultTileCache(0));
        // Data y grows upward while manager y grows downward, so y is negated. Example: upper left
        // (10, 50) and lower right (30, 20) give the rect x=10, y=-50, width 20, height 30.
        int[] indices = defaultShapeFileLayer.getTileController().
            getTileIndexes(new IlvRect((float) upperLeft .x,
                                    (float) -upperLeft .y,
                                    (float) (lowerRight.x - upperLeft.x),
                                    (float) (upperLeft .y - lowerRight.y)));
        // indices holds inclusive ranges: [0]..[1] for the first tile index and [2]..[3] for the
        // second.
        for (int i = indices[0]; i <= indices[1]; i++) {
            for (int j = indices[2]; j <= indices[3]; j++) {
                // Get the bounds of the tile
                defaultShapeFileLayer.getTileController().tileBBox(i, j, currentTileRect);
                // Negates y back to data orientation before transforming the tile corners into
                // view coordinates.
                IlvRect transformedRect =
                    IlvMapUtil.computeTransformedBounds(transformation.getTransform(),
                                                        currentTileRect.getMinX(),
                                                        -currentTileRect.getMinY(),
                                                        currentTileRect.getMaxX(),
                                                        -currentTileRect.getMaxY(),
                                                        true, 10);
                Point2D.Double topLeft =
                    new Point2D.Double(transformedRect.getX(),
                                  transformedRect.getY());
                Point2D.Double bottomRight =
                    new Point2D.Double(topLeft.getX() + transformedRect.getWidth(),
                                  topLeft.getY() + transformedRect.getHeight());
                
                // Add the tile to the controller
                tileController
                    .addTile(new IlvMapFreeTile(topLeft, bottomRight, tileController, i, j));
            }
        }
    }

    public String toString() {
        // getClass().toString() yields "class ilog.views.maps.datasource.IlvTiledShapeDataSource";
        // cutting up to the last dot leaves the simple name.
        String clazz = getClass().toString();
        int idx = clazz.lastIndexOf('.');
        clazz = clazz.substring(idx+1);
        // add the file name
        clazz += " " + getShpFilename(); //$NON-NLS-1$
        return clazz;
    }

    /**
     * If <b> multiThreaded </b> is true then image tiles will be constructed in threads.
     * @return If <b> multiThreaded </b> is true then image tiles will be constructed in threads.
     */
    public boolean isMultiThreaded() {
        return multiThreaded;
    }

    /**
     * If <b> mt </b> is true then image tiles will be constructed in threads.
     * @param mt If <b> true </b>, image tiles will be constructed in threads.
     */
    public void setMultiThreaded(boolean mt) {
        multiThreaded = mt;
    }

    // this method is visible by the style listener.
    static IlvAttributeInfoProperty fetchAttributeInfo(IlvTiledShapeDataSource cis) throws IOException {
        // Propagates the IOException from reading the DBF.
        return cis.initDefaults();
    }
}
