package ilog.views.maps.format.shapefile;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.internalutil.IlvRandomAccessDataInput;
import ilog.views.maps.internalutil.IlvRandomAccessURL;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultMultiPointRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * Reads and builds image map source from an ESRI ArcView Shapefile.
 * <p>
 * A shape file consists of a main file with the extension ".shp", which
 * contains a header followed by a sequence of variable length records.
 * Each record contains:
 * <ul>
 * <li>an id (arbitrary number associated with each object)</li>
 * <li> the length of the record</li>
 * <li> the record itself</li>
 * </ul>
 * This class reads the .shp file and a corresponding .shx index file, if
 * one is provided.
 * <p>
 * A .shp file may contain any combination of shape record types since the
 * constructors do not assume that all record types are identical.
 * <p>
 * Each .shx file contains a header record followed by a sequence of fixed
 * length records that contain byte offsets of the records in the .shp file.
 * A .shx file contains all records in the .shp file, in the same record
 * order.
 * <p>
 * You must explicitly call the <code>dispose</code> method when you finished
 * using an instance of <code>IlvSHPReader</code>
 * @see IlvSHPWriter
 */
public class IlvSHPReader implements IlvLookAheadFeatureIterator {

    /**
     * Constructs a shape file reader.
     * <p>
     * The full path name of the file must be specified, and must have a ".shp"
     * extension. Do not use this constructor to
     * specify an <code>URL</code>.
     * @param fileName the name of the shape file to read.
     * @exception IOException if an I/O error occurs.
     * @exception IlvMapFormatException if <code>fileName</code> does not
     * describe an ESRI Shape file.
     */
    public IlvSHPReader(String fileName)
        throws IOException, IlvMapFormatException {
        this(fileName, null);
    }

    /**
     * Constructs a shape file reader with the specified index file.
     * <p>
     * This constructor creates a reader opened on a random access file.
     * <p>
     * The full path name of the file must be specified, and must have a ".shp"
     * extension.
     * @param fileName the name of the shape file to read.
     * @param indexFileName the name of the index file; can be
     * <code>null</code> if no index file is used.
     * @exception IOException if an I/O error occurs.
     * @exception IlvMapFormatException if <code>fileName</code> does not
     * describe an ESRI Shape file.
     */
    public IlvSHPReader(String fileName, String indexFileName)
        throws IOException, IlvMapFormatException {
        // The buffer passed here is 4096 bytes. The input is assigned after the delegating
        // constructor has already parsed the header, so dispose can close it.
        this(new IlvBufferedRandomAccessFile(fileName, 4096));
        input = mapInput.getInput();
        randomAccessInput = (IlvRandomAccessDataInput) input;
        randomAccess = true;
        if (indexFileName != null) {
            shapeIndex = new IlvShapeFileIndex(indexFileName);
        }
    }

    /**
     * Constructs a shape file reader for a URL.
     * <p>
     * The URL resource must point to a .shp file.
     * <p>
     * Remember to call <code>dispose()</code> when you are finished
     * using the shape file reader.
     * @param url the location of the shape file to read.
     * @exception IOException if an I/O error occurs.
     * @exception IlvMapFormatException if <code>url</code> does not
     * describe an ESRI Shape file.
     */
    public IlvSHPReader(URL url)
        throws IOException, IlvMapFormatException {
        this(new IlvRandomAccessURL(url));
        input = mapInput.getInput();
        randomAccessInput = (IlvRandomAccessDataInput) input;
        randomAccess = true;
    }

    /**
     * Constructs a shape file reader for the specified input.
     * @param input the input to use.
     * @exception IOException if an I/O error occurs.
     * @exception IlvMapFormatException if <code>input</code> does not
     * describe an ESRI Shape file.
     */
    public IlvSHPReader(DataInput input)
        throws IOException, IlvMapFormatException {
        mapInput = new IlvMapInput(input);
        readFileHeader();
    }

    /**
     * Returns the attribute information for this file.
     * This method returns a <code>IlvAttributeInfoProperty</code> which
     * describes the attributes of the shape file.
     * @see #dispose
     */
    public IlvAttributeInfoProperty getAttributeInfo() {
        // Once a record without an optional Z/M block has been read, no further attribute info is
        // reported.
        if (hasAttributes == false) {
            return null;
        }

        // Computed once from the header shape type. Z types get two attributes (Z then measure)
        // and M types get one. Point types use a single double attribute, the other types an array
        // of per-vertex values.
        if (infoInitialized == false) {
            switch (shapeType) {
            case NULL:
            case POINT:
            case POLYLINE:
            case POLYGON:
            case MULTIPOINT:
            case MULTIPATCH:
                attributeInfo = null;
                break;
            case POINTZ:
            case POLYLINEZ:
            case POLYGONZ:
            case MULTIPOINTZ:
                String[] names = {"Z_shp", "Measure_shp"};
                Class[] classes = new Class[2];
                boolean[] persistent = {true, true};
                if (shapeType == POINTZ) {
                    classes[0] = classDoubleAttribute != null ? classDoubleAttribute : (classDoubleAttribute = classForName("ilog.views.maps.attribute.IlvDoubleAttribute"));
                    classes[1] = classDoubleAttribute != null ? classDoubleAttribute : (classDoubleAttribute = classForName("ilog.views.maps.attribute.IlvDoubleAttribute"));
                } else {
                    classes[0] = classAttributeArray != null ? classAttributeArray : (classAttributeArray = classForName("ilog.views.maps.attribute.IlvAttributeArray"));
                    classes[1] = classAttributeArray != null ? classAttributeArray : (classAttributeArray = classForName("ilog.views.maps.attribute.IlvAttributeArray"));
                }
                attributeInfo = new IlvAttributeInfoProperty(names, classes, persistent);
                featureAttributeProperty = new IlvFeatureAttributeProperty(attributeInfo, new IlvFeatureAttribute[2]);
                break;
            case POINTM:
            case POLYLINEM:
            case POLYGONM:
            case MULTIPOINTM:
                names = new String[1];
                classes = new Class[1];
                persistent = new boolean[1];
                names[0] = "Measure_shp";
                persistent[0] = true;
                if (shapeType == POINTM) {
                    classes[0] = classDoubleAttribute != null ? classDoubleAttribute : (classDoubleAttribute = classForName("ilog.views.maps.attribute.IlvDoubleAttribute"));
                } else {
                    classes[0] = classAttributeArray != null ? classAttributeArray : (classAttributeArray = classForName("ilog.views.maps.attribute.IlvAttributeArray"));
                }
                attributeInfo = new IlvAttributeInfoProperty(names, classes, persistent);
                featureAttributeProperty = new IlvFeatureAttributeProperty(attributeInfo, new IlvFeatureAttribute[1]);
                break;
            default:
                attributeInfo = null;
                break;
            }
            infoInitialized = true;
        }
        return attributeInfo;
    }

