package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Reads TIGER/Line anciliary data file containing lists of Landmarks.
 * Each record defines a correspondence between one valid Landmark/Polygon ID pair.
 */
class IlvTigerRT8LandmarksReader {

    /**
     * Creates a new TIGER record type 8 file (Landmarks) reader for the given path.
     * @param landMarksPath The path to the file containing landmarks data.
     */
    public IlvTigerRT8LandmarksReader(String landMarksPath) {
        // An IOException, including a missing file, is swallowed. If opening fails, landIdsByKey
        // stays null and getLandId returns null.
        try {
            BufferedReader reader = null;
            reader =
                    IlvTigerReader.openReaderFromPath(landMarksPath, recordType);
            loadLandIds(reader);
        } catch (IOException ex) {
        }
    }

    /**
     * Creates a new TIGER record type 8 file (Landmarks) reader for the given URL.
     * @param landMarksURL The URL to the file containing landmarks data.
     */
    public IlvTigerRT8LandmarksReader(URL landMarksURL) {
        try {
            BufferedReader reader = null;
            reader =
                    IlvTigerReader.openReaderFromUrl(landMarksURL, recordType);
            loadLandIds(reader);
        } catch (IOException ex) {
        }
    }

    private void loadLandIds(BufferedReader reader) throws IOException {

        String line;
        // The map is created before the first line is read, so a read failure partway keeps the
        // entries loaded so far.
        landIdsByKey = new Hashtable();
        while ((line = reader.readLine()) != null) {

            IlvFeatureAttributeProperty props =
                    IlvTigerReader.parseRecord(line, recordType);
            // The key is CENID followed by POLYID in decimal. For example, "12345" and 42 give
            // "1234542".
            String key =
                    new StringBuffer().append(IlvStringAttribute.StringValue(props, CENID_FIELD))
                    .append(IlvIntegerAttribute.IntValue(props, POLYID_FIELD)).toString();
            int landKey = IlvIntegerAttribute.IntValue(props, LAND_FIELD);
            // A later record with the same key replaces the earlier one, which is why only the
            // last landmark per polygon is kept.
            landIdsByKey.put(key, new Integer(landKey));
        }
        reader.close();
        reader = null;
    }

    /**
     * Retrieves the Land key associated with the given polygon.
     * There can be more than one landmark per polygon, but this method returns only the last one.
     * @param polyKey A composite key built from concatenating the polygon's census block (CENID) and polygon ID (POLYID). 
     * @return the Land key relative to the given polygon.
     */
    public Integer getLandId(String polyKey) {
        if (landIdsByKey == null) {
            return null;
        }
        return (Integer) landIdsByKey.get(polyKey);
    }
    private Hashtable landIdsByKey;
    private char recordType = '8';
    private final static String CENID_FIELD = "CENID";
    private final static String POLYID_FIELD = "POLYID";
    private final static String LAND_FIELD = "LAND";
}
