package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the TIGER/Line record type 7 file, which holds the landmark
 * features: landmark id (LAND), source, feature class (CFCC), name and, for
 * point landmarks, location. The properties of each landmark are kept by
 * landmark id.
 */
class IlvTigerRT7LandmarkPropertiesReader {

    /**
     * Creates a new TIGER record type 7 file (landmark features) reader for
     * the given path. A missing file gives a reader with no landmarks.
     * @param landmarksPath The path of a file of the TIGER data set.
     */
    public IlvTigerRT7LandmarkPropertiesReader(String landmarksPath) {
        // The table is made before the file is opened, so a failed open still leaves an empty
        // table for keys() and getProperties().
        propertiesByLandId = new Hashtable();
        try {
            BufferedReader reader =
                    IlvTigerReader.openReaderFromPath(landmarksPath, recordType);
            // An IOException while reading ends loading but keeps the records already stored.
            loadProperties(reader);
        } catch (IOException ex) {
            // No record type 7 file: ignore.
        }
    }

    /**
     * Creates a new TIGER record type 7 file (landmark features) reader for
     * the given URL. A missing file gives a reader with no landmarks.
     * @param landmarksURL The URL of a file of the TIGER data set.
     */
    public IlvTigerRT7LandmarkPropertiesReader(URL landmarksURL) {
        propertiesByLandId = new Hashtable();
        try {
            BufferedReader reader =
                    IlvTigerReader.openReaderFromUrl(landmarksURL, recordType);
            loadProperties(reader);
        } catch (IOException ex) {
            // No record type 7 file: ignore.
        }
    }

    /**
     * Stores each record under its LAND value. The reader is always closed, even when a read or a
     * parse fails.
     */
    private void loadProperties(BufferedReader reader) throws IOException {
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Skip the lines too short to hold a whole record, such as a
                // trailing empty line.
                if (line.length() < RECORD_LENGTH) {
                    continue;
                }
                IlvFeatureAttributeProperty props =
                        IlvTigerReader.parseRecord(line, recordType);
                // A later record with the same landmark id replaces the earlier one.
                propertiesByLandId.put(new Integer(IlvIntegerAttribute.IntValue(props, LAND_FIELD)),
                                       props);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Returns the landmark ids read, as <code>Integer</code> objects.
     * @return The landmark ids.
     */
    public Enumeration keys() {
        return propertiesByLandId.keys();
    }

    /**
     * Returns the properties of a landmark.
     * @param landId The landmark id (LAND).
     * @return The properties of the landmark, or <code>null</code> if there
     * is no landmark with this id.
     */
    public IlvFeatureAttributeProperty getProperties(Integer landId) {
        // Hashtable takes no null keys, so a null id throws NullPointerException.
        return (IlvFeatureAttributeProperty) propertiesByLandId.get(landId);
    }

    private Hashtable propertiesByLandId;
    /**
     * The same type is given to open the file and to parse each record.
     */
    private char recordType = '7';
    /** A record ends with the latitude, at column 73. */
    private final static int RECORD_LENGTH = 73;
    private final static String LAND_FIELD = "LAND";
}
