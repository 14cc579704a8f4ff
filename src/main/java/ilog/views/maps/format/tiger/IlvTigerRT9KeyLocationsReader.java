package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A class that reads TIGER Record type 9 (key locations)
 * 
 * 
 */
class IlvTigerRT9KeyLocationsReader {

    /**
     * Creates a new TIGER record type 9 file (key locations) reader
     * for the given path.
     * @param keyLocationsPath The path to the file containing key locations data.
     */
    public IlvTigerRT9KeyLocationsReader(String keyLocationsPath) {
        // The map is created before opening, so getProperties returns null instead of throwing
        // when the file is missing.
        propertiesByKey = new Hashtable();
        try {
            BufferedReader reader = null;
            reader =
                    IlvTigerReader.openReaderFromPath(keyLocationsPath,
                                                      recordType);
            loadProperties(reader);
        } catch (IOException ex) {
            // No record type 9 file: ignore.

        }
    }

    /**
     * Creates a new TIGER record type 9 file (key locations) reader 
     * for the given URL.
     * @param keyLocationsURL The URL to the file containing key locations data.
     */
    public IlvTigerRT9KeyLocationsReader(URL keyLocationsURL){
        propertiesByKey = new Hashtable();
        try {
            BufferedReader reader = null;
            reader =
                    IlvTigerReader.openReaderFromUrl(keyLocationsURL,
                                                     recordType);
            loadProperties(reader);
        } catch (IOException ex) {
            // No record type 9 file: ignore.

        }

    }

    private void loadProperties(BufferedReader reader) throws IOException {

        String line;
        while ((line = reader.readLine()) != null) {
            IlvFeatureAttributeProperty props =
                    IlvTigerReader.parseRecord(line, recordType);
            // The key is built the same way as IlvTigerRT8LandmarksReader builds it, CENID
            // followed by POLYID in decimal, so the same polygon key works for both.
            String key =
                    new StringBuffer().append(IlvStringAttribute.StringValue(props, CENID_FIELD))
                    .append(IlvIntegerAttribute.IntValue(props, POLYID_FIELD))
                    .toString();
            // A later record with the same key replaces the earlier one.
            propertiesByKey.put(key, props);
        }
        reader.close();
        reader = null;
    }

    /**
     * Retrieves the attributes associated with the given key.
     * @param key A composite key built from concatenating the polygon's census block (CENID) and polygon ID (POLYID). 
     * @return The attributes associated with the given key.
     */
    public IlvFeatureAttributeProperty getProperties(String key) {
        return (IlvFeatureAttributeProperty) propertiesByKey.get(key);
    }
    private Hashtable propertiesByKey;
    private char recordType = '9';
    private final static String CENID_FIELD = "CENID";
    private final static String POLYID_FIELD = "POLYID";
}
