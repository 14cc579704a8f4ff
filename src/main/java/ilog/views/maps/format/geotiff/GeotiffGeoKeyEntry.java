package ilog.views.maps.format.geotiff;

/**
 * One entry of the GeoKey directory of a GeoTIFF file: the key id, the TIFF
 * tag that holds the value (0 when the value is stored in the entry itself),
 * the number of values, and the value itself or its offset in the tag.
 */
public class GeotiffGeoKeyEntry {

    private final int keyId;
    private final int tiffTagLocation;
    private final int valueCount;
    private final int valueOffset;

    /**
     * Creates an entry.
     * @param keyId The GeoKey id.
     * @param tiffTagLocation The TIFF tag holding the value, or 0 if the
     * value is stored in the entry.
     * @param valueCount The number of values.
     * @param valueOffset The value when the location is 0, otherwise the
     * index of the first value in the tag.
     */
    GeotiffGeoKeyEntry(int keyId, int tiffTagLocation, int valueCount, int valueOffset) {
        this.keyId = keyId;
        this.tiffTagLocation = tiffTagLocation;
        this.valueCount = valueCount;
        this.valueOffset = valueOffset;
    }

    /**
     * Returns the TIFF tag holding the value, or 0 if the value is stored in
     * the entry.
     */
    public int getTIFFTagLocation() {
        return tiffTagLocation;
    }

    /**
     * Returns the number of values.
     */
    public int getValueCount() {
        return valueCount;
    }

    /**
     * Returns the index of the first value in the tag given by
     * {@link #getTIFFTagLocation}.
     */
    public int getValueOffset() {
        // This is meaningful only when the tag location is not 0. For example, offset 2 and count
        // 3 refer to values 2 to 4 of that tag.
        return valueOffset;
    }

    /**
     * Returns the value of a key stored in the entry (a SHORT value, for
     * example a code).
     */
    public int getKeyValue() {
        // This reads the same field as getValueOffset(). It is meaningful only when
        // getTIFFTagLocation() returns 0.
        return valueOffset;
    }
}
