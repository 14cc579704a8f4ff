package ilog.views.maps.raster.datasource;

import ilog.views.IlvGraphicBag;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapFreeTile;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.DataSourceEvent;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.raster.IlvMultiTileLoader;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.IlvRasterSplitter;
import ilog.views.maps.raster.IlvRasterTileLoader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;
import ilog.views.tiling.IlvFreeTile;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.EventQueue;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a data source able to manage {@link IlvRasterAbstractReader raster files reader}.
 * <p>
 * The images of the reader are either split into several tiled layers by an IlvRasterSplitter,
 * or loaded through the tile loaders of the reader into free tiles of a single IlvTiledLayer,
 * one free tile per image.
 */
public class IlvTiledRasterDataSource extends IlvMapDataSource {

	private static final String READER_KEY = "reader"; //$NON-NLS-1$
	private static final String SPLIT_KEY = "split"; //$NON-NLS-1$
	private static final String THREADED_KEY = "threaded"; //$NON-NLS-1$

    /*
	 * Threaded and split flags. Threaded flag is used for creating IlvThreadedTileLoader instead
	 * of IlvTileLoader. Split flag is used for splitting reader images in multiple image tiles
	 * server.
	 */
    private boolean threaded;
    private boolean split;

    private IlvRasterAbstractReader reader;

    private IlvThreadMonitoringData monitorInfo;

	private IlvRasterReusableFeatureIterator featureIterator;

	private boolean started;

    /**
	 * Return the monitor info
	 */
	public IlvThreadMonitoringData getMonitorInfo() {
		return monitorInfo;
	}

	/**
     * Default constructor
     */
    public IlvTiledRasterDataSource() {
        super();
        setAttachingAttributes(true);
    }

    /**
     * Constructor
     */
    public IlvTiledRasterDataSource(boolean split, boolean threaded, IlvRasterAbstractReader reader) {
        super();
        setAttachingAttributes(true);
        this.threaded = threaded;
        this.split = split;
        this.reader = reader;
    }

    /**
	 * Returns the reusable feature iterator associated with this datasource.
	 * 
	 * @return the reusable feature iterator associated with this datasource
	 */
	public IlvMapReusableFeatureIterator getFeatureIterator() {
		if (featureIterator == null) {
			// The iterator is created once, on first request, with the reader current at that
			// moment. A later setReader() does not change it. The insertion layer must already
			// hold a manager.
			featureIterator = new IlvRasterReusableFeatureIterator(this.getTiledLayer().getManager(), reader);
		}
		return featureIterator;
	}

	/**
     * Constructor from stream
     */
    public IlvTiledRasterDataSource(IlvInputStream input) throws IlvReadFileException {
        super(input);
        threaded = input.readBoolean(THREADED_KEY); // $NON-NLS-1
        if (input instanceof IlvMapInputStream) {
        	Boolean val = ((IlvMapInputStream)input).isGeneratingImage();
        	if (val != null) {
        		// When the map input stream reports image generation, that answer overrides the
        		// stored flag: generating an image means non-threaded loading, otherwise threaded.
        		// A null answer keeps the value read from the stream.
        		threaded = !val.booleanValue();
        	}
        }
        split = input.readBoolean(SPLIT_KEY); // $NON-NLS-1
        reader = (IlvRasterAbstractReader) input.readPersistentObject(READER_KEY);

        // look for thread info if there any in the stream
        IlvGraphicBag bag = input.getGraphicBag();
        IlvThreadedActivityMonitor tam = null;
        if (bag != null && bag instanceof IlvManager)
        	tam = IlvThreadedActivityMonitorProperty.GetThreadedActivityMonitor((IlvManager) bag);
        if(tam != null) {
        	// The monitor range is 0 to 100. The activity and description are set later by start()
        	// or execute().
        	monitorInfo = new IlvThreadMonitoringData(tam,this,null,0,100);
        }

    }

