package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.grids.IlvMGRSGridZone;
import ilog.views.maps.projection.IlvEllipsoid;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * This class is a Universal Transverse Mercator (UTM) Grid Coordinate Formatter class
 */
public class IlvUTMCoordinateFormatter
        extends IlvAbstractCoordinateFormatter {

    /**
     * Constructs a UTM coordinate formatter.
     */
    public IlvUTMCoordinateFormatter() {
        // Set through super, because this class's setEllipsoid ignores its argument. Precision 0
        // prints whole metres.
        super();
        super.setEllipsoid(IlvEllipsoid.WGS84);
        setCoordinatePrecision(0);
    }

    /**
     * Cached result of toString. Each setter clears it so the next call rebuilds it.
     */
    private String formattedString = null;
    private double longitude       = 0.0;
    private double latitude        = 0.0;
    private double northing        = 0.0;
    private double easting         = 0.0;
    private char   zoneLetter      = 'a';
    private int    zoneNumber      = 0;

    // own number format, to be able to 0-pad the values
    private DecimalFormat numberFormat;
    /**
     * Created on first use. setupFormatters sets its fraction digits, so all access goes through
     * this getter. The pattern pads the integer part to five digits: 4321.7 at precision 0 prints
     * "04322".
     */
    private DecimalFormat getNumberFormat() {
        if(numberFormat == null) {
            numberFormat = new java.text.DecimalFormat("00000.##");
        }
        return numberFormat;
    }
    
    private static boolean showGridIdentification = true;
    
    // only IlvEllipsoid.WGS84 is used; the ellipsoid cannot be changed.
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
    }

    /**
     * Instantiates a UTM formatter from the specified input stream.
     * @param input The input stream to read the state of the formatter from.
     * @throws IlvReadFileException Problems while reading the stream.
     */
    public IlvUTMCoordinateFormatter(IlvInputStream input)
        throws IlvReadFileException {
        // The stream constructor also forces WGS84, since setEllipsoid here ignores its argument.
        super(input);
        // effectively rely on default
        super.setEllipsoid(IlvEllipsoid.WGS84);
    }

    /**
     * Returns the easting of this coordinate.
     * @return the easting
     * @throws IllegalStateException if the coordinate has not been initialized
     */
    public double getEasting()
        throws IllegalStateException {
        return easting;
    }

    /**
     * Returns the latitude of this coordinate.
     * @return the latitude
     * @throws IllegalStateException if the coordinate has not been initialized
     */
    public double getLatitude()
        throws IllegalStateException {
        return latitude;
    }

    /**
     * Returns the longitude of this coordinate.
     * @return the longitude
     * @throws IllegalStateException if the coordinate has not been initialized
     */
    public double getLongitude()
        throws IllegalStateException {
        return longitude;
    }

    /**
     * Returns the northing of this coordinate.
     * @return the northing
     * @throws IllegalStateException if the coordinate has not been initialized
     */
    public double getNorthing()
        throws IllegalStateException {
        return northing;
    }

    /**
     * Returns the zone letter of this coordinate.
     * @return the zone letter
     * @throws IllegalStateException if the coordinate has not been initialized
     */
    public char getZoneLetter()
        throws IllegalStateException {
        return zoneLetter;
    }

    /**
     * Returns the zone number of this coordinate.
     * @return the zone number
     * @throws IllegalStateException if the coordinate has not been initialized
     */
    public int getZoneNumber()
        throws IllegalStateException {
        return zoneNumber;
    }

    /**
     * Parses a string representation of a UTM coordinate and initializes it
     * accordingly.
     * <p>
     * The string format is "UTM <em>separator</em>
     * <em>zone</em> <em>separator</em>
     * <em>zone-letter</em> <em>separator</em>
     * <em>easting</em> <em>separator</em>
     * <em>northing</em>".
     * If the string is incorrect, {@link IllegalArgumentException}
     * is thrown.
     * </p>
     * @param str the string to parse to build the coordinate
     *
     * @throws IllegalArgumentException if the string is null or not well formed
     */
    public void parse(String str)
        throws IllegalArgumentException {
        IllegalArgumentException iae =
            new IllegalArgumentException("String representation is not valid");

        if (str == null) {
            throw new IllegalArgumentException("String representation is null");
        }

        // Every character of the input separator is a delimiter, and empty tokens are skipped, so
        // repeated separators count as one.
        StringTokenizer st = new StringTokenizer(str, getInputSeparator());
        double newEasting = 0, newNorthing = 0;
        int newZone = 0;
        String tmp;
        // 'A' is kept when the letter token is longer than one character. It sorts below 'N', so
        // computeLonLat treats such points as southern.
        char newZl = 'A';

        int nbToken = st.countTokens();
        // Checking the count first means nextToken below cannot run out of tokens.
        if (nbToken != 5) {
          throw iae;
        }
        try {
            // UTM indicator
            tmp = st.nextToken();
            // The match is case-sensitive, so "utm" is rejected.
            if (!tmp.equals("UTM")) {
              throw iae;
            }
            tmp = st.nextToken();
            // The zone is not range-checked here; computeLonLat leaves longitude and latitude
            // unchanged for zones outside 0 to 60.
            newZone = Integer.parseInt(tmp);
            tmp = st.nextToken();
            // the zone letter is only taken from a single-character token
            if (tmp.length() == 1) {
                newZl = tmp.charAt(0);
                if (!Character.isLetter(newZl)) {
                  throw iae;
                }
            }
            newEasting = Double.parseDouble(st.nextToken());
            newNorthing = Double.parseDouble(st.nextToken());
        }
        catch (NumberFormatException exc)
        {
          // Every parse failure surfaces as the same exception, and no field changes unless all
          // tokens parsed.
          throw iae;
        }

        // format is valid, let's initialize the location
        setUTMPoint(newEasting, newNorthing, newZone, newZl);
    }

    /**
     * Initializes this UTM coordinate from the given longitude and latitude,
     * computing the zone, easting and northing.
     *
     * @param longitude the longitude in radians
     * @param latitude the latitude in radians
     *
     */
    public void setLonLat(double longitude, double latitude) {
        // Angles are in radians; easting, northing, zone and band are all recomputed.
        this.longitude = longitude;
        this.latitude = latitude;
        computeFromLonLat();
        formattedString = null;
    }

    /**
     * Initializes this UTMPoint coordinate by converting the given UTM
     * coordinates into longitude/latitude and assigning them this UTM
     * coordinate.
     *
     * @param easting the easting
     * @param northing the northing
     * @param zone the UTM zone [1-60]
     * @param zoneLetter the UTM zone letter [A-Z]
     */
    public void setUTMPoint(double easting, double northing,
                            int zone, char zoneLetter) {
        // Longitude and latitude are derived from these values, and the formatted string is
        // rebuilt on next use.
        this.northing = northing;
        this.easting = easting;
        this.zoneNumber = zone;
        this.zoneLetter = zoneLetter;
        computeLonLat();
        formattedString = null;
    }

    /**
     * Constructs readable string with UTM coordinates.
     *
     * @return a string representation of this coordinate and its associated
     *         projected coordinate.
     */
    public String toString() {
        if (formattedString == null) {
            String ls = getOutputSeparator();
            
            java.text.DecimalFormat nf = getNumberFormat();

            if(showGridIdentification) {
                // Splits each value at 100 km. Easting 512345 passes 600000 to the box lookup and
                // prints 12345; the int casts truncate.
                String boxId = IlvMGRSGridZone.getIdentification(zoneNumber, zoneLetter, (((int) easting / 100000) + 1) * 100000, (((int) northing / 100000) + 1) * 100000);
                formattedString = new StringBuffer()
                                            .append("UTM")
                                            .append(ls)                                    
                                            .append(zoneNumber)
                                            .append(ls)
                                            .append(zoneLetter)
                                            .append(ls)
                                            .append(boxId)
                                            .append(ls)
                                            .append(nf.format(easting % 100000.0))
                                            .append(ls)
                                            .append(nf.format(northing % 100000.0)).toString();
            } else {
                // Without grid identification, the full easting and northing are printed.
                formattedString = new StringBuffer()
                                            .append("UTM")
                                            .append(ls)
                                            .append(zoneNumber)
                                            .append(ls)
                                            .append(zoneLetter)
                                            .append(ls)
                                            .append(nf.format(easting))
                                            .append(ls)
                                            .append(nf.format(northing)).toString();
            }
        }
        return formattedString;
    }


    private void computeFromLonLat() {

        double a = getEllipsoid().getA();
        double es = getEllipsoid().getES(); //  e^2
        double k0 = 0.9996; // scale factor

        // normalize the longitude around [-180, 180)
        double longitude =  Math.toDegrees(this.longitude);
        // Shifts by whole turns: 190 becomes -170, and 180 becomes -180.
        double forcedLongitude =  ((longitude + 180) -
                ((int) ((longitude + 180) / 360)) * 360 - 180);                       
        double lat = this.latitude;
        // Zones are 6 degrees wide starting at -180, so 2.35 degrees falls in zone 31 and -180 in
        // zone 1.
        double lon = Math.toRadians(forcedLongitude);    
        // Compute the UTM Zone from the latitude and longitude
        int zone = (int) (( forcedLongitude + 180) / 6.0) + 1;

        // Handle special cases
        {
            // Norway special case
            if (Math.toDegrees(latitude) >= 56.0 && Math.toDegrees(latitude) < 64.0 && forcedLongitude >= 3.0
                    && forcedLongitude < 12.0)
                zone = 32;
    
            // Special zones for Svalbard
            if (Math.toDegrees(latitude) >= 72.0 && Math.toDegrees(latitude) < 84.0) {
    
                // Between 72 and 84 degrees north, zones 32, 34 and 36 are never chosen.
                // Longitudes of 42 and beyond keep the computed zone.
                if (forcedLongitude >= 0.0 && forcedLongitude < 9.0)
                    zone = 31;
                else if (forcedLongitude >= 9.0 && forcedLongitude < 21.0)
                    zone = 33;
                else if (forcedLongitude >= 21.0 && forcedLongitude < 33.0)
                    zone = 35;
                else if (forcedLongitude >= 33.0 && forcedLongitude < 42.0)
                    zone = 37;
            }
        }
        // For example, zone 31 has its central meridian at 3 degrees.
        double longOrigin = (zone - 1) * 6 - 180 + 3; // +3 puts origin
                                                      // in middle of
                                                      // zone
        double longOriginRad = Math.toRadians(longOrigin);

        double eps = es / (1.0 - es); // second eccentricity squared (e'^2)

        // N is the prime-vertical radius of curvature and M the meridian arc length from the
        // equator, both in the ellipsoid's length unit.
        double N = a / Math.sqrt(1 - es * Math.sin(lat) * Math.sin(lat));
        double T = Math.tan(lat) * Math.tan(lat);
        double C = eps * Math.cos(lat) * Math.cos(lat);
        double A = Math.cos(lat) * (lon - longOriginRad);

        // Note that the term Mo drops out of the "M" equation, because phi
        // (latitude crossing the central meridian, lambda0, at the origin
        // of the x,y coordinates), is equal to zero for UTM.
        double M =
            a
                * ((1.0 - es / 4.0 - 3.0 * es * es / 64.0 - 5.0 * es * es
                    * es / 256.0)
                    * lat
                    - (3.0 * es / 8.0 + 3.0 * es * es / 32.0 + 45.0 * es
                        * es * es / 1024.0)
                        * Math.sin(2.0 * lat) + (15.0 * es * es / 256.0 + 45.0
                    * es * es * es / 1024.0) * Math.sin(4.0 * lat) - (35.0 * es
                    * es * es / 3072.0) * Math.sin(6.0 * lat));

        // k0 = 0.9996 scales the central meridian. The 500000 false easting gives the central
        // meridian an easting of 500000.
        double x =
            (k0 * N * (A + (1.0 - T + C) * A * A * A / 6.0 + (5.0 - 18.0 * T + T
                * T + 72.0 * C - 58.0 * eps)
                * A * A * A * A * A / 120.0)) + 500000.0;

        double y =
            (k0 * (M + N
                * Math.tan(lat)
                * (A * A / 2.0 + (5.0 - T + 9 * C + 4 * C * C) * A * A * A
                    * A / 24.0 + (61.0 - 58.0 * T + T * T + 600 * C - 330.0
                    * eps) * A * A * A * A * A * A / 720.0)));

        // Compute offset if we are in southern hemisphere
        if (Math.toDegrees(latitude) < 0.0) {
            // The false northing keeps southern northings positive.
            y += 10000000.0;
        }

        this.northing = y;
        this.easting = x;
        this.zoneNumber = zone;
        // The band is computed from the latitude in degrees and is 'Z' outside -80 to 84.
        this.zoneLetter = getLatitudeBand(Math.toDegrees(latitude));
    }

    private char getLatitudeBand(double latitude) {
        char letter = 'Z'; // used when the latitude is out of bounds

        // 84 is inclusive, so band X spans 12 degrees where the others span 8.
        if (84.0 >= latitude && latitude >= 72.0) {
            letter = 'X';
        } else if (72.0 > latitude && latitude >= 64.0) {
            letter = 'W';
        } else if (64.0 > latitude && latitude >= 56.0) {
            letter = 'V';
        } else if (56.0 > latitude && latitude >= 48.0) {
            letter = 'U';
        } else if (48.0 > latitude && latitude >= 40.0) {
            letter = 'T';
        } else if (40.0 > latitude && latitude >= 32.0) {
            letter = 'S';
        } else if (32.0 > latitude && latitude >= 24.0) {
            letter = 'R';
        } else if (24.0 > latitude && latitude >= 16.0) {
            letter = 'Q';
        } else if (16.0 > latitude && latitude >= 8.0) {
            letter = 'P';
        } else if (8.0 > latitude && latitude >= 0.0) {
            letter = 'N';
        } else if (0.0 > latitude && latitude >= -8.0) {
            letter = 'M';
        } else if (-8.0 > latitude && latitude >= -16.0) {
            letter = 'L';
        } else if (-16.0 > latitude && latitude >= -24.0) {
            letter = 'K';
        } else if (-24.0 > latitude && latitude >= -32.0) {
            letter = 'J';
        } else if (-32.0 > latitude && latitude >= -40.0) {
            letter = 'H';
        } else if (-40.0 > latitude && latitude >= -48.0) {
            letter = 'G';
        } else if (-48.0 > latitude && latitude >= -56.0) {
            letter = 'F';
        } else if (-56.0 > latitude && latitude >= -64.0) {
            letter = 'E';
        } else if (-64.0 > latitude && latitude >= -72.0) {
            letter = 'D';
        } else if (-72.0 > latitude && latitude >= -80.0) {
            letter = 'C';
        }
        return letter;
    }

    private void computeLonLat() {

        // zone numbers outside [0, 60] leave the longitude and latitude unchanged
        if(zoneNumber<0 || zoneNumber>60){
            return;
        }
        double k0 = 0.9996; // scale factor
        double a = getEllipsoid().getA();
        double es = getEllipsoid().getES(); //  e^2
        double esSq = es * es;
        // n1 is the third flattening, derived from e^2.
        double et = Math.sqrt(1.0 - es); // eta
        double n1 = (1.0 - et) / (1.0 + et);
        double nSq1 = n1 * n1;
        double nCu1 = n1 * n1 * n1;
        double nQu1 = n1 * n1 * n1 * n1;

        double x = easting;
        x = x - 500000.0; // remove 500,000 meter offset for

        // longitude

        double y = northing;

        // remove 10,000,000 meter offset used
        // for southern hemisphere
        if (Character.toUpperCase(zoneLetter) < 'N')
            y -= 10000000.0;

        double longOrigin = (zoneNumber - 1) * 6 - 180 + 3;
        // +3 puts origin in middle of zone

        double eps = es / (1.0 - es); // second eccentricity squared (e'^2)

        // Dividing by k0 and the first arc coefficient gives the rectifying latitude, the starting
        // point for the footpoint series.
        double M =
            (y / k0)
                / (a * (1.0 - es / 4.0 - 3.0 * esSq / 64.0 - 5.0 * esSq
                    * es / 256.0));

        // phi1Rad is the footpoint latitude, where the meridian arc equals the northing.
        double phi1Rad =
            M + (3.0 * n1 / 2.0 - 27.0 * nCu1 / 32.0) * Math.sin(2.0 * M)
                + (21.0 * nSq1 / 16.0 - 55.0 * nQu1 / 32.0)
                * Math.sin(4.0 * M) + (151.0 * nCu1 / 96.0)
                * Math.sin(6.0 * M);
        double N1 =
            a
                / (Math.sqrt(
                1.0 - es * Math.sin(phi1Rad) * Math.sin(phi1Rad)));
        double T1 =
            Math.tan(phi1Rad) * Math.tan(phi1Rad);
        double C1 =
            eps * Math.cos(phi1Rad) * Math.cos(phi1Rad);
        double R1 =
            a
                * (1.0 - es)
                / Math.pow(
                    1.0 - es * Math.sin(phi1Rad)
                        * Math.sin(phi1Rad), 1.5);
        // D is the distance from the central meridian, scaled by N1 and k0.
        double D = x / (N1 * k0);

        double fact1 =
            N1 * Math.tan(phi1Rad) / R1;
        double fact2 =
            D * D / 2.0;
        double fact3 =
            (5.0 + 3.0 * T1 + 10.0 * C1 - 4.0 * C1 * C1 - 9.0
                * eps)
                * D * D * D * D / 24.0;
        double fact4 =
            (61.0 + 90.0 * T1 + 298.0 * C1 + 45.0 * T1 * T1 - 252.0 * eps - 3.0
                * C1 * C1)
                * D * D * D * D * D * D / 720.0;
        double lat =
            phi1Rad - fact1 * (fact2 - fact3 + fact4);

        double fact5 =
            (1.0 + 2.0 * T1 + C1) * D * D * D / 6.0;
        double fact6 =
            (5.0 - 2.0 * C1 + 28.0 * T1
                - 3.0 * C1 * C1 + 8.0 * eps + 24.0 * T1 * T1)
                * D * D * D * D * D / 120.0;
        // longitude in degrees
        double lon =
            longOrigin + Math.toDegrees((D - fact5 + fact6) / Math.cos(phi1Rad));

        // Latitude is already in radians. Longitude is built in degrees from longOrigin and then
        // converted, matching the radian inputs of setLonLat.
        this.latitude = lat;
        this.longitude = Math.toRadians(lon);
    }

    protected void setupFormatters() {
        // the number format is private to this class, so its precision
        // is set here.
        getNumberFormat().setMaximumFractionDigits(getPrecision());
        // Equal minimum and maximum fraction digits print exactly getPrecision() decimals, so
        // precision 2 prints 4321.5 as "04321.50".
        getNumberFormat().setMinimumFractionDigits(getPrecision());
    }

    public String getAngleString(double angleValue)
            throws UnsupportedOperationException {
        // Always throws for this formatter.
        throw new UnsupportedOperationException(
                getClass() + " does not support getAngleString ");
    }

    /**
     * Compares this formatter to another formatter to see if they are the same.
     * @param otherObj the reference object with which to compare.
     * @return <code>true</code> if this formatter has the same settings as the
     *         formatter in <code>otherObj</code>;
     *         <code>false</code> otherwise.
     */
    public boolean equals(Object otherObj) {
        if (this == otherObj) {
            return true;
        }
        if (otherObj instanceof IlvUTMCoordinateFormatter) {
            // Equality rests entirely on the superclass comparison; the coordinate fields are not
            // compared.
            if (super.equals(otherObj)) {
                return true;
            }
        }
        return false;

    }

}
