/*
 * Models one MGRS grid zone as a latitude/longitude rectangle in radians, identified by a zone
 * number and a band letter. Construction validates the pair against a static band table and the
 * irregular zones, throwing InvalidGridZone or setting the bounds. getProjection lazily builds and
 * caches a polar stereographic or transverse Mercator projection for the zone. The static
 * getIdentification turns projected x/y metres into the two-letter 100 km square code from fixed
 * letter alphabets. write and the stream constructor save and restore only zone and band, and
 * rebuild the bounds from them.
 */
package ilog.views.maps.grids;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvUniversalPolarStereographicProjection;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;

import java.io.IOException;

/**
 * Represents a zone in the Military Grid Reference System (MGRS).
 */
public class IlvMGRSGridZone extends IlvLatLonRectangleGridZone {

    /**
    * Thrown when an invalid MGRS Grid Zone is specified. (A valid
    * grid zone is between zones 1 and 60 inclusive and bands A through
    * Z exclusive of I and O).
    */
    public static class InvalidGridZone extends Exception {
        public InvalidGridZone(String msg) {
            super(msg);
        }
    }
    
    private static MGRSBand[] bands = new MGRSBand[] {new MGRSBand(90,84,'Z'),
            new MGRSBand(90,84,'Y'),
            new MGRSBand(84,72,'X'), 
            new MGRSBand(72,64,'W'),
            new MGRSBand(64,56,'V'),
            new MGRSBand(56,48,'U'),
            new MGRSBand(48,40,'T'),
            new MGRSBand(40,32,'S'),
            new MGRSBand(32,24,'R'),
            new MGRSBand(24,16,'Q'),
            new MGRSBand(16,8,'P'),
            new MGRSBand(8,0,'N'),
            new MGRSBand(0,-8,'M'),
            new MGRSBand(-8,-16,'L'),
            new MGRSBand(-16,-24,'K'),
            new MGRSBand(-24,-32,'J'),
            new MGRSBand(-32,-40,'H'),
            new MGRSBand(-40,-48,'G'),
            new MGRSBand(-48,-56,'F'),
            new MGRSBand(-56,-64,'E'),
            new MGRSBand(-64,-72,'D'),
            new MGRSBand(-72,-80,'C'),
            new MGRSBand(-90,-80,'B'),
            new MGRSBand(-90,-80,'A')
    };
    
    
    
    /**
    * Adds a range of MGRS grid zones between the specified zone and 
    * band parameters to the specified grid.
    */
    public static void addZones(IlvMGRSGrid grid, 
                                char firstBand, char lastBand, 
                                int firstZone, int lastZone) {
        // Every zone/band pair in the range is tried, and pairs the constructor rejects are
        // skipped. For example, addAllZones adds each polar band only for zone 1, and skips X in
        // zones 32, 34 and 36.
        for (int zone = firstZone; zone <= lastZone; zone++) {
            for (char band = firstBand; band <= lastBand; band++) {
                try {
                    grid.addGridZone(new IlvMGRSGridZone(zone, band));
                } catch (InvalidGridZone ex) {
                    // do nothing
                }
            }
        }
    }
    
    /**
    * Adds all MGRS grid zones to the specified grid.
    */
    public static void addAllZones(IlvMGRSGrid grid) {
        addZones(grid, 'A', 'Z', 1, 60);
    }

    final private char band; 
    
    private IlvProjection projection;
    
    final private int zone;
    
    /**
    * Constructs an MGRS grid zone from a zone number and a band letter.
    */
    public IlvMGRSGridZone(int zone_number, char band_letter) 
    throws InvalidGridZone {
        // Both fields must be assigned before initBounds runs, because it reads them to choose and
        // validate the bounds.
        band = band_letter;
        zone = zone_number;
        initBounds();
    }
    