    /* (non-Javadoc)
     * @see ilog.views.maps.datasource.IlvMapDataSource#write(ilog.views.io.IlvOutputStream)
     */
    public void write(IlvOutputStream output) throws IOException {
        // Keys are written in the order the stream constructor reads them back: threaded, split,
        // then reader.
        super.write(output);
        output.write(THREADED_KEY, threaded); // $NON-NLS-1
        output.write(SPLIT_KEY, split); // $NON-NLS-1
        output.write(READER_KEY, reader);
    }

    /* (non-Javadoc)
     * @see ilog.views.maps.datasource.IlvMapDataSource#createInsertionLayer()
     */
    protected IlvMapLayer createInsertionLayer() {
        IlvMapLayer mapLayer = new IlvMapLayer();
        initInsertionLayer(mapLayer);
        return mapLayer;
    }

    /* (non-Javadoc)
     * @see ilog.views.maps.datasource.IlvMapDataSource#initInsertionLayer(ilog.views.maps.beans.IlvMapLayer)
     */
    protected void initInsertionLayer(IlvMapLayer mapLayer) {
        // The tiled layer starts with empty bounds. Its tiles come from execute().
        mapLayer.insert(new IlvTiledLayer(new IlvRect(), null, 1));
    }

    /**
     * Returns the tiled layer currently used to manage tiles.
     * @return The tiled layer or null if none is available
     */
    public IlvTiledLayer getTiledLayer() {
        // This cast fails if the insertion layer holds something other than a tiled layer.
        return (IlvTiledLayer) getInsertionLayer().getManagerLayer();
    }

    /**
	 * Set the monitor info
	 * 
	 * @param monitorInfo
	 */
	public void setMonitorInfo(IlvThreadMonitoringData monitorInfo) {
		this.monitorInfo = monitorInfo;
	}

	/* (non-Javadoc)
     * @see ilog.views.maps.datasource.IlvMapDataSource#reset()
     */
    public void reset() {
        if (!hasInsertionLayer())
            return;
        IlvManagerLayer ml = getInsertionLayer().getManagerLayer();
        if (ml instanceof IlvTiledLayer) {
            final IlvTileController controller = ((IlvTiledLayer)ml).getTileController();
            final IlvTileLoader loader = ((IlvTiledLayer)ml).getTileLoader();
            // nullify the loader before removing the free tiles
            ((IlvTiledLayer)ml).setTileLoader(null);
            controller.removeAllFreeTiles();
            // warn thread loader and let it finish
            final Thread cleaningThread = new Thread("CleaningThread") { //$NON-NLS-1$
                public void run() {
                    if (loader instanceof IlvThreadedTileLoader) {
                        ((IlvThreadedTileLoader) loader).setThreaded(false,true);
                    }
                }
            };
            cleaningThread.start();
        }
        super.reset();
    }

