/*
 * Reads GeoTIFF metadata from a TIFF image decoded by Batik: it fetches the image's
 * "tiff_directory" property on first use, parses the GeoKeyDirectory tag into a map of key entries
 * keyed by key id, and decodes the tie point, pixel scale and tile size tags into typed arrays.
 * Each public getter caches a found result in a field, so later calls skip the directory. Geo key
 * lookups return -1 or NaN when a key is absent, and double-valued keys are resolved through the
 * TIFF tag that the key entry points to.
 */
package ilog.views.maps.format.geotiff;

import ilog.views.maps.IlvUnit;

import java.util.HashMap;

import org.apache.batik.ext.awt.image.codec.tiff.TIFFDirectory;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFField;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImage;

public class IlvGeotiffTagDictionnary {

    private TIFFImage image;
    private TIFFDirectory directory;
    private TIFFDirectory copyDirectory;
    /**
     * Maps an Integer key id to its GeotiffGeoKeyEntry; it is built once by getGeoKeys and is
     * empty when the image has no GeoKeyDirectory tag.
     */
    private HashMap geoKeys;
    /**
     * Type of the field most recently decoded by readFieldValue. getTileSize reads it right after
     * readTag to know which array type was produced, so the call order matters.
     */
    private int tiffType;

    // constants values representing tags

    // ModelTiePointTag
    private static final int TIE_POINTS_TAG = 33922;
    // GeoKeyDirectoryTag
    private static final int GEO_KEY_DIRECTORY_TAG = 34735;
    /**
     * Null until getTiePoints finds the tag; while the tag is absent, every call reads the
     * directory again.
     */
    private double[] tiePoints;
    // ModelPixelScaleTag
    private static final int PIXEL_SCALE_TAG = 33550;

    // some other "standard" tags
    private static final int TILE_WIDTH_TAG = 322;
    private static final int TILE_LENGTH_TAG = 323;

    // the GeoTIFF Tag values
    private double[] pixelScale;
    private long[] tileSize;
    /**
     * -1 means not yet found; it stays -1, and the lookup is retried, when the raster type key is
     * missing.
     */
    private int rasterType = -1;

    /**
     * Only stores the image; the directory and geo keys are read lazily by the getters.
     */
    IlvGeotiffTagDictionnary(TIFFImage img) {
        this.image = img;
    }

    private TIFFDirectory getDirectory() {
        if (directory == null) {
            directory = (TIFFDirectory)image.getProperty("tiff_directory");
        }
        return directory;
    }

    private TIFFDirectory getCopyDirectory() {
        if (copyDirectory == null) {
            copyDirectory = (TIFFDirectory)image.getProperty("tiff_directory");
        }
        return copyDirectory;
    }

    /**
     * The tag holds a four-value header (version, revision, minor revision, key count) followed by
     * four values per key: key id, TIFF tag location, count and value or offset.
     */
    private HashMap getGeoKeys() {

        if (geoKeys == null) {

            TIFFField field = getCopyDirectory().getField(GEO_KEY_DIRECTORY_TAG);
            if (field == null) {
                geoKeys = new HashMap();
                return geoKeys;
            }

            int i = 0;
            int temp = field.getAsInt(i++);
            short version = (short)temp;
            temp = field.getAsInt(i++);
            short revision = (short)temp;
            temp = field.getAsInt(i++);
            short minorRevision = (short)temp;
            int numKeys = field.getAsInt(i++);
            // each key entry takes four values after the header
            int maxKeys = (field.getCount() - i) / 4;
            // The declared key count is clamped to what the field really holds; for example, a
            // field of 12 values leaves (12 - 4) / 4 = 2 entries, so a declared count of 5 becomes
            // 2.
            if (numKeys > maxKeys) {
                numKeys = maxKeys;
            }
            if (numKeys < 0) {
                numKeys = 0;
            }

            geoKeys = new HashMap(numKeys);

            for (int j = 0; j < numKeys; j++) {
                temp = field.getAsInt(i++);
                short keyId = (short)temp;
                int tiffTagLocation = field.getAsInt(i++);
                temp = field.getAsInt(i++);
                short count = (short)temp;
                int value = field.getAsInt(i++);
                GeotiffGeoKeyEntry entry = new GeotiffGeoKeyEntry(keyId, tiffTagLocation, count, value);
                // A repeated key id replaces the earlier entry, so the last one in the tag wins.
                geoKeys.put(new Integer(keyId), entry);
            }
        }
        return geoKeys;
    }

    /**
     * Only single-valued entries are resolved: the entry's tag location names the field to read,
     * and its value offset is the index within that field. The result is NaN if the entry is null,
     * has another count, or its field is absent.
     */
    private double readDoubleValue(GeotiffGeoKeyEntry entry) {

        double result = Double.NaN;
        if (entry != null && entry.getValueCount() == 1) {
            TIFFField field = getCopyDirectory().getField(entry.getTIFFTagLocation());
            if (field == null) {
                return result;
            }
            result = field.getAsDouble(entry.getValueOffset());
        }

        return result;
    }

