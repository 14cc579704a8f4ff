package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.geometry.IlvMapLineString;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the TIGER/Line record type 2 file, which holds the shape points of
 * the complete chains, and joins them to the end points of the basic data
 * records (type 1) to build the chain geometries.
 * <p>
 * A type 2 record gives the chain id (TLID, columns 6 to 15), a sequence
 * number (RTSQ, columns 16 to 18) and up to ten points from column 19 on: a
 * longitude of 10 characters followed by a latitude of 9 characters, both in
 * millionths of a degree with a sign. Unused points are written as zeros.
 */
class IlvTigerRT2CoordinatesReader {

    /**
     * Creates a reader of the record type 2 file that goes with the given
     * TIGER file path. The whole file is read here.
     * @param filePath The path of a file of the TIGER data set, as given to
     * {@link IlvTigerRT1BasicDataReader}.
     * @exception IOException If the file cannot be opened.
     */
    public IlvTigerRT2CoordinatesReader(String filePath) throws IOException {
        // Field initializers run before this body, so recordType is already '2' here. The reader
        // is closed by loadShapePoints.
        BufferedReader reader =
                IlvTigerReader.openReaderFromPath(filePath, recordType);
        loadShapePoints(reader);
    }

    /**
     * Creates a reader of the record type 2 file that goes with the given
     * TIGER file URL. The whole file is read here.
     * @param url The URL of a file of the TIGER data set.
     * @exception IOException If the file cannot be opened.
     */
    public IlvTigerRT2CoordinatesReader(URL url) throws IOException {
        BufferedReader reader =
                IlvTigerReader.openReaderFromUrl(url, recordType);
        loadShapePoints(reader);
    }

    private void loadShapePoints(BufferedReader reader) throws IOException {
        // TLID -> Vector of records, each an Object[] { Integer sequence, double[] points }
        Hashtable records = new Hashtable();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line shorter than 18 characters holds no point and is skipped.
                if (line.length() < FIRST_POINT_INDEX) {
                    continue;
                }
                Integer tlid;
                int sequence;
                try {
                    // A TLID that is not a number, or that is over the int range of 2147483647,
                    // skips the record.
                    tlid = Integer.valueOf(line.substring(TLID_INDEX, TLID_END).trim());
                    String rtsq = line.substring(RTSQ_INDEX, RTSQ_END).trim();
                    // A blank sequence number counts as 0.
                    sequence = (rtsq.length() != 0) ? Integer.parseInt(rtsq) : 0;
                } catch (NumberFormatException ex) {
                    continue;
                }
                double[] points = readPoints(line);
                Vector list = (Vector) records.get(tlid);
                if (list == null) {
                    list = new Vector();
                    records.put(tlid, list);
                }
                // Keep the records of a chain sorted by sequence number.
                int i = list.size();
                // Insertion sort by sequence. A record equal to an earlier one goes after it, so
                // equal sequences keep their file order.
                while (i > 0 &&
                       ((Integer) ((Object[]) list.get(i - 1))[0]).intValue() > sequence) {
                    i--;
                }
                list.insertElementAt(new Object[] {new Integer(sequence), points}, i);
            }
        } finally {
            // The reader is closed even when reading fails.
            reader.close();
        }
        // Flatten the records of each chain into one array of coordinates.
        shapePointsById = new Hashtable();
        Enumeration keys = records.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector list = (Vector) records.get(key);
            int count = 0;
            for (int i = 0; i < list.size(); i++) {
                count += ((double[]) ((Object[]) list.get(i))[1]).length;
            }
            double[] all = new double[count];
            int index = 0;
            for (int i = 0; i < list.size(); i++) {
                double[] points = (double[]) ((Object[]) list.get(i))[1];
                System.arraycopy(points, 0, all, index, points.length);
                index += points.length;
            }
            // A chain whose records hold no points gets an empty array.
            shapePointsById.put(key, all);
        }
    }

    /**
     * Reads the points of a record, in degrees, as longitude and latitude
     * pairs. The reading stops at the first unused (zero) point.
     */
    private static double[] readPoints(String line) {
        double[] points = new double[POINT_COUNT * 2];
        int count = 0;
        for (int i = 0; i < POINT_COUNT; i++) {
            // Point i starts at 18 + 19 * i, so the tenth point ends at column 208.
            int start = FIRST_POINT_INDEX + i * POINT_WIDTH;
            int end = start + POINT_WIDTH;
            if (line.length() < end) {
                break;
            }
            String lonText = line.substring(start, start + LONGITUDE_WIDTH).trim();
            String latText = line.substring(start + LONGITUDE_WIDTH, end).trim();
            if (lonText.length() == 0 || latText.length() == 0) {
                break;
            }
            long lon, lat;
            try {
                lon = Long.parseLong(lonText);
                lat = Long.parseLong(latText);
            } catch (NumberFormatException ex) {
                break;
            }
            // A zero point ends the record; any later points in the same record are ignored.
            if (lon == 0 && lat == 0) {
                break;
            }
            // The values are millionths of a degree: -122419416 gives -122.419416.
            points[count++] = lon / 1000000.;
            points[count++] = lat / 1000000.;
        }
        // Only the pairs actually read are kept, so the length is always even.
        double[] result = new double[count];
        System.arraycopy(points, 0, result, 0, count);
        return result;
    }

    /**
     * Builds the geometry of a complete chain: its start point (FRLONG,
     * FRLAT), its shape points in sequence order, then its end point (TOLONG,
     * TOLAT). The coordinates are in degrees.
     * @param attrs The basic data record (type 1) of the chain.
     * @return The line string of the chain.
     */
    public IlvMapLineString makeGeometry(IlvFeatureAttributeProperty attrs) {
        IlvMapLineString line =
                new IlvMapLineString(new IlvCoordinate(IlvDoubleAttribute.DoubleValue(attrs, "FRLONG"),
                                                       IlvDoubleAttribute.DoubleValue(attrs, "FRLAT")));
        // A chain without type 2 records gives a two-point line from the start point to the end
        // point.
        double[] points = (double[])
                shapePointsById.get(new Integer(IlvIntegerAttribute.IntValue(attrs, "TLID")));
        if (points != null) {
            for (int i = 0; i < points.length; i += 2) {
                line.lineTo(new IlvCoordinate(points[i], points[i + 1]));
            }
        }
        line.lineTo(new IlvCoordinate(IlvDoubleAttribute.DoubleValue(attrs, "TOLONG"),
                                      IlvDoubleAttribute.DoubleValue(attrs, "TOLAT")));
        return line;
    }

    /** Shape points by TLID: longitude and latitude pairs in degrees. */
    private Hashtable shapePointsById;
    private char recordType = '2';
    /** 0-based start and end of TLID, columns 6 to 15. */
    private final static int TLID_INDEX = 5;
    private final static int TLID_END = 15;
    /** 0-based start and end of RTSQ, columns 16 to 18. */
    private final static int RTSQ_INDEX = 15;
    private final static int RTSQ_END = 18;
    /** 0-based start of the first point, column 19. */
    private final static int FIRST_POINT_INDEX = 18;
    private final static int LONGITUDE_WIDTH = 10;
    /**
     * The 10-character longitude plus the 9-character latitude.
     */
    private final static int POINT_WIDTH = 19;
    private final static int POINT_COUNT = 10;
}