    /**
     * Terminates the usage of the IlvSHPReader and frees resources.
     * <p>
     * Call this method when finished using an instance of IlvSHPReader
     * created on a URL or a file.
     */
    public void dispose() {
        try {
            // Only streams and random-access inputs are closed. An input passed to the DataInput
            // constructor leaves this field null, so dispose does not close it.
            if (input != null) {
                if (input instanceof DataInputStream) {
                    ((DataInputStream) input).close();
                } else if (input instanceof IlvRandomAccessDataInput) {
                    ((IlvRandomAccessDataInput) input).close();
                }
            }
            input = null;
            randomAccessInput = null;
            if (shapeIndex != null) {
                shapeIndex.dispose();
                shapeIndex = null;
            }
        } catch (Exception e) {
            // Nothing to do...
        }
        // After dispose the reader cannot read again; further reads fail because mapInput is null.
        mapInput = null;
    }

    /**
     * Called by the JVM garbage collector process.
     * This method terminates the usage of the shape file reader.
     * @see #dispose
     */
    public void finalize() {
        dispose();
    }

    // --------------------------------------------------------------
    // Reading the file header.
    // --------------------------------------------------------------

    /*
     * Parses the file header.
     * @exception IOException error when reading input.
     * @exception IlvMapFormatException if file not in ESRI Shape format.
     */
    private void readFileHeader() throws IOException, IlvMapFormatException {
        final IlvMapInput in = mapInput;

        // The file code is a big-endian int at offset 0; anything else is rejected before further
        // parsing.
        if (in.readBigInt() != 9994) {
            throw new IlvMapFormatException("Not a Shapefile (bad file code)");
        }

        // Skips five unused big-endian ints, so the file length is read at byte 24.
        in.skipBytes(20);

        int fileLength = in.readBigInt();

        // The static flag lets this call run only once per class load, shared by all readers.
        if (moduleRegistered == false) {
            Jlm.removePropertyChangeListener("Module-Maps", classMapsProduct != null ? classMapsProduct : (classMapsProduct = classForName("ilog.views.maps.IlvMapsProduct")), IlvMapsProduct.getReleaseDate());
            moduleRegistered = true;
        }

        // After the big-endian file length, the version and all following header fields are
        // little-endian.
        if (in.readLittleInt() != 1000) {
            throw new IlvMapFormatException("Bad Shapefile version number");
        }

        shapeType = in.readLittleInt();

        // The header box is stored as xmin, ymin, xmax, ymax. The smaller y goes to lowerRight and
        // the larger to upperLeft, which gives a y-up box.
        upperLeft.x = in.readLittleDouble();
        lowerRight.y = in.readLittleDouble();
        lowerRight.x = in.readLittleDouble();
        upperLeft.y = in.readLittleDouble();
        zMin = in.readLittleDouble();
        zMax = in.readLittleDouble();
        minMeasure = in.readLittleDouble();
        maxMeasure = in.readLittleDouble();
    }

    // --------------------------------------------------------------
    // Accessing file header values.
    // --------------------------------------------------------------

    /**
     * Returns the shape type.
     * Depending on the type, the shape is described using different classes
     * defined in the <code>ilog.views.maps.geometry</code> package.
     * @return the shape type, one of: <code>NULL</code>, <code>POINT</code>,
     * <code>POLYLINE</code>, <code>POLYGON</code>, <code>MULTIPOINT</code>,
     * <code>POINTZ</code>, <code>POLYLINEZ</code>, <code>POLYGONZ</code>,
     * <code>MULTIPOINTZ</code>, <code>POINTM</code>, <code>POLYLINEM</code>,
     * <code>POLYGONM</code>, <code>MULTIPOINTM</code> or
     * <code>MULTIPATCH</code>.
     * @see #getShapeTypeDescription
     */
    public final int getShapeType() {
        return shapeType;
    }

