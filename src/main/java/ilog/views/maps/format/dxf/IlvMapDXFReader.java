package ilog.views.maps.format.dxf;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicVector;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.dxf.IlvDXFGraphicFactory;
import ilog.views.dxf.IlvDXFReader;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvText;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.projection.IlvToleranceConditionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class IlvMapDXFReader implements IlvMapRegionOfInterestIterator, IlvPersistentObject
{
	/**
	 * The name of the attribute containing the layer name in the
	 * {@link IlvFeatureAttribute} list for each feature in DXF maps.
	 */
	static final String layerName = "Layer";

	private static final String layerNames[] = 
	{ layerName };

	static Class stringAttributeClass;

	/**
	 * stringAttributeClass is still null during static initialization here, so the class is looked
	 * up by name. A missing class becomes a NoClassDefFoundError.
	 */
	private static final Class attributeTypes[] = 
	{ stringAttributeClass != null ? stringAttributeClass
			: (stringAttributeClass = classForName("ilog.views.maps.attribute.IlvStringAttribute")) };

	private static final boolean attributeFlags[] = 
	{ true };

	/**
	 * Shared by every feature: one string attribute named "Layer".
	 */
	static final IlvAttributeInfoProperty layerAttributeInfo = 
		new IlvAttributeInfoProperty(layerNames, attributeTypes, attributeFlags);

	private URL url;
	private transient ArrayList features;
	private transient ArrayList featureLabels;
	private transient HashMap layerNameMap;
	private transient int featureIndex;
	private transient IlvCoordinateSystem coordinateSystem;
	private IlvFeatureClassInformation featureClassInfo;
	private IlvGeometryClassFilter geometryClassFilter;
	private transient Rectangle2D.Double dataBounds;
	private transient Rectangle2D.Double latLonBounds;
	private Rectangle2D.Double regionOfInterest;
	private IlvMapDXFReader referenceReader;
	private Rectangle2D destinationBounds;

	/**
	 * Keys are layer indexes as decimal strings and values are layer names, as filled by
	 * prepareLayer.
	 */
	HashMap getLayerNameMap() throws IOException
	{
		if (layerNameMap == null)
			loadFeatures();
		return layerNameMap;
	}
	
	/** Creates a <code>IlvMapDXFReader</code> for a given url.
	 *  @param url the url of the DXF source
	 */
	public IlvMapDXFReader(URL url)
	{
		this.url = url;
	}
	
	/** Creates a <code>IlvMapDXFReader</code> for a given url.
	 *  @param url the url of the DXF source
	 *  @exception MalformedURLException thrown if url is not valid.
	 */
	public IlvMapDXFReader(String url) throws MalformedURLException
	{
		// A string that is not a URL, such as a plain relative path, is treated as a file path.
		try
		{
			this.url = new URL(url);
		}
		catch(MalformedURLException e)
		{
			this.url = new File(url).toURL();
		}
	}

	/** This constructor is used only for serialization.
	* @see #write
	*/
	public IlvMapDXFReader(IlvInputStream is)
	{
		// Each field group is optional: a missing group leaves its field null. The url is absent
		// when a reference was written.
		try
		{
			String urlString = is.readString("url");
			url = new URL(urlString);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(IlvFieldNotFoundException e) 
		{}
		catch(IlvReadFileException e) 
		{}
		
		try
		{
			referenceReader = (IlvMapDXFReader)is.readPersistentObject("reference");
		}
		catch(IlvReadFileException e) 
		{}
		
		try
		{
			String code = is.readString("fcCode");
			String name = is.readString("fcName");
			featureClassInfo = new IlvFeatureClassInformation(name, code);
		}
		catch(IlvReadFileException e) 
		{}
		
		try
		{
			String fcClass = is.readString("gcClass");
			String gcName = is.readString("gcName");
			geometryClassFilter = new IlvGeometryClassFilter(Class.forName(fcClass), gcName);
		}
		catch(IlvReadFileException e) 
		{}
		catch(ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		try
		{
			Rectangle2D.Double bounds = new Rectangle2D.Double();
			bounds.x = is.readDouble("dx");
			bounds.y = is.readDouble("dy");
			bounds.width = is.readDouble("dwidth");
			bounds.height = is.readDouble("dheight");
			// This goes through the setter so that the projected coordinate system is rebuilt, not
			// just the field.
			setDestinationBounds(bounds);
		}
		catch(IlvReadFileException e)
		{}
		try
		{
			Rectangle2D.Double bounds = new Rectangle2D.Double();
			bounds.x = is.readDouble("x");
			bounds.y = is.readDouble("y");
			bounds.width = is.readDouble("width");
			bounds.height = is.readDouble("height");
			// These values were written from the stored region, so they are already in degrees.
			regionOfInterest = bounds;
		}
		catch(IlvReadFileException e)
		{}
	}

	public void write(IlvOutputStream os) throws IOException
	{
		// The reference takes precedence over the url. The field names must match those read by
		// the stream constructor.
		if (referenceReader != null)
			os.write("reference", referenceReader);
		else if (url != null)
			os.write("url", url.toExternalForm());
		if (featureClassInfo != null)
		{
			os.write("fcCode", featureClassInfo.getCode());
			os.write("fcName", featureClassInfo.getName());
		}
		if (geometryClassFilter != null)
		{
			os.write("gcClass", geometryClassFilter.getFeatureClass().getName());
			os.write("gcName", geometryClassFilter.getName());
		}
		if (destinationBounds != null)
		{
			os.write("dx", destinationBounds.getX());
			os.write("dy", destinationBounds.getY());
			os.write("dwidth", destinationBounds.getWidth());
			os.write("dheight", destinationBounds.getHeight());
		}
		if (regionOfInterest != null)
		{
			os.write("x", regionOfInterest.x);
			os.write("y", regionOfInterest.y);
			os.write("width", regionOfInterest.width);
			os.write("height", regionOfInterest.height);
		}
	}

	/**
	 * Resets the position of the iterator.
	 */
	public void restart()
	{
		try {
			loadFeatures();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadFeatures() throws IOException
	{
		// A derived reader shares the reference's lists rather than copying them, and loads the
		// reference at most once.
		if (referenceReader != null)
		{
			if (referenceReader.features == null)
				referenceReader.loadFeatures();
			features = referenceReader.features;
			featureLabels = referenceReader.featureLabels;
			layerNameMap = referenceReader.layerNameMap;
			featureIndex = 0;
		}
		else
		{
			layerNameMap = new HashMap();
			features = new ArrayList();
			featureLabels = new ArrayList();
			// The factory fills these three collections while the file is read. The manager is
			// only the read target, since addObject does not put the graphics into it.
			MapDXFGraphicFactory graphicFactory = new MapDXFGraphicFactory(layerNameMap,
				features, featureLabels);
			IlvDXFReader reader = new IlvDXFReader();
			reader.getConfigurator().setGraphicFactory(graphicFactory);
			IlvManager manager = new IlvManager();
			reader.read(url.openStream(), manager);
			featureIndex = 0;
	}
	}

	/**
	 * Returns the next feature that lies in the region of interest and
	 * passes the filters, or <code>null</code> when there are no more features.
	 */
	public IlvMapFeature getNextFeature() throws IOException
	{
		if (features == null)
			loadFeatures();
		int length = features.size();
		while (featureIndex < length) 
		{
			IlvMapFeature feature = (IlvMapFeature) features.get(featureIndex);
			feature.setCoordinateSystem(getCoordinateSystem());
			// features and featureLabels are parallel lists: the label at index i is the layer
			// index of feature i.
			String label = (String) featureLabels.get(featureIndex);
			// The index advances before any filtering, so a rejected feature is skipped for good
			// until restart or loadFeatures resets it.
			++featureIndex;
			IlvGraphic graphic = (IlvGraphic) feature.getId();
			if (regionOfInterest != null) {
				IlvCoordinateTransformation ct = IlvCoordinateTransformation
						.CreateTransformation(getCoordinateSystem(), IlvGeographicCoordinateSystem.WGS84);
				// If the transformation throws, the feature is not rejected. It goes on to the
				// class filters as if it were inside the region.
				try {
					
					IlvRect b = graphic.boundingBox();
					Rectangle2D.Double rect = transformBounds(b, ct);
					if (regionOfInterest != null) {
						boolean pointCase = (rect.width == 0. && rect.height == 0.);
						// Rectangle2D.intersects is false whenever the argument has zero width or
						// height, so a point feature has to be tested with contains instead.
						boolean rejectFeature = pointCase ? !regionOfInterest.contains(rect.x, rect.y) : !regionOfInterest.intersects(rect);
						if (rejectFeature) {
							continue;
						}
					}
				} catch (IlvCoordinateTransformationException e) {
					e.printStackTrace();
				}
			}
			
			feature.setAttributeInfo(layerAttributeInfo);
			IlvFeatureAttribute[] attributes = new IlvFeatureAttribute[1];
			// The feature-class code is matched against the layer index as a decimal string, e.g.
			// "0", not the layer name. The attribute value stored is that same index string.
			if ((featureClassInfo == null || label.equals(featureClassInfo.getCode())) &&
				(geometryClassFilter == null || geometryClassFilter.accept(graphic.getClass()))) {
				attributes[0] = new IlvStringAttribute(label);
				feature.setAttributes(new IlvFeatureAttributeProperty(layerAttributeInfo, attributes));
				return feature;
			}
		}
		// Once the list is exhausted, every later call returns null until restart.
		return null;
	}
	
	public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem)
	{
		this.coordinateSystem = coordinateSystem;
	}

	/**
	 * Returns true since this data is georeferenced.
	 * 
	 * @return true.
	 */
	public boolean isGeoreferenced() {
		return true;
	}

	/**
	 * Returns the coordinate system of maps for this reader.
	 * 
	 * @return the coordinate system of this reader.
	 */
	public IlvCoordinateSystem getCoordinateSystem() {
		return coordinateSystem;
	}

	/**
	 * Returns the upper left coordinate of the latitude/longitude bounding box.
	 * 
	 * @return the upper left corner of the latitude/longitude bounding box, or
	 *         <code>null</code> if these bounds have not been computed.
	 */
	public IlvCoordinate getUpperLeftCorner() {
		if (latLonBounds != null)
			return new IlvCoordinate(latLonBounds.getMinX(), latLonBounds
					.getMaxY());
		else
			return null;
	}

	/**
	 * Returns the lower right coordinate of the latitude/longitude bounding
	 * box.
	 * 
	 * @return the lower right corner of the latitude/longitude bounding box, or
	 *         <code>null</code> if these bounds have not been computed.
	 */
	public IlvCoordinate getLowerRightCorner() {
		if (latLonBounds != null)
			return new IlvCoordinate(latLonBounds.getMaxX(), latLonBounds
					.getMinY());
		else
			return null;
	}

	/**
	 * Returns the default feature renderer for this iterator
	 * 
	 * @return the default feature renderer
	 */
	public IlvFeatureRenderer getDefaultFeatureRenderer() {
		return new IlvDXFFeatureRenderer();
	}

	/**
	 * Disposes the reader and releases the loaded features.
	 */
	public void dispose() {
		features = null;
	}
	
	public IlvMapRegionOfInterestIterator deriveReader(IlvFeatureClassInformation featureClass, IlvGeometryClassFilter filterOrClass)
	{
		// With a null url, write emits the reference instead, so a restored reader reads through
		// it.
		IlvMapDXFReader reader = new IlvMapDXFReader((URL)null);
		reader.referenceReader = this;
		reader.setFeatureClassFilter(featureClass);
		reader.setGeometryClassFilter(filterOrClass);
		// The coordinate system object is shared, so its projection keeps reading this reader's
		// bounds. The region of interest is not copied.
		reader.coordinateSystem = coordinateSystem;
		reader.destinationBounds = destinationBounds;
		return reader;
	}

	public void setFeatureClassFilter(IlvFeatureClassInformation featureClass)
	{
		featureClassInfo = featureClass;
	}
	
	public void setGeometryClassFilter(IlvGeometryClassFilter filterOrClass)
	{
		geometryClassFilter = filterOrClass;
	}
	
	/**
	 * Sets the region of interest to use for getNextFeature.
	 * @param minLon the minimum longitude, in radians
	 * @param minLat the minimum latitude, in radians.
	 * @param maxLon the maximum longitude, in radians
	 * @param maxLat the maximum latitude, in radians
	 */
	public void setRegionOfInterest(double minLon, double minLat, double maxLon, double maxLat)
	{
		this.regionOfInterest = new Rectangle2D.Double(
				Math.toDegrees(Math.min(minLon, maxLon)),  
				Math.toDegrees(Math.min(minLat, maxLat)), 
				Math.toDegrees(Math.abs(maxLon-minLon)), 
				Math.toDegrees(Math.abs(maxLat-minLat)));
	}
	
	/**
	 * Returns the bounds of the data transformed into the kernel geographic
	 * coordinate system.
	 * @return the transformed bounds, or <code>null</code> if no data is loaded.
	 */
	public Rectangle2D getLatLonBounds()
	{
		// Computed once. Once dataBounds is set, later calls return the cached latLonBounds even
		// if the coordinate system changes.
		if (dataBounds == null)
		{
			dataBounds = computeDataBounds();
			if (dataBounds != null)
			{
				IlvCoordinateTransformation ct = IlvCoordinateTransformation
						.CreateTransformation(getCoordinateSystem(), IlvGeographicCoordinateSystem.KERNEL);
				try {
					latLonBounds = transformBounds(dataBounds, ct);
				} catch (IlvCoordinateTransformationException e) {
					e.printStackTrace();
				}
			}
		}
		return latLonBounds;
	}
	
	private static Rectangle2D.Double transformBounds(Rectangle2D b, IlvCoordinateTransformation ct) throws IlvCoordinateTransformationException
	{
		IlvCoordinate sc = new IlvCoordinate(b.getX(), b.getY());
		// Each corner's y is negated before transforming, matching the y flip in the projections
		// built by setDestinationBounds and setInternalTransformation. For b=(0,0,10,5) the source
		// corners are (0,0), (10,0), (10,-5) and (0,-5).
		sc.y = -sc.y;
		// tc is the same object as sc, so after the in-place transform it holds the transformed
		// corner.
		IlvCoordinate tc = sc;
		ct.transform(sc, sc);
		IlvCoordinate sc2 = new IlvCoordinate(b.getX()+b.getWidth(), b.getY());
		sc2.y = -sc2.y;
		IlvCoordinate tc2 = sc2;
		ct.transform(sc2, sc2);
		IlvCoordinate sc3 = new IlvCoordinate(b.getX()+b.getWidth(), b.getY()+b.getHeight());
		sc3.y = -sc3.y;
		IlvCoordinate tc3 = sc3;
		ct.transform(sc3, sc3);
		IlvCoordinate sc4 = new IlvCoordinate(b.getX(), b.getY()+b.getHeight());
		sc4.y = -sc4.y;
		IlvCoordinate tc4 = sc4;
		ct.transform(sc4, sc4);
		// All four corners are transformed because a projection can move the extremes away from
		// any single diagonal pair. The result is the axis-aligned box around the four transformed
		// points.
		double minx = Math.min(Math.min(Math.min(tc.x, tc2.x), tc3.x), tc4.x);
		double miny = Math.min(Math.min(Math.min(tc.y, tc2.y), tc3.y), tc4.y);
		double maxx = Math.max(Math.max(Math.max(tc.x, tc2.x), tc3.x), tc4.x);
		double maxy = Math.max(Math.max(Math.max(tc.y, tc2.y), tc3.y), tc4.y);
		return new Rectangle2D.Double(minx, miny, maxx - minx, maxy-miny);
	}
	
	private Rectangle2D.Double computeDataBounds()
	{
		IlvRect r = new IlvRect();
		// Also sets the field. The union stays null when the features are not loaded or the list
		// is empty, and it is in DXF coordinates.
		dataBounds = null;
		if (features != null)
		{
			for(int i = 0; i< features.size(); i++)
			{
				r = ((IlvGraphic) ((IlvMapFeature) features.get(i)).getId()).boundingBox();
				if (dataBounds == null)
					dataBounds = new Rectangle2D.Double(
						r.x, r.y, r.width, r.height);
				else
					dataBounds.add(r);
			}
		}
		return dataBounds;
	}
	
	public void setInternalTransformation(final IlvMathTransform forwardTransform)
	{
		try
		{
			final IlvMathTransform backwardTransform = forwardTransform.getInverse();
			
			IlvProjection p = new IlvProjection(false, true, 0) {

				// Copies share this instance and the transforms it captured.
				public IlvProjection copy() {
					return this;
				}

				// given dxf-based coordinates,
				// output something in lat/lon degrees
				public void forward(IlvCoordinate coord)
						throws IlvToleranceConditionException {
					try {
						IlvCoordinate tc = new IlvCoordinate();
						forwardTransform.transform(coord, tc);
						// there is a flip of axes when we transform
						// from cartesian to cartographic.
						IlvProjectionUtil.invertY(tc);
						
						coord.x = tc.x;
						coord.y = tc.y;
	
					} catch (IlvCoordinateTransformationException e) {
						throw new IlvToleranceConditionException(e.getMessage());
					}
				}

				public void inverse(IlvCoordinate coord)
						throws IlvToleranceConditionException {
					try {
						IlvCoordinate tc = new IlvCoordinate();
						// This mutates the caller's coordinate before the backward transform reads
						// it.
						IlvProjectionUtil.invertY(coord);
						backwardTransform.transform(coord, tc);
						coord.x = tc.x;
						coord.y = tc.y;
					} catch (IlvCoordinateTransformationException e) {
						throw new IlvToleranceConditionException(e.getMessage());
					}
				}

				protected void sForward(IlvCoordinate d)
						throws IlvToleranceConditionException {
					throw new IlvToleranceConditionException("bad access");
				}
			};
			
			// Replaces any coordinate system set by setDestinationBounds. Whichever of the two
			// setters runs last decides the system.
			setCoordinateSystem(new IlvProjectedCoordinateSystem("mytcs", p));
			
		}
		catch(Throwable t)
		{
			// Checked exceptions, such as one from getInverse, propagate unchanged instead of
			// being wrapped.
			throw sneakyThrow(t);
		}
	}
	
	public void setDestinationBounds(Rectangle2D bounds)
	{
		try
		{
			destinationBounds = bounds;
			IlvProjection p = new IlvProjection(false, true, 0) {

				public IlvProjection copy() {
					return this;
				}

				// given destination based coordinates,
				// output dxf based coordinates.
				public void forward(IlvCoordinate coord) {
					// Bounds are read from the fields at each call, not captured, so the
					// projection follows the reader's current data and destination bounds.
					if (dataBounds == null)
						computeDataBounds();
					coord.x = (coord.x - destinationBounds.getX()) * (dataBounds.getWidth()/destinationBounds.getWidth()) + dataBounds.getX();
					// The mapping is linear and flips y. With destination (0,0,100,50) and data
					// (10,20,200,100), forward takes x=50 to 50*2+10=110 and y=50 to 0*2-20=-20.
					// The result is the negated DXF y, so data y 20..120 comes out as -120..-20,
					// the same sign convention transformBounds uses.
					coord.y = (coord.y - destinationBounds.getY()-destinationBounds.getHeight()) * (dataBounds.getHeight()/destinationBounds.getHeight()) - dataBounds.getY() ;
				}

				public void inverse(IlvCoordinate coord) {
					if (dataBounds == null)
						computeDataBounds();
					coord.x = (coord.x - dataBounds.getX()) * (destinationBounds.getWidth()/dataBounds.getWidth()) + destinationBounds.getX();
					// Inverse undoes forward exactly: y=-20 gives (-20+20)*0.5+0+50=50. A zero
					// width or height on either rectangle makes the scale infinite or NaN.
					coord.y = (coord.y + dataBounds.getY()) * (destinationBounds.getHeight()/dataBounds.getHeight()) + destinationBounds.getY() + destinationBounds.getHeight();
				}

				protected void sForward(IlvCoordinate d)
						throws IlvToleranceConditionException {
					throw new IlvToleranceConditionException("bad access");
				}
			};
			
			setCoordinateSystem(new IlvProjectedCoordinateSystem("mypcs", p));
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	static Class classForName(String name)
	{
		// Turns the checked exception into an Error so the method can be used in a static
		// initializer.
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	private static final class MapDXFGraphicFactory implements IlvDXFGraphicFactory
	{
		final HashMap layerNames;
		final ArrayList features;
		final ArrayList featureLabels;
		static int angleStep = 5;
		
		public MapDXFGraphicFactory(HashMap layerNames, ArrayList features, ArrayList featureLabels)
		{
			this.layerNames = layerNames;
			this.features = features;
			this.featureLabels = featureLabels;
		}
		
		/**
		 * Method which is called by the reader to add an object.
		 * @param grApp The object to be added.
		 * @param manager This manager is set in the configurator of the reader.
		 * @param layerIndex The index of the layer where the object is added.
		 */
		public void addObject(IlvGraphic grApp, IlvManager manager, int layerIndex)
		{
			IlvMapFeature feature = new IlvMapFeature();
			feature.setId(grApp);
			features.add(feature);
			// The label's format must match the keys prepareLayer puts in layerNames. Both lists
			// grow together, so indexes stay aligned.
			featureLabels.add("" + layerIndex);
		}
		
		/**
		 * Method which is called by the reader to add an object to a
		 * IlvGraphicBag.
		 * @param grApp The new object.
		 * @param bag The IlvGraphicBag where the element is added.
		 */
		public void addObject(IlvGraphic grApp, IlvGraphicBag bag)
		{
			System.err.println("adding object " +
				grApp + " into " + bag + " is not supported ");
		}
		
		/**
		 * Prepares the next layer in the manager.
		 * @param manager The manager being filled.
		 * @param name The name of the new layer.
		 */
		public IlvManagerLayer prepareLayer(IlvManager manager, String name)
		{
			// New layers are appended, so the index is the previous count: with two layers the new
			// key is "2".
			int index = manager.getLayersCount();
			manager.addLayer(index);
			manager.setLayerName(index, name);
			layerNames.put("" + index, name);
			return manager.getManagerLayer(index);
		}
		
		/**
		 * Create a point object.
		 * @param point Absolute position of the new point.
		 * @param thickness Thickness of the new point.
		 * @param color Color of the new point.
		 */
		public IlvGraphic createPoint(IlvPoint point,
			float thickness,
			Color color)
		{
			IlvGraphic g = new IlvMapMarker(point);
			g.setProperty("foreground", color);
			g.setProperty("lineWidth", new Float(thickness));
			return g;
		}

		/**
		 * Create a line object.
		 * @param from Absolute position of one end of the line.
		 * @param to Absolute position of the other end of the line.
		 * @param thickness Thickness of the new line.
		 * @param color Color of the new line.
		 */
		public IlvGraphic createLine(IlvPoint from,
			IlvPoint to,
			float thickness,
			Color color)
		{
			IlvPoint[] points = new IlvPoint[2];
			points[0] = from;
			points[1] = to;
			return createPolyline(points, false, false, thickness, color);
		}
		
		/**
		 * Create an arc object.
		 * @param center Absolute position of the arc.
		 * @param radius Radius of the arc.
		 * @param startAngle Angle at which the arc starts.
		 * @param arcAngle Angle of the arc.
		 * @param thickness Thickness of the new arc.
		 * @param color Color of the new arc.
		 */
		public IlvGraphic createArc(IlvPoint center,
			float radius,
			float startAngle,
			float arcAngle,
			float thickness,
			Color color)
		{
			// angleStep must divide 360. With 7 the array would have 51 slots, but the loop would
			// write index 357/7 = 51.
			int numberPoints = 360/angleStep;
			IlvPoint[] points = new IlvPoint[numberPoints];
			// A negative sweep becomes a positive one from the other end: start 90 and arc -30
			// give start 60 and arc 30.
			if (arcAngle < 0.0f)
			{
				startAngle += arcAngle;
				arcAngle = -arcAngle;
			}
			for (int i = 0; i < 360; i += angleStep)
			{ 
				// Samples 360/angleStep points from startAngle to startAngle + arcAngle, each
				// arcAngle/71 apart when angleStep is 5.
				double angle = startAngle + (arcAngle * i)/(360.0f - angleStep);
				points[i/angleStep] = new IlvPoint(
					(float)(center.x + radius * Math.cos(Math.toRadians(angle))),
					(float)(center.y - radius * Math.sin(Math.toRadians(angle))));
			}
			return createPolyline(points, false, false, thickness, color);
		}
		
		/**
		 * Create a circle object.
		 * @param center Absolute position of the circle.
		 * @param radius Radius of the circle.
		 * @param thickness Thickness of the new circle.
		 * @param color Color of the new circle.
		 */
		public IlvGraphic createCircle(IlvPoint center,
			float radius,
			float thickness,
			Color color)
		{
			// 72 vertices, 5 degrees apart, when angleStep is 5.
			int numberPoints = 360/angleStep;
			IlvPoint[] points = new IlvPoint[numberPoints];
			for (int i = 0; i < 360; i += angleStep)
			{
				points[i/angleStep] = new IlvPoint(
					(float)(center.x + radius * Math.cos(Math.toRadians(i))),
					(float)(center.y + radius * Math.sin(Math.toRadians(i))));
			}
			return createPolyline(points, true, false, thickness, color);
		}
		
		/**
		 * Create a polyline object.
		 * @param points [] Position of the polyline points.
		 * @param closed Polyline closed.
		 * @param filled Polyline filled.
		 * @param thickness Thickness of the new polyline.
		 * @param color Color of the new polyline.
		 */
		public IlvGraphic createPolyline(IlvPoint[] points,
			boolean closed,
			boolean filled,
			float thickness,
			Color color)
		{
			IlvGraphic grapher;
			if (filled)
			{
				grapher = new IlvMapGraphicPath(points, true);
			}
			else
			{
				grapher = new IlvMapPolyline(points);
				grapher.setFillOn(true);
			}
			grapher.setProperty("foreground", color);
			grapher.setProperty("lineWidth", new Float(thickness));
			return grapher;
		}
		
		/**
		 * Create a trace object.
		 * @param points [] Position of the trace points.
		 * @param thickness Thickness of the new trace.
		 * @param color Color of the new trace.
		 */
		public IlvGraphic createTrace(IlvPoint[] points,
			float thickness,
			Color color)
		{
			return createPolyline(points, false, false, thickness, color);
		}
		
		/**
		 * Create a solid object.
		 * @param points [] Position of the solid points.
		 * @param thickness Thickness of the new solid.
		 * @param fillColor Color of the new solid.
		 */
		public IlvGraphic createSolid(IlvPoint[] points,
			float thickness,
			Color fillColor)
		{
			return createPolyline(points, true, true, thickness, fillColor);
		}
		
		
		/**
		 * Create a 3DFace object.
		 * @param points [] Position of the 3DFace points.
		 * @param fillColor Fill color of the new 3DFace.
		 */
		public IlvGraphic create3DFace(IlvPoint[] points, Color fillColor)
		{
			return createPolyline(points, false, false, 1.f, fillColor);
		}
		
		
		/**
		 * Create a spline object.
		 * @param points [] Absolute position of the spline points.
		 * @param viewTangents Create also view tangents.
		 * @param thickness Thickness of the new spline.
		 * @param color Color of the new spline.
		 */
		public IlvGraphic createSpline(IlvPoint[] points,
			boolean viewTangents,
			float thickness,
			Color color)
		{
			return createPolyline(points, false, false, thickness, color);
		}
		
		
		/**
		 * Create a text object.
		 * @param anchor Where to anchor the text.
		 * @param text The text value.
		 * @param beginH Where to begin the text.
		 * @param beginV Where to begin the text.
		 * @param font The font to display the text.
		 * @param color The color to display the text.
		 */
		public IlvGraphic createText(IlvPoint anchor,
			String text,
			boolean beginH,
			boolean beginV,
			Font font,
			Color color)
		{
			// The temporary IlvText only measures the text with the font. The map text takes its
			// size from that box.
			IlvText iltext = new IlvText(anchor, text);
			iltext.setFont(font);
			IlvRect textBBox = iltext.boundingBox();
			IlvGraphic ilvtext = new IlvMapGraphicText(textBBox, text);
			ilvtext.setProperty("foreground", color);
			return ilvtext;
		}

		/** Create an dimension object.
		 * @param graphicName The graphic name.
		 * @param dimensionType The dimension type.
		 * @param textPosition Where to place the text inside dimension object.
		 * @param firstLineLocation The first line location.
		 * @param secondLineLocation The second line location.
		 * @param columnLineLocation The column line location.
		 * @param arrow1 First extra arrow point.
		 * @param arrow2 Second extra arrow point.
		 * @param arrow3 Third extra arrow point.
		*/
		public IlvGraphic createDimension(String graphicName,
			short dimensionType,
			IlvPoint textPosition,
			IlvPoint firstLineLocation,
			IlvPoint secondLineLocation,
			IlvPoint columnLineLocation,
			IlvPoint arrow1,
			IlvPoint arrow2,
			IlvPoint arrow3)
		{
			System.err.println("Dimension objects not created");
			return null;
		}

		/** Create an insert object.
		 * @param graphicList The list of graphic objects that will be contained
		 * in the inserted object.
		 * @param name The name of the inserted object.
		 * @param color The color applied to the inserted object.
		 */
		public IlvGraphic createInsert(IlvGraphicVector graphicList,
			String name,
			Color color)
		{
			IlvGraphicSet insert = new IlvMapGraphicSet();
			for(int i=0; i<graphicList.size(); i++)
			{
				insert.addObject(graphicList.elementAt(i), false);
			}
			return insert;
		}

	}
	
}