    /**
     * Starts tile creation. On the event dispatch thread, a tile creation thread is started
     * that executes the {@link #execute()} method; otherwise {@link #execute()} is called directly.
     */
    public void start() {
    	boolean callExecuteInThread = true;
    	if(EventQueue.isDispatchThread()) {
    		if (monitorInfo != null) {

    			monitorInfo.setActivity(this);
    			// The class object is looked up once and cached for resource string lookups.
    			monitorInfo.setDescription(MessageFormat.format(IlvMapUtil.getString(dataSourceClass == null ?
					dataSourceClass = loadClass("ilog.views.maps.raster.datasource.IlvTiledRasterDataSource") : dataSourceClass, //$NON-NLS-1$
						"IlvTiledRasterDataSource.rendering"), getName())); //$NON-NLS-1$
				monitorInfo.setMin(0);
				monitorInfo.setMax(100);

			}
			IlvTiledLayer tiledLayer = getTiledLayer(); // force creation now
			// create loading thread and start it
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						execute();

						// After generation, each view the tiled layer does not ignore has its tile
						// controller updated, so the newly added tiles are taken into account for
						// that view.
						for (Enumeration enumeration = getTiledLayer()
								.getManager().getViews(); enumeration
								.hasMoreElements();) {
							IlvManagerView view = (IlvManagerView) enumeration
									.nextElement();
							if (!getTiledLayer().isIgnoringView(view)) {
								getTiledLayer().getTileController()
										.updateView(view);
								view.repaint();
							}
						}

						if (getMonitorInfo() != null)
							getMonitorInfo().updateProgress(100);

						// repaint all views
						for (Enumeration enumeration = getTiledLayer()
								.getManager().getViews(); enumeration
								.hasMoreElements();) {
							IlvManagerView view = (IlvManagerView) enumeration
									.nextElement();
							view.repaint();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					started = false;
				}
			});
			thread.setName("TiledRasterDataSource"); //$NON-NLS-1$
			// Load raster tiles with low priority
			thread.setPriority(2);
			// The started flag stops a second loading thread from being launched while one is
			// running. The thread clears it even after a failure, because every Throwable is
			// caught first.
			if (!started) {
				started = true;
				if (callExecuteInThread)
					thread.start();
				else
					thread.run();
			}
    	}
    	else {
    		// Off the event dispatch thread, execute() runs synchronously: the monitor description
    		// is not set and the started flag is neither checked nor set.
    		execute();
    	}
    }

	/*
	 * Do generate tiles
	 */
	public void execute() {
		if (reader.isNeedReload()) {
			// Reload progress starts at 1 out of 100 before the reader takes over the monitor.
			if (monitorInfo != null) {
				monitorInfo.setActivity(this);
				monitorInfo.setDescription(MessageFormat.format(
						IlvMapUtil.getString(
								dataSourceClass == null ? dataSourceClass = loadClass(
										"ilog.views.maps.raster.datasource.IlvTiledRasterDataSource") : dataSourceClass, //$NON-NLS-1$
								"IlvTiledRasterDataSource.reloading"), getName())); //$NON-NLS-1$
				monitorInfo.setMin(0);
				monitorInfo.setMax(100);
				monitorInfo.updateProgress(1);
			}
			reader.reload(monitorInfo);
		}
		// set reader transformation
		IlvCoordinateSystem csys = IlvCoordinateSystemProperty
				.GetCoordinateSystem(getManager());
		// The transformation maps the manager's coordinate system to the kernel geographic system.
		// It is set before the splitter or the tile loaders use the reader.
		reader
				.setTransformation(IlvCoordinateTransformation
						.CreateTransformation(csys,
								IlvGeographicCoordinateSystem.KERNEL));

		// gets the tiled layer
		IlvTiledLayer tiledLayer = getTiledLayer();

		if (split) {
			// The existing tiled layer is passed in so the splitter can reuse it.
			Collection layers = new IlvRasterSplitter(null).createTiledLayers(
					reader, 1, 2,
					new IlvTiledLayer[] { tiledLayer }, threaded, threaded);
			for (Iterator iter = layers.iterator(); iter.hasNext();) {
				IlvManagerLayer mLayer = (IlvManagerLayer) iter.next();
				// Only layers not yet in a manager are added, each on top of the current stack, so
				// the reused layer is never added twice.
				if (mLayer.getManager() == null)
					getManager().addLayer(mLayer, getManager().getLayersCount());
			}
		} else {
			// if not split we keep the geometry of each image in a tile with the same
			// size as the image.
			// create tiles, and add them in the manager
			int imagesCount = reader.getImageCount();

			Vector freeTiles = new Vector();

			// build a free tile for each image
			IlvTileLoader loader = null;
			// More than one image uses a multi loader. Exactly one image uses that image's loader
			// directly. With no images the loader stays null, no tile is added, and listeners are
			// still notified.
			if (imagesCount > 1) {
				// use a multi tile loader to load all images
				IlvMultiTileLoader multiLoader = new IlvMultiTileLoader();

				for (int index = 0; index < imagesCount; index++) {
					// create tile loader and associated free tile
					IlvRasterProperties rProps = reader.getRasterProperties(index);
                    // The tile size is set to the whole image, so each image loads as a single
                    // tile matching its free tile.
                    rProps.setTileWidth(rProps.getNumColumns());
                    rProps.setTileHeight(rProps.getNumLines());
					IlvRasterTileLoader tileLoader = reader.getTileLoader(
							index, threaded);
					Rectangle2D.Double bounds = reader.getImageBounds(index);
					// The free tile spans from (x, y) to (x + width, y + height). For example,
					// bounds (10, 20, 5, 3) give corners (10, 20) and (15, 23).
					Point2D.Double dll = new Point2D.Double(bounds.x, bounds.y);
					Point2D.Double dur = new Point2D.Double(bounds.x
							+ bounds.width, bounds.y + bounds.height);
					IlvMapFreeTile freeTile = new IlvMapFreeTile(dll, dur,
							tiledLayer.getTileController());

					multiLoader.addLoader(tileLoader, freeTile);
					freeTiles.add(freeTile);
					if (monitorInfo != null) {
						// Progress rises per image with integer division. With 3 images it reports
						// 33, 66, then 100.
						monitorInfo.updateProgress((100 * (index + 1)) / imagesCount);
					}
				}
				loader = multiLoader;
			} else if (imagesCount > 0) {
				// create tile loader and associated free tile
				IlvRasterProperties rProps = reader.getRasterProperties(0);
                rProps.setTileWidth(rProps.getNumColumns());
                rProps.setTileHeight(rProps.getNumLines());
				IlvRasterTileLoader tileLoader = reader.getTileLoader(0,
						threaded);
				Rectangle2D.Double bounds = reader.getImageBounds(0);
				Point2D.Double dll = new Point2D.Double(bounds.x, bounds.y);
				Point2D.Double dur = new Point2D.Double(bounds.x + bounds.width,
						bounds.y + bounds.height);
				IlvMapFreeTile freeTile = new IlvMapFreeTile(dll, dur,
						tiledLayer.getTileController());
				loader = tileLoader;
				freeTiles.add(freeTile);
			}

            if (loader != null) {
                if (threaded) {
                    // This local variable hides the threaded field. The wrapped loader runs its
                    // thread at minimum priority.
                    IlvThreadedTileLoader threaded = new IlvThreadedTileLoader(loader, true);
                    threaded.setThreadPriority(Thread.MIN_PRIORITY);
                    tiledLayer.setTileLoader(threaded);
                } else {
                    tiledLayer.setTileLoader(loader);
                }
                // Tiles are added only after the loader is installed on the layer.
                for (int index = 0; index < freeTiles.size(); index++) {
                    tiledLayer.getTileController().addTile((IlvFreeTile) freeTiles.get(index));
                }
            }
		}
		callListeners(new DataSourceEvent(this));
	}

	/**
	 * Returns the associated reader.
	 * 
	 * @return The associated reader.
	 */
	public IlvRasterAbstractReader getReader() {
	    return reader;
	}

	/**
	 * Sets the reader.
	 * 
	 * @param reader
	 *            The reader to set.
	 */
	public void setReader(IlvRasterAbstractReader reader) {
		this.reader = reader;
	}

	/**
	 * Returns true if each image should be handled separately.
	 * 
	 * @return true If each image should be handled separately, false otherwise.
	 */
	public boolean isSplit() {
	    return split;
	}

	/**
	 * Sets if each image should be handled separately.
	 * 
	 * @param split
	 *            true if each image should be handled separately otherwise
	 *            false.
	 */
	protected void setSplit(boolean split) {
		this.split = split;
	}

	/**
	 * Returns true if tile generation is made in a thread otherwise false.
	 * 
	 * @return true if tile generation is made in a thread otherwise false.
	 */
	public boolean isThreaded() {
	    return threaded;
	}

	/**
	 * Sets if tile generation is made in a thread.
	 * 
	 * @param threaded
	 *            true if tile generation must be made in a thread otherwise
	 *            false.
	 */ 
	public void setThreaded(boolean threaded) {
		this.threaded = threaded;
	}

    static Class dataSourceClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an error that keeps the original as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