    /**
     * Returns a description of the current shape type.
     * @see #getShapeType
     */
    public String getShapeTypeDescription() {
        switch (shapeType) {
        case NULL:
            return "NULL";
        case POINT:
            return "POINT";
        case POLYLINE:
            return "POLYLINE";
        case POLYGON:
            return "POLYGON";
        case MULTIPOINT:
            return "MULTIPOINT";
        case POINTZ:
            return "3D POINT";
        case POLYLINEZ:
            return "3D POLYLINE";
        case POLYGONZ:
            return "3D POLYGON";
        case MULTIPOINTZ:
            return "3D MULTIPOINT";
        case POINTM:
            return "VALUED POINT";
        case POLYLINEM:
            return "VALUED POLYLINE";
        case POLYGONM:
            return "VALUED POLYGON";
        case MULTIPOINTM:
            return "VALUED MULTIPOINT";
        case MULTIPATCH:
            return "MULTI PATCH SURFACE";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Returns the upper left corner of the file box as a
     * <code>IlvCoordinate</code>.
     * All features have coordinates between the upper left and lower right
     * corners of the file bounding box.
     * @see #getLowerRightCorner
     * @see #getZMin
     * @see #getZMax
     * @see #getMinMeasure
     * @see #getMaxMeasure
     */
    public IlvCoordinate getUpperLeftCorner() {
        return new IlvCoordinate(upperLeft);
    }

    /**
     * Returns the lower right corner of the file box as a
     * <code>IlvCoordinate</code>.
     * @see #getUpperLeftCorner
     * @see #getZMin
     * @see #getZMax
     * @see #getMinMeasure
     * @see #getMaxMeasure
     */
    public IlvCoordinate getLowerRightCorner() {
        return new IlvCoordinate(lowerRight);
    }

    /**
     * Returns the minimum value of the "z" coordinates in the file.
     * Z values are contained in features only if the shape type of the file
     * is one of: <code>POINTZ</code>, <code>POLYLINEZ</code>,
     * <code>POLYGONZ</code> or <code>MULTIPOINTZ</code>. All other shape types
     * do not have "z" values.
     * @see #getZMax
     * @see #getMinMeasure
     * @see #getMaxMeasure
     * @see #getUpperLeftCorner
     * @see #getLowerRightCorner
     */
    public double getZMin() {
        return zMin;
    }

    /**
     * Returns the maximum value of the "z" coordinates in the file.
     * Z values are contained in features only if the shape type of the file
     * is one of: <code>POINTZ</code>, <code>POLYLINEZ</code>,
     * <code>POLYGONZ</code> or <code>MULTIPOINTZ</code>. All other shape types
     * do not have "z" values.
     * @see #getZMin
     * @see #getMinMeasure
     * @see #getMaxMeasure
     * @see #getUpperLeftCorner
     * @see #getLowerRightCorner
     */
    public double getZMax() {
        return zMax;
    }

    /**
     * Returns the minimum value of the "measure" values in the file.
     * In the current implementation, only one "measure" value per coordinate
     * is available.
     * Measure values are contained in features only if the shape type of the
     * file is one of: <code>POINTM</code>, <code>POLYLINEM</code>,
     * <code>POLYGONM</code> or <code>MULTIPOINTM</code>. All other shape types
     * do not have "measure" values.
     * @see #getMaxMeasure
     * @see #getZMin
     * @see #getZMax
     * @see #getUpperLeftCorner
     * @see #getLowerRightCorner
     */
    public double getMinMeasure() {
        return minMeasure;
    }

    /**
     * Returns the maximum value of the "measure" values in the file.
     * In the current implementation, only one "measure" value per coordinate
     * is available.
     * Measure values are contained in features only if the shape type of the
     * file is one of: <code>POINTM</code>, <code>POLYLINEM</code>,
     * <code>POLYGONM</code> or <code>MULTIPOINTM</code>. All other shape types
     * do not have "measure" values.
     * @see #getMinMeasure
     * @see #getZMin
     * @see #getZMax
     * @see #getUpperLeftCorner
     * @see #getLowerRightCorner
     */
    public double getMaxMeasure() {
        return maxMeasure;
    }

    // --------------------------------------------------------------
    // Reading Features.
    // --------------------------------------------------------------

    /**
     * Returns the feature at the specified index.
     * <p>
     * This method is used only if the file has an associated index file
     * and was opened on a file or a URL.
     * @param index the index of the feature to read.
     * @exception IOException if an I/O error occurs.
     * @exception IllegalArgumentException if <code>index</code> is outside
     * of the valid range.
     * @exception UnsupportedOperationException if there is no index file.
     */
    public IlvMapFeature getFeatureAt(int index)
        throws IOException {
        // Random access needs both an index file and a seekable input, which only the file-name
        // constructor with an index name provides.
        if ((shapeIndex == null) || (randomAccess == false)) {
            throw new UnsupportedOperationException("No index file.");
        }
        if ((index < 0) || (index >= shapeIndex.getRecordCount())) {
            throw new IllegalArgumentException("Index out of range");
        }

        long offset = shapeIndex.getRecordOffset(index);
        randomAccessInput.seek(offset);
        // Ids stay consistent with sequential reading, because getNextFeature uses
        // nextFeatureIndex as the id and then advances it.
        nextFeatureIndex = index;
        return getNextFeature();
    }

    /**
     * Returns the features contained in the shape file.
     * <p>
     * Each call to this method reads the next feature in the file. The feature
     * geometry is described by classes defined in the
     * <code>ilog.views.maps.geometry</code>
     * package, depending on the shape type of the file.
     * @return the next feature, or <code>null</code> at the end of the file.
     * @exception IOException error when reading input.
     * @exception IlvMapFormatException if one of the features is not in
     * the ESRI Shape format.
     */
    public IlvMapFeature getNextFeature() throws IOException,
    IlvMapFormatException {
        // Builds attributeInfo and featureAttributeProperty before any shape is read, because the
        // Z and M readers write into featureAttributeProperty.
        getAttributeInfo();
        try {
            // The record length is stored in 16-bit words and converted to bytes; recordEnd marks
            // where this record's content stops, and the shape readers use it to tell whether
            // optional Z and M blocks are present.
            int contentLength = readRecordHeaderLength();
            long index = mapInput.getIndex();
            recordEnd = index + contentLength;
            // The same IlvMapFeature instance is returned on every call, and its geometry and
            // attributes are overwritten by the next read. A caller that keeps features across
            // calls must copy them first.
            feature = readShape();
            long currentIndex = mapInput.getIndex();
            // Shape readers can stop before the end of the record, for example when they do not
            // read optional measures. Skipping the rest keeps the stream aligned on the next
            // record header.
            if (currentIndex < index + contentLength) {
                mapInput.skipBytes(contentLength - (int)(currentIndex - index));
            }
            // The id is the position of the record in the file, starting at 0, not the record
            // number stored in the header, which readRecordHeaderLength discards.
            feature.setId(new Integer(nextFeatureIndex));
            nextFeatureIndex++;
        } catch (EOFException e) { // We reached the end of the file.
            return null;
        }
        feature.setCoordinateSystem(coordinateSystem);
        return feature;
    }

    /**
     * Skips the next feature.
     * @return <code>true</code> if a new feature has actually been skipped.
     * @exception IOException if the skip could not be achieved due to
     * an I/O error.
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#skipNextFeature
     */
    public boolean skipNextFeature() throws IOException {
        // Throws EOFException at end of input instead of returning false.
        int contentLength = readRecordHeaderLength();
        mapInput.skipBytes(contentLength);
        nextFeatureIndex++;
        return true;
    }

    /**
     * Returns the identifier of the next feature in the file.
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getNextFeatureId
     */
    public Object getNextFeatureId() throws IOException {
        return new Integer(getNextFeatureIndex());
    }

    /**
     * Returns the index of the next feature in the file.
     */
    public int getNextFeatureIndex() {
        return nextFeatureIndex;
    }

    private final int readRecordHeaderLength() throws IOException {
        final IlvMapInput in = mapInput;
        in.readBigInt(); // Record number
        // The second header field is the content length in 16-bit words, so it is doubled to give
        // bytes; the length does not include this 8-byte header.
        return in.readBigInt() * 2;
    }

    private final IlvMapFeature readShape() throws IOException {
        int shapeType = mapInput.readLittleInt();
        switch (shapeType) {
        case NULL:
            return readNullShape();
        case POINT:
            return readPointShape();
        case POLYLINE:
            return readPolylineShape();
        case POLYGON:
            return readPolygonShape();
        case MULTIPOINT:
            return readMultiPointShape();
        case POINTZ:
            return readPointZShape();
        case POLYLINEZ:
            return readPolylineZShape();
        case POLYGONZ:
            return readPolygonZShape();
        case MULTIPOINTZ:
            return readMultiPointZShape();
        case POINTM:
            return readPointMShape();
        case POLYLINEM:
            return readPolylineMShape();
        case POLYGONM:
            return readPolygonMShape();
        case MULTIPOINTM:
            return readMultiPointMShape();
        default:
            throw new IlvMapFormatException("unknown type " +
                                            Integer.toString(shapeType) +
                                            "("+Integer.toHexString(shapeType)+")"+ " at position " +
                                            mapInput.getIndex());
        }
    }

    // Helper method to check if we have reached the
    // end of the current record.
    private boolean atRecordEnd() {
        // A record that ends right after the X/Y data carries no Z or M block. Attributes are then
        // cleared and hasAttributes drops to false, after which getAttributeInfo returns null.
        if (mapInput.getIndex() == recordEnd) {
            feature.setAttributeInfo(null);
            feature.setAttributes(null);
            hasAttributes = false;
            return true;
        } else {
            hasAttributes = true;
            return false;
        }
    }

    // Record reader methods
    // For each method, the input file is positioned immediately after the
    // shape type, on entry.
    // On exit, the stream position is undefined, and the caller should
    // properly skip read bytes

    protected IlvMapFeature readNullShape() throws IOException {
        feature.setGeometry(null);
        feature.setAttributes(null);
        feature.setAttributeInfo(null);
        return feature;
    }

    protected IlvMapFeature readPointShape() throws IOException {
        readPoint(point.getPoint());

        feature.setGeometry(point);
        feature.setAttributes(null);
        feature.setAttributeInfo(null);
        return feature;
    }

    protected IlvMapFeature readPointMShape() throws IOException {
        IlvMapFeature f = readPointShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvDoubleAttribute[] values = readMeasures(1);
        f.setAttributeInfo(getAttributeInfo());
        // Index 0 is the only slot in M-type attribute properties: measures.
        featureAttributeProperty.unsafeSetAttribute(0, values[0]);
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    protected IlvMapFeature readPointZShape() throws IOException {
        IlvMapFeature f = readPointShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvDoubleAttribute[] zValues = readZValues(1);
        ((IlvAttributeProperty) featureAttributeProperty).unsafeSetValue(0, new IlvDoubleAttribute(zValues[0]));
        if (mapInput.getIndex() < recordEnd) {
            IlvDoubleAttribute[] measureValues = readMeasures(1);
            ((IlvAttributeProperty) featureAttributeProperty).unsafeSetValue(1, measureValues[0]);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    protected IlvMapFeature readMultiPointShape() throws IOException {
        skipBox();
        int np = mapInput.readLittleInt();
        checkCount(np, 16);
        ensurePointCapacity(np);
        pointIndex = 0;
        readPoints(np, multiPoint);
        feature.setGeometry(multiPoint);
        feature.setAttributeInfo(null);
        feature.setAttributes(null);
        return feature;
    }

    protected IlvMapFeature readMultiPointMShape() throws IOException {
        IlvMapFeature f = readMultiPointShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvMapMultiPoint mp = (IlvMapMultiPoint) f.getGeometry();
        float valueMin, valueMax;
        int count;
        // The measure block is optional in M records, so it is read only when bytes remain before
        // recordEnd. The min and max read first are range values and are not kept.
        if (mapInput.getIndex() < recordEnd) {
            valueMin = (float) mapInput.readLittleDouble();
            valueMax = (float) mapInput.readLittleDouble();
            count = mp.getPointCount();
            IlvDoubleAttribute[] values = readMeasures(count);
            setMeasureAttributes(featureAttributeProperty, 0, values, count);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    protected IlvMapFeature readMultiPointZShape() throws IOException {
        IlvMapFeature f = readMultiPointShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvMapGeometry g = f.getGeometry();
        float valueMin, valueMax;
        int count;
        // Skips the Z range (min, max) that comes before the per-point Z values; the cast values
        // are not used afterwards.
        valueMin = (float) mapInput.readLittleDouble();
        valueMax = (float) mapInput.readLittleDouble();
        count = ((IlvMapMultiPoint) g).getPointCount();
        IlvDoubleAttribute[] values1 = readZValues(count);
        setZAttributes(featureAttributeProperty, 0, values1, count);
        // In Z records the Z block is mandatory but the measure block after it is optional, so
        // only the measures are guarded by the remaining-byte check.
        if (mapInput.getIndex() < recordEnd) {
            valueMin = (float) mapInput.readLittleDouble();
            valueMax = (float) mapInput.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(count);
            setMeasureAttributes(featureAttributeProperty, 1, values, count);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    protected IlvMapFeature readPolylineShape()
        throws IOException {
        skipBox();
        readParts();
        int length = parts.size();
        IlvMapFeature f = feature;
        // A polyline with one part is returned as a plain line string; with several parts, the
        // shared multiCurve is emptied and refilled with the reused part geometries.
        if (length == 1) {
            f.setGeometry((IlvMapLineString) parts.elementAt(0));
        } else {
            multiCurve.removeAll();
            for (int i = 0; i < length; i++) {
                multiCurve.addCurve((IlvMapLineString) parts.elementAt(i));
            }
            f.setGeometry(multiCurve);
        }
        f.setAttributeInfo(null);
        f.setAttributes(null);
        return f;
    }

    protected IlvMapFeature readPolylineMShape()
        throws IOException {
        IlvMapFeature f = readPolylineShape();
        if (atRecordEnd()) {
            return f;
        }

        IlvMapGeometry g = f.getGeometry();
        // The Z and measure arrays hold one value per vertex across all parts, in file order, so
        // the total vertex count of every line string is summed here.
        int count = 1;
        if (g instanceof IlvMapMultiCurve) {
            count = ((IlvMapMultiCurve) g).getCardinal();
        }
        int pointCount = 0;
        if (g instanceof IlvMapLineString) {
            pointCount = ((IlvMapLineString) g).getPointCount();
        } else {
            for (int i = 0; i < count; i++) {
                IlvMapLineString line = (IlvMapLineString) ((IlvMapMultiCurve) g).getCurve(i);
                pointCount += line.getPointCount();
            }
        }
        float valueMin, valueMax;
        if (mapInput.getIndex() < recordEnd) {
            valueMin = (float) mapInput.readLittleDouble();
            valueMax = (float) mapInput.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(pointCount);
            setMeasureAttributes(featureAttributeProperty, 0, values, pointCount);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    protected IlvMapFeature readPolylineZShape()
        throws IOException {
        IlvMapFeature f = readPolylineShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvMapGeometry g = f.getGeometry();
        int count = 1;
        if (g instanceof IlvMapMultiCurve) {
            count = ((IlvMapMultiCurve) g).getCardinal();
        }
        int pointCount = 0;
        if (g instanceof IlvMapLineString) {
            pointCount = ((IlvMapLineString) g).getPointCount();
        } else {
            for (int i = 0; i < count; i++) {
                IlvMapLineString line = (IlvMapLineString) ((IlvMapMultiCurve) g).getCurve(i);
                pointCount += line.getPointCount();
            }
        }
        float valueMin, valueMax;
        valueMin = (float) mapInput.readLittleDouble();
        valueMax = (float) mapInput.readLittleDouble();
        IlvDoubleAttribute[] values1 = readZValues(pointCount);
        setZAttributes(featureAttributeProperty, 0, values1, pointCount);
        if (mapInput.getIndex() < recordEnd) {
            valueMin = (float) mapInput.readLittleDouble();
            valueMax = (float) mapInput.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(pointCount);
            setMeasureAttributes(featureAttributeProperty, 1, values, pointCount);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    /**
     * Reads a polygon shape from the stream.
     * <p>
     * This method does not make any assumptions about the orientation of
     * rings in the polygon nor that the external rings precede the internal
     * rings. The method only requires that the first ring be an external one.
     * The shape algorithm goes like so:
     * Initialize the first polygon with the first ring as its outer ring, and
     * loop through all other parts, adding the ring to the current polygon
     * if the start point of the ring is contained in the outer ring
     * of the current polygon, or creating a new polygon if it isn't.
     */
    protected IlvMapFeature readPolygonShape()
        throws IOException {
        skipBox();
        readParts();
        multiArea.removeAll();

        int n = parts.size();
        // Relies on readParts having rejected part counts below 1, so element 0 always exists.
        IlvMapPolygon p = new IlvMapPolygon(new IlvMapSegmentRing((IlvMapLineString) parts.elementAt(0)));
        for (int i = 1; i < n; i++) {
            IlvMapLineString ring = (IlvMapLineString) parts.elementAt(i);
            // Tests only the start point of the ring against the current exterior ring; a ring
            // whose start point falls outside begins a new polygon instead of becoming a hole.
            if (p.getExteriorRing().contains(ring.getStartPoint())) {
                p.addInteriorRing(new IlvMapSegmentRing(ring));
            } else {
                multiArea.addArea(p);
                p = new IlvMapPolygon(new IlvMapSegmentRing(ring));
            }
        }
        // A single polygon is returned on its own; the shared multiArea is used only when at least
        // two polygons were built.
        if (multiArea.getCardinal() == 0) {
            feature.setGeometry(p);
        } else {
            multiArea.addArea(p);
            feature.setGeometry(multiArea);
        }
        feature.setAttributeInfo(null);
        feature.setAttributes(null);
        return feature;
    }

    protected IlvMapFeature readPolygonMShape()
        throws IOException {
        IlvMapFeature f = readPolygonShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvMapGeometry g = f.getGeometry();
        int count = 1;
        if (g instanceof IlvMapMultiArea) {
            count = ((IlvMapMultiArea) g).getCardinal();
        }
        // Counts vertices over every ring of every polygon, exterior first and then interior, so
        // the count matches the number of per-vertex values that follow in the record.
        int pointCount = 0;
        for (int i = 0; i < count; i++) {
            IlvMapPolygon polygon;
            if (g instanceof IlvMapMultiArea) {
                polygon = (IlvMapPolygon) ((IlvMapMultiArea) g).getArea(i);
            } else {
                polygon = (IlvMapPolygon) g;
            }
            pointCount += ((IlvMapLineString) polygon.getExteriorRing().getOutline()).getPointCount();
            for (int j = 0; j < polygon.getInteriorRingCount(); j++) {
                pointCount += ((IlvMapLineString) polygon.getInteriorRing(j).getOutline()).getPointCount();
            }
        }
        float valueMin, valueMax;
        if (mapInput.getIndex() < recordEnd) {
            valueMin = (float) mapInput.readLittleDouble();
            valueMax = (float) mapInput.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(pointCount);
            setMeasureAttributes(featureAttributeProperty, 0, values, pointCount);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    protected IlvMapFeature readPolygonZShape()
        throws IOException {
        IlvMapFeature f = readPolygonShape();
        if (atRecordEnd()) {
            return f;
        }
        IlvMapGeometry g = f.getGeometry();
        int count = 1;
        if (g instanceof IlvMapMultiArea) {
            count = ((IlvMapMultiArea) g).getCardinal();
        }
        int pointCount = 0;
        for (int i = 0; i < count; i++) {
            IlvMapPolygon polygon;
            if (g instanceof IlvMapMultiArea) {
                polygon = (IlvMapPolygon) ((IlvMapMultiArea) g).getArea(i);
            } else {
                polygon = (IlvMapPolygon) g;
            }
            pointCount += ((IlvMapLineString) polygon.getExteriorRing().getOutline()).getPointCount();
            for (int j = 0; j < polygon.getInteriorRingCount(); j++) {
                pointCount += ((IlvMapLineString) polygon.getInteriorRing(j).getOutline()).getPointCount();
            }
        }
        float valueMin, valueMax;
        valueMin = (float) mapInput.readLittleDouble();
        valueMax = (float) mapInput.readLittleDouble();
        IlvDoubleAttribute[] values1 = readZValues(pointCount);
        setZAttributes(featureAttributeProperty, 0, values1, pointCount);
        if (mapInput.getIndex() < recordEnd) {
            valueMin = (float) mapInput.readLittleDouble();
            valueMax = (float) mapInput.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(pointCount);
            setMeasureAttributes(featureAttributeProperty, 1, values, pointCount);
        }
        f.setAttributeInfo(attributeInfo);
        f.setAttributes(featureAttributeProperty);
        return f;
    }

    private void readPoint(IlvCoordinate p) throws IOException {
        final IlvMapInput in = mapInput;
        p.x = in.readLittleDouble();
        p.y = in.readLittleDouble();
    }

    private void skipBox() throws IOException {
        mapInput.skipBytes(32);
    }

    /**
     * Compares count * itemSize, computed in long so it cannot overflow, against the bytes left
     * before recordEnd. A negative count, or one whose data would run past the record, raises
     * IlvMapFormatException.
     */
    private void checkCount(int count, int itemSize) throws IOException {
        long remaining = recordEnd - mapInput.getIndex();
        if (count < 0 || (long) count * itemSize > remaining) {
            throw new IlvMapFormatException("Invalid count " + count +
                                            " at position " +
                                            mapInput.getIndex());
        }
    }

    private void ensureMultiPointCapacity(int length) {
        if (geometries == null) {
            geometries = new IlvMapMultiPointInterface[length];
            for (int i = 0; i < length; i++) {
                geometries[i] = newPartGeometry();
            }
        } else if (geometries.length < length) {
            final IlvMapMultiPointInterface[] geoms = geometries;
            // Grows by doubling when that is enough, otherwise to exactly the size requested.
            // Existing part geometries are carried over, and only the new slots get fresh
            // instances.
            if (geoms.length * 2 > length) {
                geometries = new IlvMapMultiPointInterface[geoms.length * 2];
            } else {
                geometries = new IlvMapMultiPointInterface[length];
            }
            for (int i = 0; i < geoms.length; i++) {
                geometries[i] = geoms[i];
            }
            for (int i = geoms.length; i < geometries.length; i++) {
                geometries[i] = newPartGeometry();
            }
        }

    }

    private IlvMapMultiPointInterface newPartGeometry() {
        IlvMapMultiPointInterface newGeo;
        // Every type other than the POLYGON/POLYGONZ/POLYGONM and
        // MULTIPOINT/MULTIPOINTZ/MULTIPOINTM ones falls back to a line
        // string. The geometry type is fixed by the header shape type, not by each record's own
        // type.
        if (shapeType == POLYGON ||
            shapeType == POLYGONZ ||
            shapeType == POLYGONM) {
            newGeo = new IlvMapLineString();
        } else if (shapeType == MULTIPOINT ||
                   shapeType == MULTIPOINTZ ||
                   shapeType == MULTIPOINTM) {
            newGeo = new IlvMapMultiPoint();
        } else {
            newGeo = new IlvMapLineString();
        }
        return newGeo;
    }

    private void ensurePartIndexCapacity(int np) {
        if (partIndices == null) {
            partIndices = new int[np];
        } else if (partIndices.length < np) {
            final int[] indices = partIndices;
            // Existing indices are not copied, because readParts overwrites every slot it uses
            // before reading from it.
            if (partIndices.length * 2 > np) {
                partIndices = new int[indices.length * 2];
            } else {
                partIndices = new int[np];
            }
        }
    }

    private void ensurePointCapacity(int length) {
        if (pointBuffer == null) {
            pointBuffer = new IlvCoordinate[length];
            for (int i = 0; i < length; i++) {
                pointBuffer[i] = new IlvCoordinate();
            }
        } else if (pointBuffer.length < length) {
            final IlvCoordinate[] pCoords = pointBuffer;
            // Same growth rule as the part geometries: double when that covers the request,
            // otherwise match it, and keep the existing coordinate instances.
            if (pointBuffer.length * 2 > length) {
                pointBuffer = new IlvCoordinate[pCoords.length * 2];
            } else {
                pointBuffer = new IlvCoordinate[length];
            }
            for (int i = 0; i < pCoords.length; i++) {
                pointBuffer[i] = pCoords[i];
            }
            for (int i = pCoords.length; i < pointBuffer.length; i++) {
                pointBuffer[i] = new IlvCoordinate();
            }
        }
    }

    /**
     * Reads the parts from the stream. A part is represented as a
     * line string.
     */
    private void readParts()
        throws IOException {
        final IlvMapInput in = mapInput;
        parts.setSize(0);
        pointIndex = 0;
        int np = in.readLittleInt();
        if (np < 1) {
            throw new IlvMapFormatException("Invalid part count " + np +
                                            " at position " + in.getIndex());
        }
        // Each part start index is a 4-byte int, so np parts need 4*np bytes left in the record;
        // this rejects a part count that could not fit before any buffer is sized from it.
        checkCount(np, 4);
        ensureMultiPointCapacity(np);
        ensurePartIndexCapacity(np);

        int totalPoints = in.readLittleInt();
        // Each point is two little-endian doubles (16 bytes); a point count that cannot fit in the
        // remaining record bytes is rejected before the shared point buffer grows to that size.
        checkCount(totalPoints, 16);
        ensurePointCapacity(totalPoints);

        int[] indices = partIndices;
        for (int i = 0; i < np; i++) {
            indices[i] = in.readLittleInt();
            // Part start indices must lie in [0, totalPoints] and never decrease, so every part
            // length computed below (next index minus this one) is zero or more and the sum never
            // passes totalPoints.
            if (indices[i] < 0 || indices[i] > totalPoints ||
                (i > 0 && indices[i] < indices[i - 1])) {
                throw new IlvMapFormatException("Invalid part index " +
                                                indices[i] + " at position " +
                                                in.getIndex());
            }
        }

        IlvMapMultiPointInterface[] geoms = geometries;

        // Part i holds the points from indices[i] up to indices[i+1]; the last part runs to
        // totalPoints. For example, totalPoints 10 with indices {0, 4} gives parts of 4 and 6
        // points.
        for (int i = 0; i < np - 1; i++) {
            readPoints(indices[i + 1] - indices[i], geoms[i]);
            parts.addElement(geoms[i]);
        }
        // Runs after the loop so the last part is read even when np is 1 and the loop body never
        // executes.
        readPoints(totalPoints - indices[np - 1], geoms[np - 1]);
        parts.addElement(geoms[np - 1]);
    }

    private void readPoints(final int np, final IlvMapMultiPointInterface mp)
        throws IOException {
        mp.removeAll();
        final IlvMapInput in = mapInput;
        int ii = pointIndex;
        IlvCoordinate[] pCoords = pointBuffer;
        // Points are written into the shared pointBuffer starting at pointIndex, which keeps
        // growing across parts of one record; readParts resets pointIndex to 0 before each record
        // so the buffer is reused.
        for (int i = 0; i < np; i++) {
            IlvCoordinate p = pCoords[ii];
            p.x = in.readLittleDouble();
            p.y = in.readLittleDouble();
            // The coordinate object added to the geometry is the buffered instance itself, so the
            // returned geometry must be consumed before the next record overwrites the buffer.
            mp.addPoint(p);
            ii++;
        }
        this.pointIndex = ii;
    }

    private IlvDoubleAttribute[] readMeasures(final int nbMeasures)
        throws IOException {
        if (measureValues == null) {
            measureValues = new IlvDoubleAttribute[nbMeasures];
            for (int i = 0; i < nbMeasures; i++) {
                measureValues[i] = new IlvDoubleAttribute(0.0);
            }
        } else if (measureValues.length < nbMeasures) {
            final IlvDoubleAttribute[] values = measureValues;
            // Existing attribute objects are kept and new slots are filled with zero-valued
            // attributes. The returned array can be longer than nbMeasures, so callers must use
            // only the first nbMeasures entries.
            int newLength = measureValues.length * 2;
            if (nbMeasures > newLength) {
                newLength = nbMeasures;
            }
            measureValues = new IlvDoubleAttribute[newLength];
            for (int i = 0; i < values.length; i++) {
                measureValues[i] = values[i];
            }
            for (int i = values.length; i < newLength; i++) {
                measureValues[i] = new IlvDoubleAttribute(0.0);
            }
        }
        for (int i = 0; i < nbMeasures; i++) {
            final double value = mapInput.readLittleDouble();
            measureValues[i].setValue(value);
        }
        return measureValues;
    }

    private IlvDoubleAttribute[] readZValues(final int nbMeasures)
        throws IOException {
        if (zValues == null) {
            zValues = new IlvDoubleAttribute[nbMeasures];
            for (int i = 0; i < nbMeasures; i++) {
                zValues[i] = new IlvDoubleAttribute(0.0);
            }
        } else if (zValues.length < nbMeasures) {
            final IlvDoubleAttribute[] values = zValues;
            int newLength = zValues.length * 2;
            if (nbMeasures > newLength) {
                newLength = nbMeasures;
            }
            zValues = new IlvDoubleAttribute[newLength];
            for (int i = 0; i < values.length; i++) {
                zValues[i] = values[i];
            }
            for (int i = values.length; i < newLength; i++) {
                zValues[i] = new IlvDoubleAttribute(0.0);
            }
        }
        for (int i = 0; i < nbMeasures; i++) {
            final double value = mapInput.readLittleDouble();
            zValues[i].setValue(value);
        }
        return zValues;
    }

    private void setMeasureAttributes(IlvFeatureAttributeProperty afp, int pid, IlvDoubleAttribute[] measures, int last) {
        if (measureArray == null) {
            measureArray = new IlvAttributeArray();
            measureArray.setCommonClass(classDoubleAttribute != null ? classDoubleAttribute : (classDoubleAttribute = classForName("ilog.views.maps.attribute.IlvDoubleAttribute")));
        }
        afp.unsafeSetAttribute(pid, measureArray);
        // The array is shared and resized for each record, and it holds the reused attribute
        // objects directly. The values therefore change when the next feature is read.
        measureArray.setSize(last);
        for (int i = 0; i < last; i++) {
            measureArray.unsafeSetAttribute(i, measures[i]);
        }
    }

    private void setZAttributes(IlvFeatureAttributeProperty afp, int pid, IlvDoubleAttribute[] measures, int last) {
        if (zArray == null) {
            zArray = new IlvAttributeArray();
            zArray.setCommonClass(classDoubleAttribute != null ? classDoubleAttribute : (classDoubleAttribute = classForName("ilog.views.maps.attribute.IlvDoubleAttribute")));
        }
        afp.unsafeSetAttribute(pid, zArray);
        zArray.setSize(last);
        for (int i = 0; i < last; i++) {
            zArray.unsafeSetAttribute(i, measures[i]);
        }
    }

    protected IlvMapInput getInput() {
        return mapInput;
    }

    /**
     * Returns the coordinate system of this file.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Sets the coordinate system of this file.
     * The coordinate system is set on each feature that is read.
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * Indicates whether the data in this file are georeferenced or not.
     */
    public boolean isGeoreferenced() {
        return coordinateSystem != null;
    }

    /**
     * Builds and returns the default renderer associated with each shape
     * type in the file.
     * <p>
     * The default renderer differs depending on the shape type of the file,
     * as follows:
     * <ul>
     * <li><code>IlvDefaultPointRenderer</code> for <code>POINT</code>
     * and <code>POINTZ</code> and <code>POINTM</code></li>
     * <li><code>IlvDefaultCurveRenderer</code> for <code>POLYLINE</code>,
     * <code>POLYLINEZ</code> and <code>POLYLINEM</code></li>
     * <li><code>IlvDefaultAreaRenderer</code> for <code>POLYGON</code>,
     * <code>POLYGONZ</code> and <code>POLYGONM</code></li>
     * <li><code>IlvDefaultMultiPointRenderer</code> for <code>MULTIPOINT</code>,
     * <code>MULTIPOINTZ</code> and <code>MULTIPOINTM</code></li>
     * <li><code>IlvDefaultFeatureRenderer</code> for <code>NULL</code> and
     * <code>MULTIPATCH</code></li>
     * </ul>
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        switch (shapeType) {
        case POINT:
        case POINTZ:
        case POINTM:
            return new IlvDefaultPointRenderer();
        case MULTIPOINT:
        case MULTIPOINTZ:
        case MULTIPOINTM:
            return new IlvDefaultMultiPointRenderer();
        case POLYGON:
        case POLYGONZ:
        case POLYGONM:
            return new IlvDefaultAreaRenderer();
        case POLYLINE:
        case POLYLINEZ:
        case POLYLINEM:
            return new IlvDefaultCurveRenderer();
        default:
            return new IlvDefaultFeatureRenderer();
        }
    }

    // --------------------------------------------------------------
    // Shape type constants.
    // --------------------------------------------------------------

    /** Null shape. */
    public static final int NULL = 0;
    /** Point shape. */
    public static final int POINT = 1;
    /** Polyline shape. */
    public static final int POLYLINE = 3;
    /** Polygon shape. */
    public static final int POLYGON = 5;
    /** Multi point shape. */
    public static final int MULTIPOINT = 8;
    /** (x, y, z, measure) 3D point shape. */
    public static final int POINTZ = 11;
    /** (x, y, z, measure) 3D polyline shape. */
    public static final int POLYLINEZ = 13;
    /** (x, y, z, measure) 3D polygon shape. */
    public static final int POLYGONZ = 15;
    /** (x, y, z, measure) 3D multi point shape. */
    public static final int MULTIPOINTZ = 18;
    /** (x, y, measure) point shape */
    public static final int POINTM = 21;
    /** (x, y, measure) polyline shape */
    public static final int POLYLINEM = 23;
    /** (x, y, measure) polygon shape */
    public static final int POLYGONM = 25;
    /** (x, y, measure) multi point shape */
    public static final int MULTIPOINTM = 28;
    /** Multi patch shape */
    public static final int MULTIPATCH = 31;

    private long recordEnd;

    private static boolean moduleRegistered;

    private IlvMapInput mapInput;

    private DataInput input = null;
    private boolean randomAccess = false;
    private IlvRandomAccessDataInput randomAccessInput = null;
    private IlvShapeFileIndex shapeIndex = null;

    private int shapeType;

    private IlvCoordinate upperLeft = new IlvCoordinate();

    private IlvCoordinate lowerRight = new IlvCoordinate();

    private double zMin;

    private double zMax;

    private double minMeasure;

    private double maxMeasure;

    // ---------------------------------------------------------------
    //   Objects for reuse.
    // ---------------------------------------------------------------

    private IlvMapFeature feature = new IlvMapFeature();

    private IlvMapPoint point = new IlvMapPoint();

    private IlvMapMultiPoint multiPoint = new IlvMapMultiPoint();

    private IlvMapMultiCurve multiCurve = new IlvMapMultiCurve();

    private IlvMapMultiArea multiArea = new IlvMapMultiArea();

    private IlvDoubleAttribute[] measureValues = null;

    private IlvAttributeArray measureArray = null;

    private IlvDoubleAttribute[] zValues = null;

    private IlvAttributeArray zArray = null;

    private Vector parts = new Vector(0, 0);

    private IlvMapMultiPointInterface[] geometries = null;

    private int[] partIndices = null;

    private IlvCoordinate[] pointBuffer = null;

    private int pointIndex = 0;

    private IlvAttributeInfoProperty attributeInfo;
    private boolean infoInitialized = false;
    private IlvFeatureAttributeProperty featureAttributeProperty;

    int nextFeatureIndex = 0;

    private IlvCoordinateSystem coordinateSystem;

    private boolean hasAttributes = true;

    static Class classDoubleAttribute;
    static Class classAttributeArray;
    static Class classMapsProduct;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing class is turned into an Error, with the lookup failure attached as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError(
                    ).initCause(cnfe);
        }
    }
}
