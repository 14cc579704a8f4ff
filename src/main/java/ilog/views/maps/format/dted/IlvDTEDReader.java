package ilog.views.maps.format.dted;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * <code>IlvDTEDReader</code> provides a way to read a DTED (Digital Terrain
 * Elevation Data) File. DTED files contain elevation information at points
 * separated by regular intervals within a geographical bounding box.
 * All columns are the same length. Each column contains a header followed
 * by the elevation information and is followed by a checksum.
 * <p>
 * The parts of the file used by this reader are the following:
 * <ul>
 * <li> User Header Label
 *   <ul>
 *   <li> 3 bytes :  UHL characters
 *   <li> 1 byte  :  skipped
 *   <li> 8 bytes :  Longitude of origin (degrees, minutes, seconds, hemisphere)
 *   <li> 8 bytes :  Latitude of origin (degrees, minutes, seconds, hemisphere)
 *   <li> 4 bytes :  Longitude interval in tenth of sec
 *   <li> 4 bytes :  Latitude interval in tenth of sec
 *   <li> 19 bytes : skipped
 *   <li> 4 bytes : Number of lon. lines
 *   <li> 4 bytes : Number of lat. points per longitude lines
 *   </ul>
 * <li> <b>-- Block of one column --</b>
 *   <ul>
 *   <li> 1 byte  : sentinel (octal 252)
 *   <li> 7 bytes : column header
 *   <li> 2 bytes * number of latitude points : the elevation values
 *   <li> 4 bytes : checksum
 *   </ul>
 * <li> repeat the <b>-- Block of one column --</b> sequence
 *   for all columns
 * </ul>
 *
 * @see ilog.views.maps.format.dted.IlvDTEDLayer
 *
 */
public class IlvDTEDReader implements IlvMapFeatureIterator {

    private static final short NO_DATA_VALUE = (short) -32768;
    private IlvCoordinateSystem coordinateSystem =
        IlvGeographicCoordinateSystem.WGS84;
    private DataInput input;
    private IlvBufferedRandomAccessFile randomAccessFile = null;
    private DataInputStream inputStream = null;

    private double originLatitude;
    private double originLongitude;
    private double longitudeInterval;
    private double latitudeInterval;
    /**
     * Set to 1 only for a requested level of 1 or more, otherwise 0. It is appended to the file
     * extension, so it picks ".dt0" or ".dt1".
     */
    private int rowCount = 0;
    private int columnCount = 0;
    private short minElevation, maxElevation;

    private IlvMapFeature feature = null;
    private IlvMapRaster raster = null;
    private boolean featureReturned = false;
    private short elevations[];

    /**
     * Creates a new reader that will load its data from the specified file.
     *
     * @param fileName The name of the DTED file to read.
     * @exception IOException If an I/O error occurs.
     * @exception IlvMapFormatException If the file is not valid
     * DTED file.
     * @exception FileNotFoundException If the file does not exist.
     */
    public IlvDTEDReader(String fileName) throws IOException,
                           IlvMapFormatException,
                           FileNotFoundException {
        this(new IlvBufferedRandomAccessFile(fileName));
        randomAccessFile = (IlvBufferedRandomAccessFile) input;
    }

    /**
     * Creates a new reader that will load its data from the specified file.
     *
     * @param url The name of the elevation file to read.
     * @exception IOException If an I/O error occurs.
     * @exception IlvMapFormatException If the file is not a valid
     * elevation file.
     */
    public IlvDTEDReader(URL url) throws IOException,
                           IlvMapFormatException {
        this(new DataInputStream(new BufferedInputStream(url.openStream())));
        inputStream = (DataInputStream) input;
    }

    /**
     * Creates a new reader that will load its data from the specified stream.
     *
     * @param ov A <code>DataInput</code> object (can't be
     * <code>null</code>).
     * @exception IOException If an I/O error occurs.
     * @exception IlvMapFormatException If the file is not valid.
     */
    public IlvDTEDReader(DataInput ov) throws IOException,
                           IlvMapFormatException {
        input = ov;
        readHeader();
        // The module property event fires once per JVM, after the first header that parses.
        if (!releaseDateLogged) {
            Jlm.fireLongPropertyChanged("Module-Maps",
                                        IlvMapsProduct.class,
                                        IlvMapsProduct.getReleaseDate());
            releaseDateLogged = true;
        }
        createFeature();
        // the position indicated in the UHL is that of the south-west post, the
        // centre of its pixel: move it to the south-west corner of that pixel
        originLatitude     -= latitudeInterval / 2.0;
        originLongitude    -= longitudeInterval / 2.0;
    }