    private void initBounds() throws InvalidGridZone {
        MGRSBand band_object = findBand(band);
        // The zone must be in 1..60 and the band must be in the table, otherwise construction
        // fails with the invalid-band message.
        if ((band_object == null) || (zone <= 0) || (zone > 60)) {
            throw new InvalidGridZone(invalidBandMessage);
        }
        // Table entries are not all ordered the same way (A and B are stored as -90,-80), so the
        // smaller radian value always becomes the minimum.
        if (band_object.endLat < band_object.startLat) {
            setLatMin(band_object.endLat);
            setLatMax(band_object.startLat);
        }
        else {
            setLatMin(band_object.startLat);
            setLatMax(band_object.endLat);
        }
        // Regular zones are 6 degrees wide starting at -180; zone 1 gives -180..-174, and zone 60
        // gives 174..180.
        double lonMin = (double)(zone - 1) * 6 - 180;
        double lonMax = lonMin + 6;
        // In band V, zone 31 is narrowed to 0..3 and zone 32 is widened to 3..12.
        if (band == 'V') {
            if (zone == 31) { lonMax = 3; }
            if (zone == 32) { lonMin = 3; lonMax = 12; }
        }
        // In band X, the odd zones 31 to 37 are resized to 0..9, 9..21, 21..33 and 33..42, and the
        // even zones 32, 34 and 36 do not exist.
        if (band == 'X') {
            if (zone == 31) { lonMax = 9;  }
            if (zone == 32) { 
                throw new InvalidGridZone(doesNotExistMessage);
            }
            if (zone == 33) { lonMin = 9;  lonMax = 21; }
            if (zone == 34) {
                throw new InvalidGridZone(doesNotExistMessage);
            }
            if (zone == 35) { lonMin = 21; lonMax = 33; }
            if (zone == 36) {
                throw new InvalidGridZone(doesNotExistMessage);
            }
            if (zone == 37) { lonMin = 33; lonMax = 42; }
        }
        // Each polar band exists only as zone 1, and each covers one hemisphere of longitude.
        if (band == 'Y') {
            if (zone != 1) {
                throw new InvalidGridZone(doesNotExistMessage);
            }
            lonMin = -180;
            lonMax = 0;
        }
        if (band == 'Z') { 
            if (zone != 1) {
                throw new InvalidGridZone(doesNotExistMessage);
            }
            lonMin = 0;
            lonMax = 180;
        }
        if (band == 'A') {
            if (zone != 1) {
                throw new InvalidGridZone(doesNotExistMessage);
            }
            lonMin = -180;
            lonMax = 0; 
        }
        if (band == 'B') {
            if (zone != 1) {
                throw new InvalidGridZone(doesNotExistMessage);
            }
            lonMin = 0;
            lonMax = 180;
        }
        // Longitudes are computed in degrees but stored in radians, like the latitudes taken from
        // MGRSBand.
        setLonMin(Math.toRadians(lonMin));
        setLonMax(Math.toRadians(lonMax));
    }
    
    public char getBand() {
        return band;
    }
    
    /**
    * Returns the projection Universal Transverse Mercator projection 
    * corresponding to this MGRS zone, if the band does not correspond to
    * the poles; or the Universal Polar Stereographic projection
    * otherwise.
    */
    public IlvProjection getProjection() {
        // Bands at or below B and at or above Y are polar. The projection is built on the first
        // call and reused afterwards; band and zone are final, so the cached choice stays valid.
        if ((band <= 'B') || (band >= 'Y')) {
            if (projection == null) {
                IlvUniversalPolarStereographicProjection upsp = new IlvUniversalPolarStereographicProjection();
                upsp.setEllipsoid(IlvEllipsoid.WGS84);
                upsp.setCentralMeridian(0);
                if (band <= 'B') { // South pole
                    upsp.setSouth(true);
                } else {
                    upsp.setSouth(false);
                }
                upsp.setUnit(IlvLinearUnit.METER);
                upsp.setFalseEasting(2000000);
                upsp.setFalseNorthing(2000000);
                upsp.setScaleFactor(0.994);
                projection = upsp;
            }
        } else {
            if (projection == null) {
                IlvUniversalTransverseMercatorProjection utmp = new IlvUniversalTransverseMercatorProjection();
                // If a setter throws, the stack trace is printed and the projection object is
                // still cached and returned with the settings applied so far.
                try {
                    utmp.setZone(zone);
                    utmp.setEllipsoid(IlvEllipsoid.WGS84);
                    utmp.setCentralParallel(0);
                    utmp.setUnit(IlvLinearUnit.METER);
                    utmp.setFalseEasting(500000);
                    // Bands after M lie north of the equator and use false northing 0; bands from
                    // C to M use 10000000.
                    if (band > 'M') {
                        utmp.setFalseNorthing(0);
                    } else {
                        utmp.setFalseNorthing(10000000);
                    }
                    utmp.setScaleFactor(0.9996);
                } catch (IlvBadProjectionParameter ex) {
                    ex.printStackTrace();
                }
                projection = utmp;
            }
        }
        return projection;
    }
    
    /**
    * Returns the number of this MGRS zone, between 1 and 60
    * inclusive.
    */
    public int getZone() {
        return zone;
    }
    
    /**
    * Returns a string representation of this object.
    */
    public String toString() {
        // Polar zones print as the band letter alone, such as "Z"; other zones print the number
        // followed by the band, such as "31U".
        if ((band <= 'B') || (band >= 'Y')) {
            return "" + band;
        }
        return "" + zone + band;
    }
    
    private MGRSBand findBand(char band) {
        for (int i = 0; i < bands.length; i++) {
            if (bands[i].letter == band) {
                return bands[i];
            }
        }
        return null;
    }
    
    public void write(IlvOutputStream out) throws IOException {
        out.write("zone", zone);
        out.write("band", band);
    }
    /**
    * For internal use only.
    * <p>
    * This constructor and the correspondent write method are used for 
    * serializing Maps objects.
    *
    */
    public IlvMGRSGridZone(IlvInputStream in) throws IlvReadFileException {
        zone = in.readInt("zone");
        // The band is read back as an integer and cast to a char.
        band = (char)in.readInt("band");
        try {
            // An invalid stored pair prints the stack trace, and construction still completes.
            initBounds();
        } catch (InvalidGridZone ex) {
            ex.printStackTrace();
        }
    }
    
    
    // the 20 UTM row letters, A to V without I and O, twice
    protected static final String alphabet = 
        "ABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUV";
    
