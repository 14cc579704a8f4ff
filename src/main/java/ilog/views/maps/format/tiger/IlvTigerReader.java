package ilog.views.maps.format.tiger;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class reads {@link ilog.views.maps.IlvMapFeature IlvMapFeature} objects
 * from a set of TIGER/Line&reg; record files.
 * <p>
 * The records of a TIGER/Line&reg; data set are stored in files that differ
 * by the extension .rtN (or .RTN). This reader uses the following ones:
 * <ul>
 * <li> 1  Basic data records
 * <li> 2  The shape coordinate points
 * <li> 7  Landmark features
 * <li> 8  Landmark and polygon cross references
 * <li> 9  Key geographic locations
 * <li> I  Polygon records
 * </ul>
 * All these files must have the same path and root name.
 * Line, area and point features are returned.
 */
public class IlvTigerReader
    implements IlvMapRegionOfInterestIterator,
               IlvPersistentObject {

     /**  Basic record, Type One */
    private IlvTigerRT1BasicDataReader basicDataReader;
     /**  Shape points, type two */
    private IlvTigerRT2CoordinatesReader coordinatesReader;
     /**  Landmark cross references */
    private IlvTigerRT8LandmarksReader landmarksReader;
     /**  Key locations */
    private IlvTigerRT9KeyLocationsReader keyLocationsReader;
     /**  Landmark attribute records */
    private IlvTigerRT7LandmarkPropertiesReader landmarkPropertiesReader;
    /** Polygon reader */
    private IlvTigerRTIPolygonReader polygonReader;

    /**
     * Set only for readers built from a path. URL-based readers keep it null unless they copy it
     * from a parent.
     */
    private String fileName;
    /** Edge Geometry, By edge id */
    private Hashtable geometriesById;
    /** Attributes, by edge id */
    private Hashtable featuresById;
    /** a set of polygon id to IlvMapFeature entries */
    private Hashtable areasById;
    private IlvTigerFeatureClass featureClass;
    private boolean areasEnabled        = true;
    private boolean pointsEnabled       = true;
    private boolean polysEnabled        = true;
    private Vector areaFeatures;
    private Vector pointFeatures;
    private Vector lineFeatures;
    private int areaIndex;
    private int lineIndex;
    private int pointIndex;
    private Rectangle2D.Double latLonBounds;
    private Rectangle2D.Double regionOfInterest;
    /**
     * Parent reader when this one was made by deriveReader or read with "reference". It owns the
     * shared tables.
     */
    private IlvTigerReader become;
    private URL url;
    /**
     * Shared by all instances and created lazily. The unsynchronized check can build it more than
     * once, with equal results.
     */
    private static IlvGeographicCoordinateSystem geographicCoordinateSystem;

    /**
     * Cached Class objects filled lazily through classForName, used for identity comparisons.
     */
    static Class pointClass;
    static Class areaClass;
    static Class lineClass;
    static Class stringAttributeClass;
    static Class integerAttributeClass;
    static Class doubleAttributeClass;

    /**
     * Constructor.
     * @param fileName The file name, e.g. $ILOVIEWSDIR/data/tiger/th44.rt1.
     */
    public IlvTigerReader(String fileName) {
        this.fileName = fileName;
        loadFromFile();
    }

    /**
     * Constructor.
     * @param dataURL The URL of the file, e.g. $ILOVIEWSDIR/data/tiger/th44.rt1.
     */
    public IlvTigerReader(URL dataURL) throws IOException {
        url = dataURL;
        loadFromUrl();
    }

    private void loadFromFile() {
        // Missing RT1 and RT2 files are tolerated here. A missing RT1 is reported by its own
        // reader, and a null coordinatesReader leads to a NullPointerException in loadRecords.
        basicDataReader = new IlvTigerRT1BasicDataReader(fileName);
        try {
            coordinatesReader = new IlvTigerRT2CoordinatesReader(fileName);
        } catch (IOException e) {
        }
        geometriesById = null;
        featuresById = null;
        areasById = null;
        areaFeatures = null;
        lineFeatures = null;
        pointFeatures = null;

        areasEnabled = true;
        polysEnabled = true;
        pointsEnabled = true;
        latLonBounds = null;
        become = null;
        keyLocationsReader = new IlvTigerRT9KeyLocationsReader(fileName);
        landmarksReader = new IlvTigerRT8LandmarksReader(fileName);
        landmarkPropertiesReader = new IlvTigerRT7LandmarkPropertiesReader(fileName);
        try {
            // A missing polygon file leaves polygonReader null, and loadRecords then fails when it
            // builds areas.
            polygonReader = new IlvTigerRTIPolygonReader(fileName);
        } catch (IOException e) {
        }
    }

    /**
     * Unlike loadFromFile, any missing companion file makes this throw.
     */
    private void loadFromUrl() throws IOException {
        coordinatesReader = new IlvTigerRT2CoordinatesReader(url);
        basicDataReader = new IlvTigerRT1BasicDataReader(url);
        geometriesById = null;
        featuresById = null;
        areasById = null;
        areaFeatures = null;
        lineFeatures = null;
        pointFeatures = null;

        areasEnabled = true;
        polysEnabled = true;
        pointsEnabled = true;
        latLonBounds = null;
        become = null;
        keyLocationsReader = new IlvTigerRT9KeyLocationsReader(url);
        landmarksReader = new IlvTigerRT8LandmarksReader(url);
        landmarkPropertiesReader = new IlvTigerRT7LandmarkPropertiesReader(url);
        polygonReader = new IlvTigerRTIPolygonReader(url);
    }

    /**
     * Constructor.
     * @param is The input stream from which to read the persistent reader.
     */
    public IlvTigerReader(IlvInputStream is) {
        // Each persisted form is tried in turn and a missing field is ignored. A path entry and a
        // url entry would both load, and the later one wins.
        try {
            this.fileName = is.readString("fileName");
            loadFromFile();
        } catch (IlvFieldNotFoundException ex) {
        } catch (IlvReadFileException ex) {
        }
        try {
            String maybeURL = is.readString("url");
            url = new URL(maybeURL);
            loadFromUrl();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IlvFieldNotFoundException ex) {
        } catch (IlvReadFileException ex) {
        }

        // Try to read the parent reader
        //
        try {
            become = (IlvTigerReader) is.readPersistentObject("reference");
            String fcCode = is.readString("fcCode");
            String fcName = is.readString("fcName");
            featureClass = new IlvTigerFeatureClass(fcName,
                                                    fcCode);
            // copyFromParent runs before the flags are read, so the flags override only the
            // defaults. A missing "fcCode" skips the flags and keeps whatever an earlier load set.
            copyFromParent();
            pointsEnabled = is.readBoolean("points");
            areasEnabled = is.readBoolean("areas");
            polysEnabled = is.readBoolean("polys");
        } catch (IlvReadFileException ex) {
        }

        // Try to read the region of interest
        //
        try {
            Rectangle2D.Double roi = new Rectangle2D.Double();
            roi.x = is.readDouble("x");
            roi.y = is.readDouble("y");
            roi.width = is.readDouble("width");
            roi.height = is.readDouble("height");
            regionOfInterest = roi;
        } catch (IlvReadFileException ex) {
        }
    }

    // Private constructor used by deriveReader: creates a reader
    // sharing the data of its parent.
    //
    private IlvTigerReader(IlvTigerReader become,
                           IlvTigerFeatureClass featureClass,
                           Class mapClass) {

        this.featureClass = featureClass;
        this.become = become;
        copyFromParent();
        // Exactly one kind is enabled, by identity of the given class. A class not in this list
        // enables none and the reader returns no features.
        pointsEnabled = mapClass == (pointClass != null ? pointClass : (pointClass = classForName("ilog.views.maps.geometry.IlvMapPoint")));
        areasEnabled = mapClass == (areaClass != null ? areaClass : (areaClass = classForName("ilog.views.maps.geometry.IlvMapArea")));
        polysEnabled = mapClass == (lineClass != null ? lineClass : (lineClass = classForName("ilog.views.maps.geometry.IlvMapLineString")));

    }

    // Loads the records of the parent reader and copies the
    // data that is shared with it.
    //
    private void copyFromParent() {
        try {
            // The parent is loaded first so that its tables are not null when they are shared. If
            // loading fails, the failure is printed and null tables are copied.
            become.loadRecords();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.fileName = become.fileName;
        this.url = become.url;
        // A derived reader never reads files itself, so it drops its file readers. The feature
        // lists are rebuilt per reader by its own filter.
        coordinatesReader = null;
        basicDataReader = null;

        featuresById = become.featuresById;
        geometriesById = become.geometriesById;
        areasById = become.areasById;
        latLonBounds = become.latLonBounds;

        lineFeatures = null;
        areaFeatures = null;
        pointFeatures = null;

        keyLocationsReader = become.keyLocationsReader;
        landmarksReader = become.landmarksReader;
        landmarkPropertiesReader = become.landmarkPropertiesReader;
        polygonReader = null;
    }

    protected String getFileName() {
        return fileName;
    }

    protected URL getURL() {
        return url;
    }

    /**
     * Resets the current reader and sets the feature class to be read by future iterator.
     * @param featureClass The new feature class filter. Can be <code>null</code>
     * if this filter must be removed.
     */
    public void setFeatureClassFilter(IlvTigerFeatureClass featureClass) {
        this.featureClass = featureClass;
        // Only a reader with areas disabled pushes the filter down to its file reader. A derived
        // reader has no basicDataReader and relies on recordMatches alone.
        if (!areasEnabled && basicDataReader != null) {
            basicDataReader.setFeatureClassFilter(featureClass);
        }
        if (featuresById != null) {
            dispose();
        }
    }

    public IlvTigerReader deriveReader(IlvTigerFeatureClass featureClass,
                                       Class mapClass) {
        return new IlvTigerReader(this,
                                  featureClass,
                                  mapClass);
    }

    /**
     * Tests whether or not a record matches the feature class filter
     * of this reader.
     * @param attrs The data record to be tested.
     */
    public boolean recordMatches(IlvFeatureAttributeProperty attrs) {
        if (attrs == null) {
            return false;
        } else if (featureClass != null) {
            // Prefix match on CFCC, for example code "A4" matches "A41". A CFCC shorter than the
            // code throws StringIndexOutOfBoundsException.
            String code = featureClass.getCode();
            return IlvStringAttribute.StringValue(attrs,
                                                  "CFCC").substring(0,
                                                                    code.length()).equals(code);
        } else {
            return true;
        }
    }

    /**
     * Returns the next feature, or <code>null</code> if there is no more
     * features to load.
     * @return The map feature.
     */
    public IlvMapFeature getNextFeature() throws IOException {

        // Read records if not read yet
        //
        if (featuresById == null) {
            // Records load once. The lists below are built lazily in the order lines, then areas,
            // then points, and each list is built only after the one before it is used up.
            loadRecords();
        }

        //
        // Correlate line, areas and points with their attributes
        // ------------------------------------------------
        if (polysEnabled &&
            lineFeatures == null) {
            // Build line features
            //
            lineIndex = 0;
            buildLineFeatures();
        }
        // lineFeatures is non-null here only when polysEnabled, because of the check above. The
        // same holds for areas and points below.
        if (polysEnabled &&
            lineIndex < lineFeatures.size()) {
            return (IlvMapFeature)lineFeatures.get(lineIndex++);
        } else if (areasEnabled &&
                   areaFeatures == null) {
            areaIndex = 0;
            buildAreaFeatures(areasById);
        }
        if (areasEnabled &&
            areaIndex < areaFeatures.size()) {
            return (IlvMapFeature)areaFeatures.get(areaIndex++);
        } else if (pointsEnabled &&
                   pointFeatures == null) {
            pointIndex = 0;
            buildPointFeatures();
        }

        if (pointsEnabled &&
            pointIndex < pointFeatures.size()) {
            return (IlvMapFeature)pointFeatures.get(pointIndex++);
        }
        return null;
    }

    /**
     * Reads every RT1 record with its RT2 geometry into tables keyed by TLID, then builds the
     * areas. Bounds are collected in degrees and converted to radians at the end.
     */
    private void loadRecords() throws IOException {

        if (featuresById != null) {
            return;
        }

        featuresById = new Hashtable();
        geometriesById = new Hashtable();
        Rectangle2D.Double bbox = new Rectangle2D.Double();
        // Read geometries and put them into a hash table
        //
        latLonBounds = null;

        while (basicDataReader.hasNext()) {
            IlvFeatureAttributeProperty attrs;
            basicDataReader.next();
            attrs = basicDataReader.read();
            Integer edgeID =
                new Integer(IlvIntegerAttribute.IntValue(attrs,
                                                         "TLID"));
            featuresById.put(edgeID,
                             attrs);

            // Read the geometry of the basic record
            //
            IlvMapLineString geometry =
                coordinatesReader.makeGeometry(attrs);
            geometriesById.put(edgeID,
                               geometry);

            // bbox is reused for each record. The first record seeds latLonBounds so that an empty
            // default rectangle at (0,0) is never merged in.
            geometry.getBounds(bbox);
            if (latLonBounds == null) {
                latLonBounds = new Rectangle2D.Double(bbox.x,
                                                      bbox.y,
                                                      bbox.width,
                                                      bbox.height);
            } else {
                latLonBounds.add(bbox);
            }

        }

        //
        // Construct a set of polygons.
        //
        areasById = polygonReader.buildAreas(geometriesById);

        // latLonBounds is in degrees, so we need to convert it to radians
        if (latLonBounds != null) {
            // Width and height scale linearly, so converting them on their own is exact, for
            // example 180 degrees becomes pi.
            latLonBounds.setFrame(Math.toRadians(latLonBounds.x),
                                  Math.toRadians(latLonBounds.y),
                                  Math.toRadians(latLonBounds.width),
                                  Math.toRadians(latLonBounds.height));
        }
    }

    private void buildLineFeatures() {

        if (lineFeatures != null) {
            return;
        }
        lineFeatures = new Vector();
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        Enumeration keys = featuresById.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            IlvFeatureAttributeProperty feature =
                                        (IlvFeatureAttributeProperty)featuresById.get(key);
            if (recordMatches(feature)) {
                IlvMapLineString geom =
                    (IlvMapLineString)geometriesById.get(key);

                // Test for the geometry. Take it out if it is not
                // in the region of interest
                //
                if (regionOfInterest != null) {
                    geom.getBounds(bounds);
                    // A horizontal or vertical chain has a zero height or width; it is widened
                    // slightly, as points are, to give intersects a non-empty rectangle.
                    bounds.setFrame(bounds.getX(),
                                    bounds.getY(),
                                    Math.max(bounds.getWidth(), 1.e-10),
                                    Math.max(bounds.getHeight(), 1.e-10));
                    if (!regionOfInterest.intersects(bounds)) {
                        continue;
                    }
                }

                IlvMapFeature ft = new IlvMapFeature();
                ft.setGeometry(geom);

                ft.setCoordinateSystem(getCoordinateSystem());
                ft.setAttributeInfo(((IlvAttributeProperty) feature).getInfo());
                ft.setAttributes(feature);
                lineFeatures.add(ft);
            }
        }
    }

    private void buildPointFeatures() {
        if (pointFeatures != null) {
            return;
        }
        pointFeatures = new Vector();
        Rectangle2D bounds = new Rectangle2D.Double();

        // Scan the landmark properties, and get their locations.
        //
        Enumeration landmarkIds = landmarkPropertiesReader.keys();
        while (landmarkIds.hasMoreElements()) {
            Integer id = (Integer)landmarkIds.nextElement();

            IlvFeatureAttributeProperty attrs =
                                        landmarkPropertiesReader.getProperties(id);
            if (recordMatches(attrs)) {
                IlvMapFeature feature = new IlvMapFeature();

                // Build the feature point from the landmark location;
                // landmarks without a location are skipped.
                //
                double longitude, latitude;
                longitude = IlvDoubleAttribute.DoubleValue(attrs,
                                                           "LALONG");
                latitude = IlvDoubleAttribute.DoubleValue(attrs,
                                                          "LALAT");
                if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
                    continue;
                }
                IlvMapPoint point = new IlvMapPoint(new IlvCoordinate(longitude,
                                                                      latitude));

                // Test for the geometry. Take it out if it is not
                // in the region of interest
                //
                if (regionOfInterest != null) {
                    point.getBounds(bounds);
                    // A point has zero size, so it is widened slightly to give intersects a
                    // non-empty rectangle.
                    bounds.setFrame(bounds.getX(),
                                    bounds.getY(),
                                    1.e-10,
                                    1.e-10);
                    if (!regionOfInterest.intersects(bounds)) {
                        continue;
                    }
                }

                feature.setGeometry(point);
                feature.setCoordinateSystem(getCoordinateSystem());
                IlvAttributeProperty props = (IlvAttributeProperty) attrs;
                feature.setAttributeInfo(props.getInfo());
                feature.setAttributes(attrs);
                pointFeatures.add(feature);
            }
        }
    }

    private void buildAreaFeatures(Hashtable areas) {
        if (areaFeatures != null) {
            return;
        }
        areaFeatures = new Vector();

        Rectangle2D.Double bounds = new Rectangle2D.Double();
        Enumeration keys = areas.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // An area is emitted only when a key location or a landmark gives it attributes. Areas
            // with no attributes are dropped.
            IlvFeatureAttributeProperty feature =
                                        keyLocationsReader.getProperties(key);
            // No key location was found. Now look for a landmark that
            // uses the polygon id.
            //
            if (feature == null) {
                Integer landId = landmarksReader.getLandId(key);
                if (landId != null) {
                    feature = landmarkPropertiesReader.getProperties(landId);
                }
            }

            if (feature != null &&
                recordMatches(feature)) {
                // The shared feature from areasById is changed in place, so readers that share the
                // table see the latest attributes.
                IlvMapFeature cplx = (IlvMapFeature)areas.get(key);

                // Test for the geometry. Take it out if it is not
                // in the region of interest
                //
                if (regionOfInterest != null) {
                    cplx.getGeometry().getBounds(bounds);
                    if (!regionOfInterest.intersects(bounds)) {
                        continue;
                    }
                }

                IlvAttributeProperty props = (IlvAttributeProperty) feature;
                cplx.setAttributeInfo(props.getInfo());

                cplx.setCoordinateSystem(getCoordinateSystem());

                cplx.setAttributes(feature);
                areaFeatures.add(cplx);
            }
        }
    }

    public boolean isGeoreferenced() {
        return true;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        if (geographicCoordinateSystem == null) {
            // NAD83 datum on the GRS 1980 ellipsoid with zero shift, in degrees.
            IlvHorizontalShiftDatum datum = new IlvHorizontalShiftDatum("NAD83",// name
                                                                        "Global Definition",// domain
                                                                        new IlvEllipsoid(6378137,// Semi major axis
                                                                                         IlvEllipsoid.ESFromFlattening(0.003352810681182319),// First eccentricity squared
                                                                                         "GRS 1980",// name
                                                                                         ""),
                                                                        0,// X value of center of displacement in geocentric coordinates system.
                                                                        0,// Y value of center of displacement in geocentric coordinates system.
                                                                        0);// Z value of center of displacement in geocentric coordinates system.
            geographicCoordinateSystem =
                new IlvGeographicCoordinateSystem("TIGER",
                                                  datum,
                                                  IlvMeridian.GREENWICH,
                                                  IlvAngularUnit.DEGREE,
                                                  IlvLinearUnit.METER);
        }
        return geographicCoordinateSystem;
    }

    /**
     * latLonBounds is in radians once loading has finished, so these corners are in radians too.
     */
    public IlvCoordinate getUpperLeftCorner() {
        if (latLonBounds != null) {
            return new IlvCoordinate(latLonBounds.getMinX(),
                                     latLonBounds.getMaxY());
        }
        return null;
    }

    public IlvCoordinate getLowerRightCorner() {
        if (latLonBounds != null) {
            return new IlvCoordinate(latLonBounds.getMaxX(),
                                     latLonBounds.getMinY());
        }
        return null;
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultFeatureRenderer();
    }

    /**
     * Indicates that the iteration is finished. Used to make sure file channels
     * are closed properly.
     */
    public void dispose() {
        // Clears the built lists so the next iteration rebuilds them with the current filter. The
        // file readers are released, so loading again after this fails for a reader that has not
        // yet loaded its records.
        areaFeatures = null;
        lineFeatures = null;
        pointFeatures = null;
        if (basicDataReader != null) {
            try {
                basicDataReader.close();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        polygonReader = null;
        basicDataReader = null;
        coordinatesReader = null;
    }

    /**
     * Replaces any .rtN or .RTN suffix with the requested type, trying lowercase first and then
     * uppercase. The path must form a valid URL, for example "file:/d/th44.rt1" with 'i' gives
     * "file:/d/th44.rti".
     */
    static BufferedReader openReaderFromPath(String name,
                                             char type) throws IOException {
        // lastIndexOf finds the final occurrence, so a ".rt" earlier in the path is kept.
        int dotIndex = name.lastIndexOf(".rt");
        if (dotIndex == -1) {
            dotIndex = name.lastIndexOf(".RT");
        }
        if (dotIndex != -1) {
            name = name.substring(0,
                                  dotIndex);
        }
        URL url = new URL(name + ".rt" + Character.toLowerCase(type));
        BufferedReader reader;
        InputStream is;
        try {
            is = url.openStream();
        } catch (IOException ex) {
            url = new URL(name + ".RT" + Character.toUpperCase(type));
            is = url.openStream();
        }
        reader = new BufferedReader(new InputStreamReader(is));
        return reader;
    }

    static BufferedReader openReaderFromUrl(URL url,
                                            char type) throws IOException {
        String name = url.toExternalForm();
        int dotIndex = name.lastIndexOf(".rt");
        if (dotIndex == -1) {
            dotIndex = name.lastIndexOf(".RT");
        }
        if (dotIndex != -1) {
            name = name.substring(0,
                                  dotIndex);
        }
        url = new URL(name + ".rt" + Character.toLowerCase(type));
        BufferedReader reader;
        InputStream is;
        try {
            is = url.openStream();
        } catch (IOException ex) {
            url = new URL(name + ".RT" + Character.toUpperCase(type));
            is = url.openStream();
        }
        reader = new BufferedReader(new InputStreamReader(is));
        return reader;

    }

    /**
     * Parses a line of a TIGER record file of the given type into
     * its attributes.
     */
    static IlvFeatureAttributeProperty parseRecord(String line,
                                                   char type) {
        IlvTigerDataDictionnary.DictionnaryElement[] description =
                                                    IlvTigerDataDictionnary.getRecordDescription(type);
        IlvFeatureAttribute[] attributes =
                              new IlvFeatureAttribute[description.length];
        for (int i = 0; i < description.length; i++) {
            // A negative start position marks a field with no place in this record type, and it
            // stays null.
            if (description[i].getStartPos() >= 0) {
                String strVal =
                    line.substring(description[i].getStartPos(),
                                   description[i].getEndPos()).trim();
                if (description[i].getClassType() == (stringAttributeClass != null ? stringAttributeClass : (stringAttributeClass = classForName("ilog.views.maps.attribute.IlvStringAttribute")))) {
                    if (strVal.trim().length() != 0) {
                        attributes[i] = new IlvStringAttribute(strVal);
                    }
                }

                else if (description[i].getClassType() == (integerAttributeClass != null ? integerAttributeClass : (integerAttributeClass = classForName("ilog.views.maps.attribute.IlvIntegerAttribute")))) {
                    strVal = strVal.trim();
                    if (strVal.length() != 0) {
                        // A non-numeric integer field throws NumberFormatException, which ends the
                        // caller's read loop.
                        Integer iVal = new Integer(strVal);
                        attributes[i] =
                                new IlvIntegerAttribute(iVal.intValue());
                    }
                }
                else if (description[i].getClassType() == (doubleAttributeClass != null ? doubleAttributeClass : (doubleAttributeClass = classForName("ilog.views.maps.attribute.IlvDoubleAttribute")))) {
                    strVal = strVal.trim();
                    double number = Double.NaN;
                    if (strVal.length() != 0) {
                        // Double fields are stored as whole millionths, for example "-71412345"
                        // gives -71.412345. A blank double field becomes NaN, which
                        // buildPointFeatures uses to skip landmarks.
                        number = Double.parseDouble(strVal) / 1000000.;
                    }
                    attributes[i] = new IlvDoubleAttribute(number);
                }
            }
        }

        return new IlvFeatureAttributeProperty(IlvTigerDataDictionnary.getAttributeInfo(type),
                                               attributes);

    }

    /**
     * Rewinds only the iteration. The built lists and the filter are kept.
     */
    public void restart() {
        areaIndex = 0;
        pointIndex = 0;
        lineIndex = 0;
    }

    /**
     * Sets the region of interest. The coordinates are given in radians
     * and stored in degrees.
     */
    public void setRegionOfInterest(double x1,
                                    double y1,
                                    double x2,
                                    double y2) {
        // Stored in degrees to match the geometry coordinates, and normalized so that corners
        // given in any order give a non-negative size.
        regionOfInterest = new Rectangle2D.Double(Math.toDegrees(Math.min(x1,
                                                                          x2)),
                                                  Math.toDegrees(Math.min(y1,
                                                                          y2)),
                                                  Math.toDegrees(Math.abs(x2 -
                                                                          x1)),
                                                  Math.toDegrees(Math.abs(y2 -
                                                                          y1)));
    }

    /**
     * Get the latitude/longitude bounds of the current file, in radians.
     */
    public Rectangle2D getLatLonBounds() {
        if (latLonBounds == null) {
            try {
                loadRecords();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return latLonBounds;
    }

    public void write(IlvOutputStream os) throws IOException {
        // A derived reader saves only a reference to its parent plus its filter. Only the root
        // reader saves its source. featureClass must be non-null here.
        if (become != null) {
            os.write("reference",
                     become);
            os.write("fcCode",
                     featureClass.getCode());
            os.write("fcName",
                     featureClass.getName());
            os.write("points",
                     pointsEnabled);
            os.write("areas",
                     areasEnabled);
            os.write("polys",
                     polysEnabled);
        } else if (fileName != null) {
            os.write("fileName",
                     fileName);
        } else if (url != null) {
            os.write("url",
                     url.toExternalForm());
        }

        if (regionOfInterest != null) {
            os.write("x",
                     regionOfInterest.x);
            os.write("y",
                     regionOfInterest.y);
            os.write("width",
                     regionOfInterest.width);
            os.write("height",
                     regionOfInterest.height);
        }
    }

    /**
     * Translates the fully qualified name of a class into a Class
     * instance. This method calls <code>Class.forName</code> and converts
     * <code>ClassNotFoundException</code>s into <code>NoClassDefFoundError</code>s.
     * @param className The fully qualified class name.
     */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * Unchecked generic cast that lets any Throwable be rethrown without declaring it. The return
     * type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x)
        throws T {
        throw (T)x;
    }

}