    private static boolean releaseDateLogged;

    @SuppressWarnings("IgnoreJRERequirement")
    private void createFeature() {
        feature = new IlvMapFeature();
        // The array holds columnCount * rowCount posts in row-major order. It is filled only when
        // getNextFeature runs.
        elevations = new short[columnCount * rowCount];
        feature.setCoordinateSystem(coordinateSystem);
    }

    private void readElevations() throws IOException {
        DataInput in = input;
        // Skip null bytes until VALID_DATA_ID (octal 252) is encountered
        int idnmb = 0;
        //Read dataset identification number.
        do {
            idnmb = in.readUnsignedByte();
        } while (idnmb != 170);
        int latLength = columnCount;
        int lonLength = rowCount;
        short elev[] = elevations;
        // Each column after its 7-byte header holds rowCount two-byte elevations followed by a
        // 4-byte checksum. With 121 rows this is 246 bytes. The checksum is read but not checked.
        byte[] bb = new byte[rowCount * 2 + 4];
        // The start values are -32000 and 30000. If every post is no-data, the reported extremes
        // stay at these values, with max below min.
        short maxElev = Short.MIN_VALUE + 768; // we add 768 to deal with the data true min/max short values
        short minElev = Short.MAX_VALUE - 2767;
        for (int c = 0; c < latLength; c++) {
            in.skipBytes(7);
            in.readFully(bb,0, rowCount*2+4);
            int off = 0;
            for (int r = 0; r < lonLength; r++) {
                int h = bb[off++] & 0xff;
                int l = bb[off++] & 0xff;

                int e;
                // Values are sign-magnitude: the top bit is the sign and 15 bits are the
                // magnitude. The bytes 0x80 0x00 are taken as no-data. 0x80 0x05 gives -5, and
                // 0x01 0x02 gives 258.
                if (h == 128 && l == 0) {
                    e = NO_DATA_VALUE;
                } else {
                    if ((h & 128) != 0) {
                        e = ((h & 127) * 256 + l) * -1;
                    } else {
                        e = h * 256 + l;
                    }
                    if (e > maxElev) {
                        maxElev = (short) e;
                    }
                    if (e < minElev) {
                        minElev = (short) e;
                    }
                }
                // Posts in a column run south to north, so r is mirrored to put the northmost post
                // in row 0. With 121 rows, r = 0 lands in row 120.
                elev[(lonLength - 1 - r) * latLength + c] = (short) e;
            }
            // Skip null bytes until VALID_DATA_ID (octal 252) is encountered
            try {
                do {
                    idnmb = in.readUnsignedByte();
                } while (idnmb != 170);
            } catch (EOFException e) {
            }
        }
        maxElevation = maxElev;
        minElevation = minElev;
    }

    private void readOrigin () throws IOException {
        // Read coordinates of SW corner of data in D`"BCD
        // read and convert longitude
        byte[] b = new byte[8];
        input.readFully(b, 0, 8);

        // An 8-byte DDDMMSSH field is rebuilt as a degrees/minutes/seconds string. The bytes
        // "0730000W" become 073D00'00"W. Unparsable text is turned into a format error.
        String s = new String(b, 0, 3) + 'D' + new String(b, 3, 2) + '\'' + new String(b, 5, 2) + '"' + (char) b[7];
        try {
            originLongitude = IlvProjectionUtil.DMSToDegree(s);
        } catch (IlvProjectionException e) {
            throw new IlvMapFormatException("bad origin longitude "+s);
        }
        // read and convert latitude

        input.readFully(b, 0, 8);
        s = new String(b, 0, 3) + 'D' + new String(b, 3, 2) + '\'' + new String(b, 5, 2) + '"' + (char) b[7];
        try {
            originLatitude = IlvProjectionUtil.DMSToDegree(s);
        } catch (IlvProjectionException e) {
            throw new IlvMapFormatException("bad origin latitude "+s);
        }
    }

