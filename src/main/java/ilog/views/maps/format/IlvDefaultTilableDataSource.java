package ilog.views.maps.format;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.DataSourceEvent;
import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.tiling.IlvAreaOfInterestTile;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvRegionOfInterestTileLoader;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The default tilable data source class.
 */
public abstract class IlvDefaultTilableDataSource extends IlvHierarchicalDataSource{

	private static final String columnCountKey = "columnCount";
	private static final String latMaxKey = "latMax";
	private static final String lonMaxKey = "lonMax";
	private static final String latMinKey = "latMin";
	private static final String lonMinKey = "lonMin";
	private static final String rowCountKey = "rowCount";
	private static final String useTilingKey = "useTiling";
	private static final String threadingKey = "threading";

	private int columnCount = 1;
	private double latMax = Math.PI / 2;
	private double latMin = -latMax;
	private double lonMax = Math.PI;
	private double lonMin = -lonMax;
	private int rowCount = 1;
	private boolean useTiling;

	private URL url;

	private static final String cfccKey = "cfcc";

	private HashSet acceptedCodes = new HashSet();
	private HashMap layerFeatureInfo;

	private HashMap layerGeometryFilter;
	private boolean multiThreaded = true;

	//---------------------NLS.----------------------------//

	// we want to refine IlvHierarchicalDataSource name for those group layers.
	private static String areaLayersLabel = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
			"IlvHierarchicalDataSource.AreaLayers");
	private static String polylineLayersLabel = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
			"IlvHierarchicalDataSource.PolylineLayers");

	private static String pointLayersLabel = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
			"IlvHierarchicalDataSource.PointLayers");
	private static String imageLayersLabel = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
			"IlvHierarchicalDataSource.ImageLayers");
	private static String textLayersLabel = IlvMapUtil
	.getString(IlvHierarchicalDataSource.class, "IlvHierarchicalDataSource.TextLayers");

	/**
	 * Model geometry classes and graphic classes share the same group labels, so a line string and
	 * a polyline land in the same layer group.
	 */
	public static IlvGeometryClassFilter[] GeometryClassInformation = {
		new IlvGeometryClassFilter(
				IlvMapLineString.class, polylineLayersLabel),
				new IlvGeometryClassFilter(IlvMapArea.class, areaLayersLabel),
				new IlvGeometryClassFilter(IlvMapPoint.class, pointLayersLabel),
				new IlvGeometryClassFilter(IlvMapRasterGeometry.class,
						imageLayersLabel),
						new IlvGeometryClassFilter(IlvMapText.class, textLayersLabel),

						new IlvGeometryClassFilter(
								IlvMapPolyline.class, polylineLayersLabel),
								new IlvGeometryClassFilter(IlvMapGraphicPath.class,
										areaLayersLabel),
										new IlvGeometryClassFilter(IlvMapMarker.class,
												pointLayersLabel),

												new IlvGeometryClassFilter(IlvMapGraphicText.class,
														textLayersLabel) };

	private IlvThreadMonitoringData monitoringData;

	public IlvDefaultTilableDataSource(IlvInputStream in) throws IlvReadFileException {
		super(in);
		// read the tiling parameters and the accepted codes
		rowCount = in.readInt(rowCountKey);
		columnCount = in.readInt(columnCountKey);
		useTiling = in.readBoolean(useTilingKey);
		lonMin = in.readDouble(lonMinKey);
		latMin = in.readDouble(latMinKey);
		lonMax = in.readDouble(lonMaxKey);
		latMax = in.readDouble(latMaxKey);
		try {
			// Files written before the threading flag existed lack this field; they load as
			// multi-threaded, matching the field's default.
			multiThreaded = in.readBoolean(threadingKey);
		} catch (IlvFieldNotFoundException e) {
			// for backward compatibility:
			// older files do not have the
			// threading flag
			multiThreaded = true;
		}

		// Every accepted code is written back by write(), so the set read here must stay in step
		// with that order of keys.
		String[] cfccStrings = in.readStringArray(cfccKey);

		for (int i = 0; i < cfccStrings.length; i++)
			acceptedCodes.add(cfccStrings[i]);

		// Filters restored from the stream are not bound to this source yet; each default feature
		// filter is re-attached here.
		Iterator filters = getCriterionFilters();
		while (filters.hasNext()) {
			IlvHierarchicalDataSource.CriterionFilter filter = (IlvHierarchicalDataSource.CriterionFilter) filters
			.next();
			if (filter instanceof IlvDefaultFeatureFilter)
				((IlvDefaultFeatureFilter) filter).setSource(this);
		}
		setAttachingAttributes(true);
		//	Do not accept features with null-valued tags.
		setAcceptNullValues(false);
		// create a reusable iterator to use as a static iterator as well as a "template"
		// for the tiled iterators.
		try {
			// filename comes from the superclass stream; url is never read from the stream, so a
			// source built from a URL and then saved reloads without an iterator unless filename
			// is set. An IOException leaves featureIterator unset rather than failing the read.
			if (filename != null)
				featureIterator = createFeatureIterator(filename);
			else if (url != null)
				featureIterator = createFeatureIterator(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean acceptsCode(Object aCode) {
		return acceptedCodes.contains(aCode);
	}

	@Override
	public void reset(){
		super.reset();
		// set the tile loader to null
		// otherwise if we attempt to reuse the tile loader
		// the same processing will happen again
		IlvMapLayer insertionLayer = getInsertionLayer();
		// The insertion layer and each of its direct children may hold a tiled manager layer; only
		// those of type IlvTiledLayer have a loader to release.
		IlvManagerLayer mgrLayer = insertionLayer.getManagerLayer();
		if (mgrLayer instanceof IlvTiledLayer)
			releaseTileLoader((IlvTiledLayer)mgrLayer);
		IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager())
				.getChildren(insertionLayer);
		for (int i=0; i < children.length; i++){
			mgrLayer = children[i].getManagerLayer();
			if (mgrLayer instanceof IlvTiledLayer)
				releaseTileLoader((IlvTiledLayer)mgrLayer);
		}
	}

	public void setAreaOfinterest(double lonMin, double latMin, double lonMax,
			double latMax) {
		this.lonMin = lonMin;
		this.latMin = latMin;
		this.lonMax = lonMax;
		this.latMax = latMax;
	}

	/**
	 * Counts below zero are raised to 0; a zero count is still stored, and createGenericTiles then
	 * divides by zero and its loops add no tiles.
	 */
	public void setTilingParameters(boolean use, int rowCount, int columnCount) {
		this.useTiling = use; // whether to use tiling or not
		this.rowCount = Math.max(rowCount, 0); // default row count is 1
		this.columnCount = Math.max(columnCount, 0); // default column count is 1
	}

	@Override
	public void write(IlvOutputStream out) throws IOException {
		super.write(out);
		out.write(rowCountKey, rowCount);
		out.write(columnCountKey, columnCount);
		out.write(useTilingKey, useTiling);
		out.write(lonMinKey, lonMin);
		out.write(latMinKey, latMin);
		out.write(lonMaxKey, lonMax);
		out.write(latMaxKey, latMax);
		out.write(threadingKey, multiThreaded);
		out.write(cfccKey, (String[]) acceptedCodes.toArray(new String[0]));
	}

	private void releaseTileLoader(IlvTiledLayer mgrLayer) {
		IlvTileController controller = mgrLayer.getTileController();
		// Free tiles are dropped first so that no cached tile keeps content from the loader being
		// released.
		controller.removeAllFreeTiles();
		final IlvTileLoader prevTileLoader = mgrLayer.getTileLoader();
		// release the previous tile loader entirely.
		mgrLayer.setTileLoader(null);
		// The previous loader is handed to a separate thread so that whatever setThreaded(false,
		// true) does with it runs off the calling thread; the layer already has a null loader by
		// then.
		Thread cleanUpThread = new Thread("Cleaner"){
			@Override
			public void run(){
			if (prevTileLoader instanceof IlvThreadedTileLoader)
				((IlvThreadedTileLoader)prevTileLoader).setThreaded(false, true);
			}
		};
		cleanUpThread.start();
	}

	protected void createGenericTiles(IlvTileController controller, IlvCoordinateTransformation transformation) {
		// Each tile spans an equal share of the area of interest in radians. With the defaults
		// (-PI..PI over 1 column, -PI/2..PI/2 over 1 row), the grid is one tile covering the whole
		// globe; with 4 columns each tile is PI/2 wide.
		double lonDiff = (lonMax - lonMin) / columnCount;
		double latDiff = (latMax - latMin) / rowCount;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				double longMin = lonMin + c * lonDiff;
				double longMax = lonMin + (c + 1) * lonDiff;
				double latMin = this.latMin + r * latDiff;
				double latMax = this.latMin + (r + 1) * latDiff;
				// The tile corners are transformed from geographic radians into manager
				// coordinates; the transformed bounds, not the lat/lon box, become the tile
				// rectangle, while the lat/lon box is kept in the tile for region-of-interest
				// queries.
				IlvRect bounds = IlvMapUtil.computeTransformedBounds(transformation.getTransform(),
						longMin, latMin, longMax, latMax, true, 10);
				// tile corners in manager coordinates
				Point2D upperLeft = new Point2D.Double(bounds.getX(),
						bounds.getY());
				Point2D bottomRight = new Point2D.Double(upperLeft.getX() + bounds.getWidth(),
						upperLeft.getY() + bounds.getHeight());
				controller.addTile(new IlvAreaOfInterestTile(upperLeft , bottomRight,
						controller, longMin,latMin,longMax,latMax));
			}
		}
	}

	/**
	 * Returns the number of columns into which the data source's area of interest is divided for displaying
	 * its features on a tiled grid format.
	 * @return The number of columns.
	 * @see #getRowCount()
	 * @see #setTilingParameters(boolean, int, int)
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Returns the maximum latitude bounds for the data source's area of interest.
	 * @return The maximum latitude bounds of the area of interest, in radians.
	 * @see #setAreaOfinterest(double, double, double, double)
	 * @see #getLatMin()
	 */
	public double getLatMax() {
		return latMax;
	}

	/**
	 * Returns the minimum latitude bounds for the data source's area of interest.
	 * @return The minimum latitude bounds of the area of interest, in radians.
	 * @see #setAreaOfinterest(double, double, double, double)
	 * @see #getLatMax()
	 */
	public double getLatMin() {
		return latMin;
	}

	/**
	 * Returns the maximum longitude bounds for the data source's area of interest.
	 * @return The maximum longitude bounds of the area of interest, in radians.
	 * @see #setAreaOfinterest(double, double, double, double)
	 * @see #getLonMin()
	 */
	public double getLonMax() {
		return lonMax;
	}

	/**
	 * Returns the minimum longitude bounds for the data source's area of interest.
	 * @return The minimum longitude bounds of the area of interest, in radians.
	 * @see #setAreaOfinterest(double, double, double, double)
	 * @see #getLonMax()
	 */
	public double getLonMin() {
		return lonMin;
	}

	/**
	 * Returns the number of rows into which the data source's area of interest is divided for displaying
	 * its features on a tiled grid format.
	 * @return The number of rows.
	 * @see #getColumnCount()
	 * @see #setTilingParameters(boolean, int, int)
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Returns whether to use tiling for the data source.
	 * @return <code>true</code> if using tiling; <code>false</code> otherwise.
	 * @see #setTilingParameters(boolean, int, int)
	 */
	public boolean isUsingTiling() {
		return useTiling;
	}

	@Override
	public void start() throws Exception {
		// Without tiling the superclass loads everything at once; with tiling, layers and loaders
		// are built first and listeners are told once the tiles exist.
		if (!isUsingTiling())
			super.start();
		else {
			// Layers must exist before loaders are set up, since setupTiledLoaders walks the
			// children of the insertion layer.
			createTiledLayers();
			setupTiledLoaders();
			callListeners(new DataSourceEvent(this));
		}
	}

	protected void setupTiledLoaders(){
		IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager())
				.getChildren(getInsertionLayer());
		for (int i=0; i < children.length; i++){
			IlvMapLayer layer = children[i];
			IlvMapRegionOfInterestIterator rit;
			// Each child layer gets its own iterator restricted to that layer's feature class and
			// geometry filter, both recorded by configureLayer.
			rit = createTiledIterator(getFeatureClassInformation(layer),getGeometryClassFilter(layer));
			IlvMapTileLoader tileLoader = new IlvRegionOfInterestTileLoader(rit, isUsingGeodeticComputation());
			try {
				tileLoader.setFeatureRenderer(getFeatureRenderer());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			IlvTileLoader finalloader = tileLoader;
			// With threading the region loader is wrapped, so tile loading runs outside the
			// calling thread; releaseTileLoader later checks for this wrapper type.
			if (isMultiThreaded())
				finalloader = new IlvThreadedTileLoader(tileLoader, true);
			// This cast assumes every child of the insertion layer was configured with an
			// IlvTiledLayer, as configureLayer does.
			IlvTiledLayer tiledLayer = (IlvTiledLayer)layer.getManagerLayer();
			tiledLayer.getTileController().setTileLoader(finalloader);
			IlvCoordinateSystem crs = IlvCoordinateSystemProperty.GetCoordinateSystem(getManager());
			// Tile bounds are computed from the kernel geographic system into the manager's
			// coordinate system.
			IlvGeographicCoordinateSystem src = IlvGeographicCoordinateSystem.KERNEL;
			IlvCoordinateTransformation transformation = IlvCoordinateTransformation.CreateTransformation(
					src, crs);
			createGenericTiles(tiledLayer.getTileController(), transformation);
		}
	}

	public boolean isMultiThreaded() {
		return multiThreaded;
	}

	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

	public IlvGeometryClassFilter getGeometryClassInformation(IlvMapFeature feature) {
		if (feature == null)
			return null;
		// When a feature has no geometry its id is tested instead; the first filter in
		// GeometryClassInformation whose class accepts it wins, so array order matters.
		Object toTest = feature.getGeometry();
		if (toTest == null)
			toTest = feature.getId();
		if (toTest == null)
			return null;
		for (int i = 0; i < GeometryClassInformation.length; i++) {
			if (GeometryClassInformation[i].accept(toTest.getClass()))
				return GeometryClassInformation[i];
		}
		return null;
	}

	@Override
	public final void readInfo(String file) {
		super.readInfo(file);
		// we need to create the associated display information.
		// for those we don't have explicitly defined. So we look
		// to the layer names for composite keys that look like: layername!Background=ffff00!Fill=true!Stroke=true
		HashMap icons = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Icon");
		HashMap bg = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Background");
		HashMap fg = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Foreground");
		HashMap fill = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Fill");
		HashMap stroke = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Stroke");
		// A name such as layername!Background=ffff00!Fill=true carries styling; names without '!'
		// are left unchanged.
		Iterator codeIterator = nameMap.keySet().iterator();
		while (codeIterator.hasNext()){
			Object code = codeIterator.next();
			String name = (String)nameMap.get(code);
			if (name.indexOf("!") == -1)
				continue;
			StringTokenizer toks = new StringTokenizer(name,"!=");
			// The first token is the plain layer name; the remaining tokens are read as key/value
			// pairs.
			String prefix = toks.nextToken();
			try{
				while(toks.hasMoreTokens()){
					String key = toks.nextToken();
					// A key with no value throws NoSuchElementException; the error is printed and
					// the pairs parsed before it are kept.
					String value = toks.nextToken();
					// we need to search and fill in the tables
					if ("Background".equals(key)){
						// The value is parsed as hexadecimal RGB with no alpha, so ffff00 gives
						// yellow. A non-hex value throws NumberFormatException, which this block
						// does not catch.
						Color mapValue = new Color(Integer.parseInt(value,16));
						for (int i = 0; i < GeometryClassInformation.length; i++) {
							// list of classes defined here
							IlvGeometryClassFilter gci = GeometryClassInformation[i];
							// The style is registered for every geometry group, so whichever group
							// layers are later created under this name find it.
							bg.put(makeLayerName(prefix, gci),mapValue);
						}
					}
					if ("Icon".equals(key))
						for (int i = 0; i < GeometryClassInformation.length; i++) {
							// list of classes defined here
							IlvGeometryClassFilter gci = GeometryClassInformation[i];
							icons.put(makeLayerName(prefix, gci),value);
						}
					if ("Foreground".equals(key)){
						Color mapValue = new Color(Integer.parseInt(value,16));
						for (int i = 0; i < GeometryClassInformation.length; i++) {
							// list of classes defined here
							IlvGeometryClassFilter gci = GeometryClassInformation[i];
							fg.put(makeLayerName(prefix, gci),mapValue);
						}
					}
					if ("Fill".equals(key)){
						Boolean mapValue = new Boolean(value);
						for (int i = 0; i < GeometryClassInformation.length; i++) {
							// list of classes defined here
							IlvGeometryClassFilter gci = GeometryClassInformation[i];
							fill.put(makeLayerName(prefix, gci),mapValue);
						}
					}
					if ("Stroke".equals(key)){
						Boolean mapValue = new Boolean(value);
						for (int i = 0; i < GeometryClassInformation.length; i++) {
							// list of classes defined here
							IlvGeometryClassFilter gci = GeometryClassInformation[i];
							stroke.put(makeLayerName(prefix, gci),mapValue);
						}
					}
				}
			}catch(NoSuchElementException e){
				System.err.println(e+" "+prefix);
			}
			// keep only the layer name without the styling keys
			nameMap.put(code,prefix);
		}
	}

	public String makeLayerName(String prefix, IlvGeometryClassFilter gci) {
		if(gci!=null){
			// With a filter the name combines the prefix and the group label through a localized
			// format; without one the prefix is used alone.
			return MessageFormat.format(IlvMapUtil.getString(IlvHierarchicalDataSource.class,
			"IlvHierarchicalDataSource.LayerNameFormat"),
			prefix,gci.getName());
		}else{
			return prefix;
		}
	}

	protected void createTiledLayers() {
		IlvMapLayer insertionLayer = getInsertionLayer();
		IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager())
				.getChildren(insertionLayer);
		int childIndex = 0;
		// The set has no fixed order, so the code order is whatever the HashSet yields.
		Iterator codeSet = acceptedCodes.iterator();
		while (codeSet.hasNext()){
			Object acceptedCode = codeSet.next();
			String sCode = acceptedCode.toString();
			String name = (String)nameMap.get(sCode);
			if (name == null)
				name = sCode;
			// One layer is made per accepted code and geometry group. childIndex walks the
			// existing children in the same order, so a reloaded tree must keep that one-to-one
			// order or codes end up on the wrong layers.
			for (int j = 0; j < GeometryClassInformation.length; j++) {
				// list of classes defined here
				IlvGeometryClassFilter gci = GeometryClassInformation[j];
				if (childIndex >= children.length){
					IlvMapLayer newLayer = new IlvMapLayer();
					configureLayer(createFeatureClassInformation(name, sCode), name, newLayer, gci);
					addLayer(insertionLayer, newLayer);
				}else{
					IlvMapLayer child = children[childIndex];
					// Children already holding feature information are kept as they are; only
					// unconfigured ones are set up.
					if (getFeatureClassInformation(child) == null){
						// a new layer, configure it
						configureLayer(createFeatureClassInformation(name, sCode), name, child, gci);
					}
				}
				childIndex ++;
			}
		}
		// get the latlon bounds from the iterator and set it to the area of interest
		Rectangle2D latlonBounds = ((IlvMapRegionOfInterestIterator)getFeatureIterator()).getLatLonBounds();
		if (latlonBounds != null)
			setAreaOfinterest(latlonBounds.getMinX(), latlonBounds.getMinY(), latlonBounds.getMaxX(), latlonBounds.getMaxY());
	}

	private final void configureLayer(IlvFeatureClassInformation information, String name, IlvMapLayer mapLayer, IlvGeometryClassFilter gci){
		// The tiled layer starts with empty bounds; tiles added later define its extent.
		IlvManagerLayer mgrLayer = new IlvTiledLayer(new IlvRect(), new IlvDefaultTileCache(), 1);
		mapLayer.insert(mgrLayer);
		mapLayer.setName(makeLayerName(name, gci));
		mapLayer.setStyle(gci.createDefaultFeatureStyle(mapLayer.getName()));
		setFeatureClassInformation(mapLayer, information);
		setGeometryClassFilter(mapLayer, gci);
	}

	public Object getFeatureName(Object codeValue) {
		Object nodeObject = nameMap.get(codeValue);
		if(nodeObject == null){
			if(codeValue != null){
				nodeObject = codeValue;
			}
		}
		// An unknown code falls back to its own string form; a null code yields null.
		return nodeObject == null ? null : nodeObject.toString();
	}

	private final IlvFeatureClassInformation getFeatureClassInformation(IlvMapLayer layer){
		if (layerFeatureInfo == null)
			return null;
		return (IlvFeatureClassInformation)layerFeatureInfo.get(layer);
	}

	private final void setFeatureClassInformation(IlvMapLayer layer, IlvFeatureClassInformation information){
		if (layerFeatureInfo == null)
			layerFeatureInfo = new HashMap();
		layerFeatureInfo.put(layer,information);
	}

	private final IlvGeometryClassFilter getGeometryClassFilter(IlvMapLayer layer){
		if (layerGeometryFilter == null)
			return null;
		return (IlvGeometryClassFilter)layerGeometryFilter.get(layer);
	}

	private final void setGeometryClassFilter(IlvMapLayer layer, IlvGeometryClassFilter filter){
		if (layerGeometryFilter == null)
			layerGeometryFilter = new HashMap();
		layerGeometryFilter.put(layer,filter);
	}

	protected abstract IlvMapRegionOfInterestIterator createTiledIterator(IlvFeatureClassInformation fci, IlvGeometryClassFilter gci);

	protected abstract void initFeatureList();

	public void setAcceptedCodeList(String[] codeStringArray) {
		for(int i = 0; i < codeStringArray.length;i++){
			// Codes are trimmed before storing, so " A1" and "A1" count as one code.
			acceptedCodes.add(codeStringArray[i].trim());
		}
	}

	protected abstract IlvMapReusableFeatureIterator createFeatureIterator(String fileName) throws IOException;

	protected abstract IlvMapReusableFeatureIterator createFeatureIterator(URL url) throws IOException;

	protected abstract String getFeatureFilterPropertyName();

	public IlvDefaultTilableDataSource(String filename) throws MalformedURLException {
		super(filename);

		setAttachingAttributes(true);
		addCriterionFilter(new IlvDefaultFeatureFilter(getFeatureFilterPropertyName(), this));
		//	Do not accept features with null-valued tags.
		setAcceptNullValues(false);

		try {
			featureIterator = createFeatureIterator(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public IlvDefaultTilableDataSource(URL url) throws IOException {
		// No filename is passed, so isSourceDataAvailable and the stream constructor check url
		// instead.
		super((String)null);
		this.url = url;
		setAttachingAttributes(true);
		addCriterionFilter(new IlvDefaultFeatureFilter(getFeatureFilterPropertyName(), this));
		//	Do not accept features with null-valued tags.
		setAcceptNullValues(false);
		featureIterator = createFeatureIterator(this.url);
	}

	private IlvFeatureClassInformation createFeatureClassInformation(String layerName, String code){
		IlvFeatureClassInformation fci = new IlvFeatureClassInformation(layerName, code);
		return fci;
	}

	public IlvThreadMonitoringData getMonitoringData() {
		return monitoringData;
	}

	public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
		this.monitoringData = monitoringData;
	}

	@Override
	protected boolean isSourceDataAvailable() {
		boolean rc = true;
		if (filename != null) {
			try {
				URL url = new URL(filename);
				// The opened stream is not closed here; only whether it opens matters.
				url.openStream();
			}
			catch (MalformedURLException e) {
				// A filename that is not a valid URL is treated as a local path and is available
				// only if that file exists.
				try {
					File file = new File(filename);
					rc = file.exists();
				}
				catch (SecurityException ex) {
					rc = false;
				}
			}
			catch (IOException e) {
				rc = false;
			}
		}
		else if (url != null) {
			try {
				url.openStream();
			}
			catch (IOException e) {
				rc = false;
			}
		}
		return rc;
	}


	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

}
