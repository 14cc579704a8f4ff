package ilog.views.maps.format;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.format.cadrg.IlvCADRGFrameReader;
import ilog.views.maps.format.dted.IlvDTEDReader;
import ilog.views.maps.format.midmif.IlvMIDMIFReader;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.File;
import java.io.IOException;

/**
 * Allows a map of data to be rendered to a given manager with an
 * appropriate <code>IlvCoordinateSystem</code>.
 * <p>
 * The following code shows how a map of data can be loaded in a given manager:
 * <pre>
 * IlvMapLoader loader = new IlvMapLoader(manager);
 * loader.load("../data/cls.shp");
 * </pre>
 * This code loads the <code>../data/cls.shp</code> shape-file data into
 * <code>manager</code>. Instances of <code>IlvGraphic</code> are constructed
 * with a default renderer that depends on the data source: shape-files have an
 * external dbf-file containing the attributes associated with the data.
 * <pre>
 * IlvMapLoader loader = new IlvMapLoader(manager);
 * loader.setInsertionLayer(new IlvManagerLayer(manager));
 * loader.load("../data/cities Iraq/GTOPO30_N40E060.dt0");
 * </pre>
 * This example illustrates how to use a different layer than the top layer to
 * insert the objects.
 */

public class IlvMapLoader {

	private IlvManager manager;
	private IlvManagerLayer insertionLayer = null;
	private boolean attachingAttributes = true;
	private IlvCoordinateSystem defaultCoordinateSystem = null;

	/**
	 * Constructs an <code>IlvMapLoader</code> rendering a map of data in
	 * <code>manager</code>.
	 */
	public IlvMapLoader(IlvManager manager) {
		this.manager = manager;
	}

	/**
	 * Called to load the data file named <code>fileName</code> in this
	 * <code>IlvMapLoader</code>'s manager.
	 * 
	 * @return One more than the number of features read.
	 * @throws IOException If some IO problem occurs (such as an ill-formatted
	 *                     data or a non-supported format).
	 */
	public int load(String fileName)
		throws IOException {
		IlvMapFeatureIterator iter = makeFeatureIterator(fileName);
		if (iter == null)
			throw new IlvMapFormatException("Unknown file format");
		int n = load(iter);
		iter.dispose();
		return n;
	}

	/**
	 * Called to load the data produced by <code>iterator</code> in this
	 * <code>IlvMapLoader</code>'s manager.
	 * 
	 * @return One more than the number of features read.
	 * @throws IOException If some IO problem occurs (such as an ill-formatted
	 *                     data or a non-supported format).
	 */
	public int load(IlvMapFeatureIterator iterator)
		throws IOException {
		return load(iterator, iterator.getDefaultFeatureRenderer());
	}

	/**
	 * Called to load the data produced by <code>iterator</code> in this
	 * <code>IlvMapLoader</code>'s manager with the specified
	 * <code>renderer</code>.
	 * 
	 * @return One more than the number of features read.
	 * @throws IOException If some IO problem occurs (such as an ill-formatted
	 *                     data or a non-supported format).
	 */
	public int load(IlvMapFeatureIterator iterator, IlvFeatureRenderer renderer)
		throws IOException {
		// n is also incremented for the final null feature, so the result is the number of
		// features read plus one. An empty iterator gives 1.
		int n = 0;
		// Read once. When false, every feature receives defaultCoordinateSystem, possibly null,
		// before the transformation is built.
		boolean current = iterator.isGeoreferenced();
		IlvGraphic object;
		IlvCoordinateSystem mapManagerCs = IlvCoordinateSystemProperty
			.GetCoordinateSystem(manager);
		IlvCoordinateTransformation currentTransform = null;
		while (true) {
			IlvMapFeature feature = iterator.getNextFeature();
			n++;
			if (feature == null)
				break;
			try {
				if (current == false) { // Set the coordinate system to the
										// default one
					feature.setCoordinateSystem(defaultCoordinateSystem);
				}
				// Built only from the first feature's coordinate system and reused for every later
				// feature. If that first attempt throws, n is already past 1 and later features
				// are rendered with a null transformation.
				if (n == 1) { // Create the transformation from this
								// coordinate system
					currentTransform = IlvCoordinateTransformation.CreateTransformation(
							feature.getCoordinateSystem(),
							mapManagerCs);
					
				}
				object = renderer.makeGraphic(feature, currentTransform);
				
				if (object != null) {
					// A copy of the feature's attribute property is attached, not the property
					// object itself.
					if (this.attachingAttributes && feature.getAttributes() != null)
						object.setNamedProperty(feature.getAttributes().copy());
					// Without an insertion layer, objects go through the manager's default
					// addObject.
					if (insertionLayer != null)
						manager.addObject(object, insertionLayer.getIndex(), false);
					else
						manager.addObject(object, false);					
				}				
			} catch (IlvCoordinateTransformationException ex) {
			} catch (IlvMapRenderException ex) {
			}
		}
		return n;
	}