    /**
     * Letters for the polar square code; getIdentification indexes it with the rounded x in 100 km
     * units minus 10.
     */
    protected static final String alphabetpolex = 
        "KLPQRSTUXYZABCFGHJKLPQRSTUXYZ";
    
    protected static final String alphabetx = 
        "ABCDEFGHJKLMNPQRSTUVWXYZABCDEFGHJKLMNPQRSTUVWXYZABCDEFGHJKLMNPQRSTUVWXYZ";
    
    public String getSubgridIdentification(double x, double y) {
        return getIdentification(getZone(), getBand(), x, y);
    }
    
    public static String getIdentification(int zone, char band, double x, double y) {
        if ((band <= 'B') || (band >= 'Y')) {
            // Polar case: x = 2000000 rounds to 20, giving alphabetpolex index 10 ('Z'); y =
            // 2000000 rounds to 20, giving alphabet index 6 ('G'), so the result is "ZG". Indices
            // outside either string leave '?' in that position.
            int row = (int)Math.round(x / 100000);
            int col = (int)Math.round(y / 100000);
            char csi_0 = '?';
            char csi_1 = '?';
            try {
                csi_0 = alphabetpolex.charAt(row - 10);
                csi_1 = alphabet.charAt(col - 14);
            } catch (Exception ex) {
                // letters out of range stay '?'
            }
            return "" + csi_0 + csi_1;
        }
        // Folds y into the range 0..2000000 so the 100 km index fits the 20-letter cycle; exactly
        // 2000000 is kept as it is.
        while (y > 2000000) {
            y -= 2000000;
        }
        while (y < 0) {
            y += 2000000;
        }
        // Both coordinates are rounded to 100 km units and shifted to zero-based indices; x later
        // loses one more step, with a floor of 0.
        int row_letter_index = (int)Math.round(x / 100000) - 1;
        int col_letter_index = (int)Math.round(y / 100000) - 1;
        int col_letter_offset;
        int row_letter_offset;
        // The letter offsets repeat every six zones; zone numbers divisible by 6 fall to the
        // default case.
        switch (zone % 6) {
            case 1:
                col_letter_offset = 0;
                row_letter_offset = 0;
                break;
            case 2:
                col_letter_offset = 5;
                row_letter_offset = 8;
                break;
            case 3:
                col_letter_offset = 0;
                row_letter_offset = 16;
                break;
            case 4:
                col_letter_offset = 5;
                row_letter_offset = 0;
                break;
            case 5:
                col_letter_offset = 0;
                row_letter_offset = 8;
                break;
            default:
                col_letter_offset = 5;
                row_letter_offset = 16;
                break;
        }
        char rsi_0;
        char rsi_1;
        try {
            // Worked example for zone 31 (offsets 0, 0): x = 450000 rounds to 5, becomes 4, then
            // 3, giving alphabetx 'D'. y = 5300000 folds to 1300000, rounds to 13 and becomes 12,
            // giving alphabet 'N'. The result is "DN".
            rsi_1 = alphabet.charAt(col_letter_index + 
                    col_letter_offset);
            row_letter_index--;
            if (row_letter_index < 0) {
                row_letter_index = 0;
            }
            rsi_0 = alphabetx.charAt(row_letter_index + 
                    row_letter_offset);
        } catch (StringIndexOutOfBoundsException ex) {
            // Any index past either alphabet makes both letters '?'.
            rsi_0 = '?';
            rsi_1 = '?';
        }
        
        return "" + rsi_0 + rsi_1;
    }
    
    private static class MGRSBand {
        double startLat, endLat;
        char letter;
        /**
         * Degrees are converted to radians once here, so the bounds that initBounds copies are
         * already in radians.
         */
        MGRSBand(int startLat, int endLat, char letter) {
            this.startLat = Math.toRadians(startLat);
            this.endLat = Math.toRadians(endLat);
            this.letter = letter;
        }
    }
    

    /**
     * Holds the Class object loaded by class$, which is used as the lookup key for the localized
     * messages. It is null until the first message initializer assigns it, and the second
     * initializer reuses it.
     */
    static Class classCache;
    final private static String doesNotExistMessage = IlvMapUtil.
        getString(classCache == null 
                  ? (classCache = class$("ilog.views.maps.grids.IlvMGRSGridZone"))
                  : classCache, "IlvMGRSGridZone.DoesNotExits");
    final private static String invalidBandMessage = IlvMapUtil.
        getString(classCache == null 
                  ? (classCache = class$("ilog.views.maps.grids.IlvMGRSGridZone"))
                  : classCache, "IlvMGRSGridZone.InvalidBand");
    
    /**
     * Loads the named class. A missing class is rethrown as NoClassDefFoundError, with the
     * original exception kept as the cause.
     */
    static Class class$(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
        throw (NoClassDefFoundError)new NoClassDefFoundError().
            initCause(cnfe);
        }
    }
}