    private void readIntervals() throws IOException {
        byte[] b = new byte[8];

        // read longitude interval

        input.readFully(b, 0, 4);
        try {
            // The interval is four ASCII digits in tenths of a second. "0300" gives 30.0 seconds,
            // and dividing by 3600 gives about 0.008333 degrees.
            longitudeInterval = Integer.parseInt(new String(b,0,4))/10.0;
        } catch (NumberFormatException e) {
            throw new IlvMapFormatException("Can't read the longitude interval");
        }
        longitudeInterval /= 3600;

        // read latitude interval

        input.readFully(b, 0, 4);
        try {
            latitudeInterval = Integer.parseInt(new String(b,0,4)) / 10.0;
        } catch (NumberFormatException e) {
            throw new IlvMapFormatException("Can't read the latitude interval");
        }
        latitudeInterval /= 3600;
    }

    private void readMatrixSize () throws IOException {
        byte[] b = new byte[8];
        try {
            // read the number of lines
            input.readFully(b, 0, 4);
            // Each count is four ASCII digits, so "0121" gives 121. Integer.parseInt accepts a
            // leading minus, and such values are rejected below.
            columnCount = Integer.parseInt(new String(b,0,4));

            // read the number of points in each line

            input.readFully(b, 0, 4);
            rowCount = Integer.parseInt(new String(b,0,4));
        } catch (NumberFormatException e) {
            throw new IlvMapFormatException("Can't read the matrix size");
        }
        if (columnCount < 0 || rowCount < 0) {
            throw new IlvMapFormatException("Can't read the matrix size");
        }
    }

    public short getMaxElevation() {
        return maxElevation;
    }

    public short getMinElevation() {
        return minElevation;
    }

    protected int getColumnCount() {
        return columnCount;
    }

    protected int getRowCount() {
        return rowCount;
    }

    private void readHeader () throws IOException {
        try {
            // Bytes are read until one loop pass reads 'U', 'H' and 'L' in that order. Running out
            // of input means the file is not DTED.
            do {
            } while (input.readByte() != 'U' ||
                     input.readByte() != 'H' ||
                     input.readByte() != 'L');
        } catch (EOFException ex) {
            throw new IlvMapFormatException("Not a DTED File");
        }
        // skip the byte following the UHL characters
        input.skipBytes(1);
        readOrigin();
        readIntervals();
        // skip the other unused information
        input.skipBytes(19);
        readMatrixSize();
    }

    /**
     * Releases the resources used by this dted reader.
     */
    public void dispose() {
        // Close errors are ignored. Fields are nulled so a second call does nothing, and the
        // reader cannot be read after disposal.
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            randomAccessFile = null;
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
        } catch (IOException ex) {
        }
        input = null;
    }

    @SuppressWarnings("Finalize")
    public void finalize() {
        dispose();
    }

    /* Implements IlvMapFeatureIterator.isGeoreferenced */
    @Override
    public boolean isGeoreferenced() {
        return true;
    }

    /* Implements IlvMapFeatureIterator.getCoordinateSystem */
    @Override
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Returns the upper left corner coordinate of this raster.
     */
    public IlvCoordinate getUpperLeftCorner() {
        // The span is interval times count. With 121 rows at 30 seconds, the top edge is about
        // 1.0083 degrees above the shifted origin.
        double lat = originLatitude + (latitudeInterval * rowCount);
        return new IlvCoordinate(originLongitude, lat);
    }

    /**
     * Returns the lower right corner coordinate of this raster.
     */
    public IlvCoordinate getLowerRightCorner() {
        double lon = originLongitude + (longitudeInterval * columnCount);
        return new IlvCoordinate(lon, originLatitude);
    }

    /* Implements IlvMapFeatureIterator.getNextFeature */
    @Override
    public IlvMapFeature getNextFeature () throws IOException {
        // A file holds a single raster. The data is read and returned only on the first call, and
        // every later call returns null.
        if (featureReturned)
            return null;
        readElevations();
        raster = new IlvMapRaster(getUpperLeftCorner(),
                                  getLowerRightCorner(),
                                  columnCount, rowCount, elevations,
                                  NO_DATA_VALUE);
        feature.setGeometry(raster);
        featureReturned = true;
        return feature;
    }

    /* Implements IlvMapFeatureIterator.getDefaultFeatureRenderer */
    @Override
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultRasterRenderer();
    }
}