    /**
     * Decodes a field into an array that matches its TIFF type: String[], short[], long[] or
     * double[] (RATIONAL and DOUBLE both give double[]). Other types print a message and return
     * null. tiffType is set before the switch, so it is updated even when null is returned.
     */
    private Object readFieldValue(TIFFField field) {

        Object aObject = null;
        int type = field.getType();
        int valueCount = field.getCount();
        tiffType = type;

        switch (type) {

            case TIFFField.TIFF_BYTE:
                System.out.println("not yet : TIFF_BYTE");
                break;

            case TIFFField.TIFF_ASCII:
                // If getAsString fails partway, the remaining slots stay null.
                String[] asciiValue = new String[valueCount];
                try {
                    for (int i = 0; i < valueCount; i++) {
                        asciiValue[i] = field.getAsString(i);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // keep the strings read so far
                }
                aObject = asciiValue;
                break;

            case TIFFField.TIFF_SHORT:
                short[] shortValue = new short[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    shortValue[i] = (short)field.getAsLong(i);
                }
                aObject = shortValue;
                break;

            case TIFFField.TIFF_SLONG:
                System.out.println("not yet : TIFF_SLONG");
                break;

            case TIFFField.TIFF_LONG:
                long[] longValue = new long[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    longValue[i] = field.getAsLong(i);
                }
                aObject = longValue;
                break;

            case TIFFField.TIFF_RATIONAL:
                double[] rationalValue = new double[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    rationalValue[i] = field.getAsDouble(i);
                }
                aObject = rationalValue;
                break;

            case TIFFField.TIFF_SBYTE:
                System.out.println("not yet : TIFF_SBYTE");
                break;

            case TIFFField.TIFF_UNDEFINED:
                System.out.println("not yet : TIFF_UNDEFINED");
                break;

            case TIFFField.TIFF_SSHORT:
                System.out.println("not yet : TIFF_SSHORT");
                break;

            case TIFFField.TIFF_SRATIONAL:
                System.out.println("not yet : TIFF_SRATIONAL");
                break;

            case TIFFField.TIFF_FLOAT:
                System.out.println("not yet : TIFF_FLOAT");
                break;

            case TIFFField.TIFF_DOUBLE:
                double[] doubleValue = new double[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    doubleValue[i] = field.getAsDouble(i);
                }
                aObject = doubleValue;
                break;

            default:
                new Exception("Default reached").printStackTrace();
                break;
        }

        return aObject;
    }

    /**
     * Returns null without touching tiffType when the tag is absent.
     */
    private Object readTag(int id) {
        TIFFField field = getDirectory().getField(id);
        if (field == null) {
            return null;
        }
        return readFieldValue(field);
    }

    private GeotiffGeoKeyEntry getGeoKeyEntry(int key) {
        return (GeotiffGeoKeyEntry)getGeoKeys().get(new Integer(key));
    }

    /**
     * The decoded value is cast to double[], which matches the DOUBLE and RATIONAL cases of
     * readFieldValue.
     */
    public double[] getTiePoints() {
        if (tiePoints == null) {
            Object obj = readTag(TIE_POINTS_TAG);
            tiePoints = (double[])obj;
        }
        return tiePoints;
    }

    public double[] getPixelScale() {
        if (pixelScale == null) {
            Object obj = readTag(PIXEL_SCALE_TAG);
            pixelScale = (double[])obj;
        }
        return pixelScale;
    }

    /**
     * The width tag's decoded type, taken from tiffType, decides how both the width and the length
     * arrays are cast. Only the first value of each is kept, widened to long; for example, SHORT
     * width 256 and length 512 give {256, 512}. If either tag is missing, or the type is neither
     * LONG nor SHORT, the result is null and is not cached.
     */
    public long[] getTileSize() {

        if (tileSize != null) {
            return tileSize;
        }

        Object obj = readTag(TILE_WIDTH_TAG);

        // the tile size may be stored either as LONG or as SHORT values
        if (tiffType == TIFFField.TIFF_LONG) {

            long[] xtileSize = (long[])obj;
            long[] ytileSize = (long[])readTag(TILE_LENGTH_TAG);

            if (xtileSize == null || ytileSize == null) {
                return tileSize;
            }

            tileSize = new long[2];
            tileSize[0] = xtileSize[0];
            tileSize[1] = ytileSize[0];

        } else if (tiffType == TIFFField.TIFF_SHORT) {

            short[] xtileSize = (short[])obj;
            short[] ytileSize = (short[])readTag(TILE_LENGTH_TAG);

            if (xtileSize == null || ytileSize == null) {
                return tileSize;
            }

            tileSize = new long[2];
            tileSize[0] = xtileSize[0];
            tileSize[1] = ytileSize[0];
        }

        return tileSize;
    }

    public int getRasterType() {
        if (rasterType == -1) {
            // GTRasterTypeGeoKey
            GeotiffGeoKeyEntry entry = getGeoKeyEntry(1025);
            if (entry != null) {
                rasterType = entry.getKeyValue();
            }
        }
        return rasterType;
    }

    /**
     * Returns the entry's stored value, or -1 when the key is absent.
     */
    public int getGeoValue(int geoKeyId) {
        GeotiffGeoKeyEntry entry = getGeoKeyEntry(geoKeyId);
        if (entry != null) {
            return entry.getKeyValue();
        }
        return -1;
    }

    /**
     * Double-valued keys are read indirectly through readDoubleValue; an absent key gives NaN.
     */
    public double getGeoDoubleValue(int geoKeyId) {
        GeotiffGeoKeyEntry entry = getGeoKeyEntry(geoKeyId);
        if (entry != null) {
            return readDoubleValue(entry);
        }
        return Double.NaN;
    }

    /**
     * Converts with unit.toKernel only when a value was found and a unit is given; otherwise the
     * raw value, or NaN, is returned.
     */
    public double getGeoUnitValue(IlvUnit unit, int geoKeyId) {
        double value = getGeoDoubleValue(geoKeyId);
        if (!Double.isNaN(value) && unit != null) {
            value = unit.toKernel(value);
        }
        return value;
    }

}
