package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvConcatenatedTransform;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

/**
 * Abstract class for the reader of raster files.
 */
abstract public class IlvRasterAbstractReader implements
		IlvMapReusableFeatureIterator, IlvPersistentObject {

	private static final String TRANSFORMATION_KEY = "transformation";
	private static final String RASTER_PROPERTIES_KEY = "rasterProperties";
	private static final String BUFFER_KEY = "buffer";
	private static final String IMAGE_COUNT_KEY = "imageCount";

	/* Vectors of the rasters properties of the current image */
	private Vector rasterProperties;

	/* Vectors of the rasters of the current image */
	private Vector rasterBuffers;

	private int maxIntervals = 16;

	protected boolean needReload = false;

	private boolean highQualityRendering;

	public IlvRasterAbstractReader() {
		rasterProperties = new Vector();
		rasterBuffers = new Vector();
	}

	public IlvRasterAbstractReader(IlvInputStream stream)
			throws IlvReadFileException {
		rasterProperties = new Vector();
		rasterBuffers = new Vector();
		// The transformation field is optional. It is absent when write had a null transformation,
		// and both the transformation and its inverse then stay null.
		try {
			transformation = (IlvCoordinateTransformation) stream
					.readPersistentObject(TRANSFORMATION_KEY);
			inverseTransformation = transformation.getInverse();
		} catch (IlvFieldNotFoundException e) {
			transformation = null;
			inverseTransformation = null;
		}
		// A count of -1 means that write skipped the rasters, so reloading is required.
		int imageCount = stream.readInt(IMAGE_COUNT_KEY);
		boolean needReload = false;
		for (int i = 0; i < imageCount; i++) {
			IlvRasterProperties prop = (IlvRasterProperties) stream
					.readPersistentObject(RASTER_PROPERTIES_KEY + i);
			IlvRasterMappedBuffer imageBuffer = (IlvRasterMappedBuffer) stream
					.readPersistentObject(BUFFER_KEY + i);
			// An empty mapped buffer also forces a reload.
			if (imageBuffer.getArraySize() == 0) {
				needReload = true;
			}
			addRaster(prop, imageBuffer);
		}
		if (imageCount < 0 || needReload) {
			this.needReload = true;
		} else {
			this.needReload = false;
		}

	}

	public void reload(IlvThreadMonitoringData data)
	{
		this.needReload = false;
	}

	/**
	 * Add the Raster to the chosen list and returns the index of the new Raster
	 */
	public synchronized int addRaster(IlvRasterProperties rProperties,
			IlvRasterMappedBuffer buffer) {
		// The two vectors are kept parallel, so the same index addresses a raster's properties and
		// its buffer.
		rasterProperties.add(rProperties);
		rasterBuffers.add(buffer);
		return (rasterBuffers.size() - 1);
	}

	/**
	 * Removes the <code>Raster</code> corresponding to the specified index.
	 */
	public synchronized void removeRaster(int index) {
		if (index < 0 || index >= rasterProperties.size()) {
			return;
		}
		rasterProperties.remove(index);
		rasterBuffers.remove(index);
	}

	/**
	 * Creates the <code>IlvRasterTileLoader</code> that allow to build the
	 * <code>IlvTile</code> of the raster.
	 * 
	 * @param rProperties
	 *            The raster properties.
	 * @param buffer
	 *            The raster buffer.
	 * @param index
	 *            the index of the raster to get
	 * @param subsampling
	 *            <code>true</code> to load a subsampling tile loader.
	 * @return The tile loader.
	 */
	public IlvRasterTileLoader createRasterTileLoader(IlvRasterProperties rProperties,
			IlvRasterMappedBuffer buffer, int index, boolean subsampling) {
		if (index == 1) {
			int i = 1;
		}
		IlvRasterTileLoader loader;
		if(subsampling){
			loader = new IlvRasterSubsamplingLoader(rProperties, buffer,
					getTransformation(),rProperties.getTileWidth());
		}
		else {
			loader = new IlvRasterTileLoader(rProperties, buffer,
					getTransformation());
		}
		loader.setHighQualityRendering(isHighQualityRendering());
		return loader;
	}
	
	/**
	 * Sets whether it render in high quality.
	 * @param high The new value
	 */
	public void setHighQualityRendering(boolean high)
	{
		this.highQualityRendering = high;
	}
	
	/**
	 * Gets wether it render in high quality.
	 * @return The new value
	 */
	public boolean isHighQualityRendering()
	{
		return this.highQualityRendering;
	}

	/**
	 * Disposes all used objects (rasters, mapped buffers, ...)
	 */
	public void dispose() {
		for (int i = 0; i < rasterBuffers.size(); ++i) {
			IlvRasterMappedBuffer buffer = (IlvRasterMappedBuffer) rasterBuffers
					.get(i);
			buffer.clear();
		}
		rasterBuffers.clear();
		rasterProperties.clear();
	}

	public IlvFeatureRenderer getDefaultFeatureRenderer() {
		return new IlvRasterImageRenderer();
	}

	/**
	 * Returns the image bounds of the <code>Raster</code> corresponding to
	 * the specified index.
	 */
	public Rectangle2D.Double getImageBounds(int index) {
		return computeGisImageBounds(index,
				(IlvRasterProperties) rasterProperties.get(index));
	}

	public abstract IlvMathTransform getInternalTransformation(int index);

	private IlvCoordinateTransformation inverseTransformation = null;

	public IlvCoordinateTransformation getInverseTransformation() {
		return inverseTransformation;
	}

	/**
	 * Returns the geographic coordinate of the lower right corner of the first
	 * image of the reader.
	 */
	public IlvCoordinate getLowerRightCorner() {
		return getLowerRightCorner(0);
	}

	private transient int featureIndex = 0;

	/**
	 * Returns the next feature of this reader or <code>null</code> there is no
	 * more feature in this reader.
	 */
	public IlvMapFeature getNextFeature() {
		if (featureIndex < rasterProperties.size()) {
			IlvRasterProperties localRasterProperties = getRasterProperties(featureIndex);
			IlvRasterTileLoader loader = createRasterTileLoader(
					localRasterProperties,
					getRasterMappedBuffer(featureIndex),
					featureIndex, false);
			loader.setInternalTransformation(getInternalTransformation(featureIndex));
			loader.setProperties(getProperties(featureIndex));
			// The tile size is set to the full image after the loader is created, so the feature
			// uses a single tile covering the whole raster.
			localRasterProperties
					.setTileWidth(localRasterProperties.getNumColumns());
			localRasterProperties.setTileHeight(localRasterProperties
					.getNumLines());
			IlvMapFeature feature = new IlvMapFeature();
			IlvMapRasterGeometry geometry = new IlvMapRasterGeometry();
			feature.setGeometry(geometry);
			feature.setCoordinateSystem(getCoordinateSystem());
			geometry.upperLeftCorner = getUpperLeftCorner(featureIndex);
			geometry.lowerRightCorner = getLowerRightCorner(featureIndex);
			Rectangle2D.Double bounds = getImageBounds(featureIndex);
			geometry.projectedP1 = new Point2D.Double(bounds.x, bounds.y);
			geometry.projectedP2 = new Point2D.Double(bounds.x + bounds.width,
					bounds.y + bounds.height);
			geometry.loader = loader;
			// The loader doubles as the feature id.
			feature.setId(loader);
			feature.setAttributes(getProperties(featureIndex));
			featureIndex++;
			return feature;
		}
		return null;
	}

	/**
	 * Restarts the feature iterator.
	 */
	public void restart() {
		featureIndex = 0;
	}

	public abstract IlvFeatureAttributeProperty getProperties(int index);

	/**
	 * Returns the tile loader for the specified index.
	 */
	public IlvRasterTileLoader getTileLoader(int index) {
		return getTileLoader(index, false);
	}

	/**
	 * Returns the tile loader for the specified index.
	 * 
	 * @param subsampling
	 *            <code>true</code> to get a tile loader that support
	 *            subsampling.
	 * @return The tile loader for this raster.
	 */
	public IlvRasterTileLoader getTileLoader(int index, boolean subsampling) {
		IlvRasterTileLoader loader = createRasterTileLoader(
				(IlvRasterProperties) rasterProperties.get(index),
				(IlvRasterMappedBuffer) rasterBuffers.get(index), index,
				subsampling);
		loader.setInternalTransformation(getInternalTransformation(index));
		loader.setProperties(getProperties(index));
		return loader;
	}

	/**
	 * Returns the tile loaders contained inside this reader.
	 */
	public Collection getTileLoaders() {
		if (rasterProperties.size() == 0) {
			return null;
		}
		Vector tileLoaders = new Vector();
		for (int i = 0; i < rasterProperties.size(); i++) {
			tileLoaders.add(getTileLoader(i));
		}
		return tileLoaders;
	}

	/**
	 * Returns the transformation between the tiles coordinates and the tile
	 * loader coordinates.
	 */
	public IlvCoordinateTransformation getTransformation() {
		return transformation;
	}

	/**
	 * Returns the geographic coordinate of the upper left corner of the first
	 * image of the reader.
	 */
	public IlvCoordinate getUpperLeftCorner() {
		return getUpperLeftCorner(0);
	}

	/**
	 * Returns true since Raster feature is supposed to be a georeferenced
	 * feature.
	 */
	public boolean isGeoreferenced() {
		return true;
	}

	private IlvCoordinateTransformation transformation = null;

	/**
	 * Sets the global replacement coordinate transformation.
	 */
	public void setTransformation(IlvCoordinateTransformation t) {
		transformation = t;
		// The cached limits are invalidated because they depend on the transformation. NaN never
		// equals any coordinate, and MIN_VALUE acts as an impossible size.
		inverseTransformation = t.getInverse();
		lastLowerLeft.x = Double.NaN;
		lastLowerLeft.y = Double.NaN;
		lastUpperRight.x = Double.NaN;
		lastUpperRight.y = Double.NaN;
		lastNumColumns = Integer.MIN_VALUE;
		lastNumLines = Integer.MIN_VALUE;
	}

	// IO
	/**
	 * Writes this reader to a stream.
	 * 
	 * @param s
	 *            The output stream.
	 * @throws IOException
	 *             Cannot write some attribute in the stream.
	 */
	public void write(IlvOutputStream s) throws IOException {
		if (transformation != null) {
			s.write(TRANSFORMATION_KEY, transformation);
		}
		int imageCount = rasterBuffers.size();
		if (s instanceof IlvMapOutputStream) {
			IlvMapOutputStream ms = (IlvMapOutputStream) s;
			// When the map stream is not writing objects, the count is written as -1 and no
			// rasters are stored, so the reader must reload them.
			if (!ms.isWritingObjects()) {
				imageCount = -1;
			}
		}
		s.write(IMAGE_COUNT_KEY, imageCount);
		for (int i = 0; i < imageCount; i++) {
			s.write(RASTER_PROPERTIES_KEY + i, getRasterProperties(i));
			s.write(BUFFER_KEY + i, getRasterMappedBuffer(i));
		}
	}

	/**
	 * The cache belongs to this reader, is keyed by the image index, and guards the per-instance
	 * tmpBounds.
	 */
	private IlvCoordinate lastLowerLeft = new IlvCoordinate();
	private IlvCoordinate lastUpperRight = new IlvCoordinate();
	private int lastNumColumns = 0;
	private int lastNumLines = 0;
	private int lastImageIndex = -1;

	// Returns true if the last transformation operated was for the same
	// arguments.
	private boolean isCachedLimits(IlvCoordinate lowerLeft,
			IlvCoordinate upperRight, int numColumns, int numLines) {
		if (lowerLeft == null || upperRight == null) {
			return false;
		}
		boolean lowerLeftsIdentical = lowerLeft.equals(lastLowerLeft);
		boolean upperRightsIdentical = upperRight.equals(lastUpperRight);
		boolean sizesIdentical = (numColumns == lastNumColumns && numLines == lastNumLines);
		return lowerLeftsIdentical && upperRightsIdentical && sizesIdentical;
	}

	protected Rectangle2D.Double computeGisImageBounds(int imageIndex,
			IlvRasterProperties props) {
		// The lower left corner uses y + height and the upper right uses y, which matches raster
		// rows running downward.
		return computeLimits(imageIndex,
				new IlvCoordinate(props.getX(), props.getY() + props.getHeight()),
				new IlvCoordinate(props.getX() + props.getWidth(), props.getY()),
				props.getNumColumns(), props.getNumLines());
	}

	/**
	 * Returns the upper left and lower right corners of the extent of the
	 * specified image after transformation from the raster coordinate to the
	 * internal coordinate.
	 * 
	 * @param imageIndex
	 *            The image index
	 * @param lowerLeft
	 *            The lower left corner.
	 * @param upperRight
	 *            The upper right corner.
	 * @param numColumns
	 *            The number of columns in the image.
	 * @param numLines
	 *            The number of lines in the image.
	 */
	protected synchronized Rectangle2D.Double computeLimits(int imageIndex,
			IlvCoordinate lowerLeft, IlvCoordinate upperRight, int numColumns,
			int numLines) {
		if (imageIndex == lastImageIndex
				&& isCachedLimits(lowerLeft, upperRight, numColumns, numLines)) {
			// The same mutable rectangle is returned on every call, so callers must copy it before
			// the next computation.
			return tmpBounds;
		}
		lastLowerLeft = new IlvCoordinate(lowerLeft);
		lastUpperRight = new IlvCoordinate(upperRight);
		lastNumColumns = numColumns;
		lastNumLines = numLines;
		lastImageIndex = imageIndex;

		IlvMathTransform fullTransformation1 = getInternalTransformation(imageIndex);
		IlvMathTransform fullTransformation2 = null;
		if (getInverseTransformation() != null) {
			fullTransformation2 = getInverseTransformation().getTransform();
		}
		if (fullTransformation1 != null && fullTransformation2 != null) {
			fullTransformation2 = new IlvConcatenatedTransform(new IlvMathTransform[] {
					fullTransformation1.getInverse(), fullTransformation2 });
		} else if (fullTransformation2 == null) {
			// Without an inverse transformation, the y axis is flipped in place on the caller's
			// coordinates. This happens after they were cached, so the cache key holds the
			// unflipped values.
			lowerLeft.y = -lowerLeft.y;
			upperRight.y = -upperRight.y;
			fullTransformation2 = fullTransformation1;
		}
		// The number of sampling intervals is min(max(columns, lines), maxIntervals). A 1000 by 20
		// image with the default limit uses 16 intervals.
		int maxInter = Math.max(numColumns, numLines);
		if (maxInter > maxIntervals) {
			maxInter = maxIntervals;
		}
		Rectangle2D r = IlvMapUtil.computeTransformedBounds(
				fullTransformation2, lowerLeft.x, lowerLeft.y, upperRight.x,
				upperRight.y, true, maxInter);
		tmpBounds.setFrame(r);

		return tmpBounds;
	}

	private final Rectangle2D.Double tmpBounds = new Rectangle2D.Double();

	protected IlvCoordinate getLowerRightCorner(int imageIndex) {
		IlvRasterProperties props = getRasterProperties(imageIndex);
		return new IlvCoordinate(props.getX() + props.getWidth(),
				props.getY() + props.getHeight());
	}

	/**
	 * Gets the <code>RasterMappedBuffer</code> of the <code>Raster</code>
	 * corresponding to the chosen index.
	 */
	public IlvRasterMappedBuffer getRasterMappedBuffer(int index) {
		return (IlvRasterMappedBuffer) rasterBuffers.get(index);
	}

	/**
	 * Gets the <code>RasterProperties</code> of the <code>Raster</code>
	 * corresponding to the chosen index.
	 */
	public IlvRasterProperties getRasterProperties(int index) {
		return (IlvRasterProperties) rasterProperties.get(index);
	}

	/**
	 * Gets the upper left coordinates of the <code>Raster</code>
	 * corresponding to the chosen index.
	 */
	protected IlvCoordinate getUpperLeftCorner(int imageIndex) {
		IlvRasterProperties props = getRasterProperties(imageIndex);
		return new IlvCoordinate(props.getX(), props.getY());
	}

	/**
	 * Returns the number of images contained in this reader.
	 */
	public int getImageCount() {
		return rasterProperties.size();
	}

	/**
	 * Returns the maximum number of intervals to use to determine the location
	 * of the image from the pixel coordinates to the GIS coordinates
	 * transformation. Default is 16.
	 */
	public int getMaximumIntervalsForDeterminingImageLocation() {
		return maxIntervals;
	}

	/**
	 * Sets the maximum number of intervals to use to determine the location of
	 * the image from the pixel coordinates to the GIS coordinates
	 * transformation.
	 * 
	 * @param intervals
	 *            The number of intervals to use.
	 */
	public void setMaximumIntervalsForDeterminingImageLocation(int intervals) {
		maxIntervals = intervals;
	}
	
	public boolean isNeedReload()
	{
		return needReload;
	}

	public abstract IlvCoordinateSystem getCoordinateSystem();
}