	/**
	 * Makes an feature iterator appropriate for the given file name.
	 * @return The iterator for the map data or <code>null</code> if it is in a 
	 * unknown format. The supported formats are:
	 * <ul>
	 * <li> Shape files: <code>.shp</code> file extension 
	 * and correspondent <code>.dbf </code> file.
	 * <li> DTED map data: <code>dt0</code>, <code>dt1</code>, <code>dt2</code> file extensions.
	 * <li> CADRG map data: The path must contain a <code>rpf</code> directory.
	 * <li> Midmif files: <code>.mif</code> file extension and corresponding <code>.mid</code>
	 * </ul>
	 * @throws IOException If some error occurs.
	 * @see ilog.views.maps.format.shapefile
	 * @see ilog.views.maps.format.midmif
	 * @see ilog.views.maps.format.dted
	 * @see ilog.views.maps.format.cadrg
	 */
	public IlvMapFeatureIterator makeFeatureIterator(String fileName)
		throws IOException {
		// Extension tests ignore case and require more than three characters, so a bare "shp" is
		// not recognized. The shp and mif tests run before the rpf test, so such a file inside an
		// rpf directory is still read as that format.
		int n = fileName.length();
		String nl = fileName.toLowerCase();
		if (n > 3 && fileName.substring(n - 3).toLowerCase().equals("shp"))
			return makeShapeFileIterator(fileName);
		else if (n > 3
			&& fileName.substring(n - 3).toLowerCase().equals("mif"))
			return makeMidMifIterator(fileName);
		else if (nl.indexOf("/rpf/") != -1 || nl.indexOf("\\rpf\\") != -1) {
			return new IlvCADRGFrameReader(fileName, false);
		} else {
			if (n > 3) {
				String ext = fileName.substring(n - 3).toLowerCase();
				if (ext.equals("dt0") 
					|| ext.equals("dt1")
					|| ext.equals("dt2"))
					return new IlvDTEDReader(fileName);
			}
		}
		return null;
	}

	private IlvMapFeatureIterator makeShapeFileIterator(String fileName)
		throws IOException {
		int n = fileName.length();
		String attrFileName;
		// Only an all-lowercase "shp" gives "dbf". Any other case, such as "roads.SHP" or
		// "roads.Shp", gives "roads.DBF".
		if (fileName.substring(n - 3).equals("shp"))
			attrFileName = "dbf";
		else
			attrFileName = "DBF";
		attrFileName = new StringBuffer().append(new String(fileName.substring(0, n - 3))).append(attrFileName).toString();
		// A missing attribute file is not an error; the reader receives null instead.
		if (!new File(attrFileName).exists())
			attrFileName = null;
		return new IlvShapeFileReader(fileName, attrFileName);
	}

	private IlvMapFeatureIterator makeMidMifIterator(String fileName)
		throws IOException {
		int n = fileName.length();
		String attrFileName;
		// Same case rule as for shape files: only "mif" gives "mid", and anything else gives
		// "MID".
		if (fileName.substring(n - 3).equals("mif"))
			attrFileName = "mid";
		else
			attrFileName = "MID";
		attrFileName = new StringBuffer().append(new String(fileName.substring(0, n - 3))).append(attrFileName).toString();
		if (!new File(attrFileName).exists())
			attrFileName = null;
		return new IlvMIDMIFReader(fileName, attrFileName);
	}

	/**
	 * Returns the layer of this <code>IlvMapLoader</code>'s manager where
	 * data is inserted, or <code>null</code> if the data is inserted at the
	 * top layer of the manager.
	 * 
	 * @see #setInsertionLayer(IlvManagerLayer)
	 */
	public final IlvManagerLayer getInsertionLayer() {
		return insertionLayer;
	}

	/**
	 * Sets the <code>insertionLayer</code> in this <code>IlvMapLoader</code>'s manager
	 * where data is inserted.
	 * 
	 * @see #getInsertionLayer()
	 * @throws IllegalArgumentException If <code>insertionLayer</code> does not belong to the
	 * <code>IlvMapLoader</code>'s manager.
	 */
	public void setInsertionLayer(IlvManagerLayer insertionLayer) {
		// A null layer throws NullPointerException here, so insertion cannot be reset to the top
		// layer through this method.
		if (insertionLayer.getManager() != manager)
			throw new IllegalArgumentException(
				"The insertion layer must be in the map loader's manager");
		this.insertionLayer = insertionLayer;
	}

	/**
	 * Configures how data is loaded in this <code>IlvMapLoader</code>.
	 * <p> If <code>attach</code> is <code>true</code> (default value), feature attributes 
	 * are stored in each <code>IlvGraphic</code> inserted into the manager (see <code>IlvFeatureAttributeProperty</code>).
	 * If <code>attach</code> is <code>false</code>, attribute data are not attached to 
	 * <code>IlvGraphic</code> thereby saving memory.
	 * 
	 * @see #isAttachingAttributes()
	 * @see ilog.views.maps.IlvFeatureAttributeProperty
	 */
	public void setAttachingAttributes(boolean attach) {
		attachingAttributes = attach;
	}

	/**
	 * Returns whether or not the current configuration of this
	 * <code>IlvMapLoader</code> allows attaching attributes to inserted <code>IlvGraphic</code>.
	 * @see #setAttachingAttributes(boolean)
	 */
	public boolean isAttachingAttributes() {
		return attachingAttributes;
	}

	/**
	 * Sets the coordinate system assigned to features read from an iterator
	 * that is not georeferenced. By default, it is <code>null</code>.
	 * 
	 * @see #getDefaultCoordinateSystem()
	 */
	public void setDefaultCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
		defaultCoordinateSystem = coordinateSystem;
	}

	/**
	 * Returns the coordinate system assigned to features read from an
	 * iterator that is not georeferenced.
	 * 
	 * @see #setDefaultCoordinateSystem(IlvCoordinateSystem)
	 */
	public IlvCoordinateSystem getDefaultCoordinateSystem() {
		return defaultCoordinateSystem;
	}
}
