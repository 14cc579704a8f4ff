package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvProjectionUtil;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * This class is able to parse latitude and longitude coordinate expressed in 
 * the degree-minute-second format.
 * 
 * @see ilog.views.maps.projection.IlvProjectionUtil
 */
public class IlvDMSCoordinateFormatter  extends IlvAbstractCoordinateFormatter {

    /**
     * One shared exception instance is thrown by every getter, so its stack trace is the one
     * captured when the class was loaded, not the trace of the failing call.
     */
    static private IllegalStateException noPointError =
    new IllegalStateException(
            "A point must be specified first using either " +
            "setLonLat or setPointString methods");
    
    /**
     * Creates a default DMS coordinate formatter with a default coordinate precision of 2.
     */
    public IlvDMSCoordinateFormatter() {
        // The precision is the number of fraction digits shown for the seconds. With 2, 12.5
        // seconds is shown as "12.50".
        setCoordinatePrecision(2);
    }
    
    /**
     * Constructs a new IlvDMSCoordinateFormatter.
     * @param input The stream from which the IlvDMSCoordinateFormatter is read.
     * @throws IlvReadFileException In case of a problem when reading the stream.
     */
    public IlvDMSCoordinateFormatter(IlvInputStream input)
        throws IlvReadFileException {
        // Precision comes from the stream here, and updateStrings() has not run yet. Every getter
        // throws until parse or a setter is called.
        super(input);
    }

    /**
    * Gets the parsed latitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public double getLatitude() throws IllegalStateException {
        // latitudeText is set only by updateStrings(), so a non-null value means a point has been
        // set.
        if (latitudeText == null) throw noPointError;
        return latitude;
    }

    /**
    * Gets the parsed degrees in the latitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public int getLatitudeDegrees() {
        if (latitudeText == null) throw noPointError;
        return latitudeDegrees;
    }

    /**
    * Gets the parsed minutes in the latitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public int getLatitudeMinutes() {
        if (latitudeText == null) throw noPointError;
        return latitudeMinutes;
    }

    /**
    * Gets the parsed seconds in the latitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public double getLatitudeSeconds() {
        if (latitudeText == null) throw noPointError;
        return latitudeSeconds;
    }

    /**
    * Returns the parsed latitude coordinate
    * as a string.
    */
    public String getLatitudeString(){
        if (latitudeText == null) throw noPointError;
        return latitudeText;
    }

    /**
    * Gets the parsed longitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public double getLongitude() throws IllegalStateException {
        if (longitudeText == null) throw noPointError;
        return longitude;
    }

    /**
    * Gets the parsed degrees in the longitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public int getLongitudeDegrees() {
        if (longitudeText == null) throw noPointError;
        return longitudeDegrees;
    }

    /**
    * Gets the parsed minutes in the longitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public int getLongitudeMinutes() {
        if (longitudeText == null) throw noPointError;
        return longitudeMinutes;
    }

    /**
    * Gets the parsed seconds in the longitude
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public double getLongitudeSeconds() {
        if (longitudeText == null) throw noPointError;
        return longitudeSeconds;
    }

    /**
    * Returns the parsed longitude coordinate
    * as a string.
    */
    public String getLongitudeString() {
        if (longitudeText == null) throw noPointError;
        return longitudeText;
    }

    /**
    * Returns true when the East hemisphere
    * was given in the parsed string. False otherwise.
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public boolean isEast(){
        if (longitudeText == null) throw noPointError;
        return longitudeHemisphere == 'E';
    }

    /**
    * Returns true when the North hemisphere
    * was given in the parsed string. False otherwise.
    * @throws IllegalStateException if no call to parse(String)
    * or setLonLat(double,double)
    * was done before a call to this method.
    */
    public boolean isNorth() {
        if (latitudeText == null) throw noPointError;
        return latitudeHemisphere == 'N';
    }

    /**
    * Parses the given string.
    * @param text is the string to parse.
    * @throws java.lang.IllegalArgumentException if an error occurs
    * during the parsing
    */
    public void parse(String text) throws IllegalArgumentException{

        // Built once so that every syntax failure below reports the same message.
        IllegalArgumentException exception =
        new IllegalArgumentException(
                "String representation is not valid");

        if (text == null)
            throw new IllegalArgumentException(
                    "String representation is null");

        StringTokenizer tk =
        new StringTokenizer(
                text, getInputSeparator());

        //parse the latitude and longitude
        if (tk.countTokens() != 2) {
            // A string with no separator, or with three or more fields, is rejected before
            // anything is parsed.
            throw exception; //should have exactly two components
        }

        // The first field is always taken as the latitude and the second as the longitude.
        String lath = tk.nextToken();
        String lonh = tk.nextToken();

        // An empty field makes charAt(0) throw StringIndexOutOfBoundsException, which is an
        // IllegalArgumentException. It therefore reaches the DMSToRadian fallback below, as every
        // other rejection here does.
        try {
            int latd = 0, latm = 0, lond = 0, lonm = 0;
            double lons = 0.0, lats = 0.0;

            // Parse latitude hemisphere
            char N_S = lath.charAt(0);
            
            // A leading sign is accepted in place of a hemisphere letter, so "+45" reads as "N45"
            // and "-45" as "S45".
            if (N_S == '+') N_S = 'N';
            if (N_S == '-') N_S = 'S';
            
            if ((N_S != 'N') && (N_S != 'S')) {
                throw exception; //should begin with N or S
            }
            
            // Parse longitude hemisphere
            char E_W = lonh.charAt(0);
            
            if (E_W == '+') E_W = 'E';
            if (E_W == '-') E_W = 'W';
            
            if ((E_W != 'E') && (E_W != 'W')) {
                throw exception; //should begin with E or W
            }

            // Parse Latitude DMS
            tk = new StringTokenizer(lath.substring(1), "\u00B0\'\"");
            // The degree, minute and second marks are all delimiters. "N45°30'15.5\"" gives the
            // three tokens 45, 30 and 15.5, and "N45" gives one token.
            if (tk.countTokens() > 3 || tk.countTokens() < 1) {
                throw exception; //should have one to three components
            }
            
            // Parse Longitude DMS
            StringTokenizer lon = new StringTokenizer(lonh.substring(1), "\u00B0\'\"");
            if (lon.countTokens() > 3 || lon.countTokens() < 1) {
                throw exception; //should have one to three components
            }

            // This uses the default locale, so the decimal mark of the seconds token depends on
            // that locale.
            DecimalFormat num = new DecimalFormat();

            // Parse integer degree parts.
            try {
                // Degrees and minutes must be whole numbers. "45.5" fails here and falls through
                // to the DMSToRadian fallback.
                latd = Integer.parseInt(tk.nextToken());
                lond = Integer.parseInt(lon.nextToken());
            } catch (Exception e) {
                throw exception;
            }

            // Parse integer minute parts.
            try {
                // If either coordinate lacks minutes, both minute values are reset to zero, even a
                // value that was already parsed for the latitude. The same happens with the
                // seconds below.
                latm = Integer.parseInt(tk.nextToken());
                lonm = Integer.parseInt(lon.nextToken());
            }
            catch (Exception e) {
                // second component was omitted, so use default of zero
                latm = 0;
                lonm = 0;
            }

            // Parse float second parts.
            try {
                // DecimalFormat.parse stops at the first character it cannot use, so trailing text
                // after the number is ignored rather than rejected.
                lats = num.parse(tk.nextToken()).doubleValue();
                lons = num.parse(lon.nextToken()).doubleValue();
            } catch (Exception e) {
                // third component was omitted, so use default of zero
                lats = 0;
                lons = 0;
            }

            //set lon/lat
            setLonLatDMS(lond, lonm, lons, E_W == 'E', latd, latm, lats, N_S == 'N');

        } catch (IllegalArgumentException e) {
            // Second attempt: the degree sign is replaced with 'D' so that IlvProjectionUtil can
            // read the text. Only IlvBadProjectionParameter turns into the generic error here. The
            // hemisphere letters this attempt sees are the original ones, because the '+' and '-'
            // mapping above changed only local variables.
            try {
                double lat = IlvProjectionUtil.DMSToRadian(lath.replace('\u00B0', 'D'));
                double lon = IlvProjectionUtil.DMSToRadian(lonh.replace('\u00B0', 'D'));
                setLonLat(lon, lat);
            }
            catch (IlvBadProjectionParameter exc) {
                throw exception;
            }
        }
    }

    /**
    * Sets the latitude and longitude from the given arguments. The precision
    * on the seconds depends on the value set by
    * {@link ilog.views.maps.IlvAbstractCoordinateFormatter#setCoordinatePrecision(int)}.
    * @param lon is the longitude in radians.
    * @param lat is the latitude in radians.
    */
    public void setLonLat(double lon, double lat) {

        // The value is kept in radians exactly as given. The fields below are derived from it for
        // display only.
        longitude = lon;
        latitude = lat;

        if (lon < 0.0) {
            longitudeHemisphere = 'W';
        } else {
            longitudeHemisphere = 'E';
        }

        if (lat < 0.0) {
            latitudeHemisphere = 'S';
        } else {
            latitudeHemisphere = 'N';
        }

        // Splitting is done on the absolute value in degrees. For example, 0.5 rad is 28.6479° and
        // becomes 28° 38' 52.96".
        double altLon = Math.abs(Math.toDegrees(lon));

        double altLat = Math.abs(Math.toDegrees(lat));

        longitudeDegrees = (int)altLon;

        latitudeDegrees = (int)altLat;

        // Subtracting the whole degrees leaves the fractional minutes. For example, 28.6479 × 60 −
        // 1680 = 38.87.
        double lonm = (altLon * 60.0 - (longitudeDegrees * 60));
        double latm = (altLat * 60.0 - (latitudeDegrees * 60));

        longitudeMinutes = (int) (lonm);

        latitudeMinutes = (int) (latm);

        // The float cast cuts precision. Float rounding can also push a value such as 59.9999 up
        // to 60, and the carry below handles that case.
        longitudeSeconds =
        (float) ((lonm * 60.0) - (longitudeMinutes * 60));

        latitudeSeconds =
        (float) ((latm * 60.0) - (latitudeMinutes * 60));

        // Carry seconds into minutes, then minutes into degrees, so that 59.99999" never appears
        // as 60".
        if (longitudeSeconds >= 60.0) {
            longitudeSeconds -= 60.0;
            longitudeMinutes++;
        }
        if (longitudeMinutes >= 60) {
            longitudeMinutes -= 60;
            longitudeDegrees++;
        }
        if (latitudeSeconds >= 60.0) {
            latitudeSeconds -= 60.0;
            latitudeMinutes++;
        }
        if (latitudeMinutes >= 60) {
            latitudeMinutes -= 60;
            latitudeDegrees++;
        }

        // This runs last, because it reads every field assigned above.
        updateStrings();
    }

    /**
    * Sets the latitude and longitude from the given arguments.
    * @param lond is the longitude degree
    * @param lonm is the longitude minute
    * @param lons is the longitude second
    * @param E_W indicates whether the given longitude are in
    * the East or West hemisphere
    * @param latd is the latitude degree
    * @param latm is the latitude minute
    * @param lats is the latitude second
    * @param N_S indicates whether the given latitude are in
    * the North or South hemisphere
    */
    public void setLonLatDMS(int lond, int lonm, double lons, boolean E_W, int latd, int latm, double lats, boolean N_S){
        latitudeDegrees  = latd;
        latitudeMinutes  = latm;
        latitudeSeconds  = lats;
        longitudeDegrees = lond;
        longitudeMinutes = lonm;
        longitudeSeconds = lons;
        if (E_W) longitudeHemisphere = 'E';
        else     longitudeHemisphere = 'W';
        if (N_S) latitudeHemisphere  = 'N';
        else     latitudeHemisphere  = 'S';
        // No range check is done on the input, so a value such as 75 minutes simply adds 1.25°.
        // The hemisphere flag alone gives the sign, so negative parts are not mirrored.
        latitude  = Math.toRadians(latitudeDegrees  + (latitudeMinutes  / 60.0) + (latitudeSeconds  / 3600.0));
        longitude = Math.toRadians(longitudeDegrees + (longitudeMinutes / 60.0) + (longitudeSeconds / 3600.0));
        if (latitudeHemisphere  == 'S') latitude  = -latitude;
        if (longitudeHemisphere == 'W') longitude = -longitude;
        // The degree and minute fields keep the values given here and are not normalised as they
        // are in setLonLat.
        updateStrings();
    }

    /**
    * Returns a representation of the coordinates held by this formatter.
    */
    public String toString() {
        return
    latitudeText +
        getOutputSeparator() +
        longitudeText;
    }

    // updates the string representations of lon and lat.
    private void updateStrings(){
        // An out-of-range degree is shown as "##" or "###", and its minutes and seconds are forced
        // to zero, which changes what the getters return. The stored radian value is left
        // unchanged.
        String degLat = twoDigitFormat.format(latitudeDegrees);
        String degLon = threeDigitFormat.format(longitudeDegrees);
    if (latitudeDegrees < -90 || latitudeDegrees > 90) {
        degLat = "##";
        latitudeMinutes = 0;
        latitudeSeconds = 0;
    }
    if (longitudeDegrees < -180 || longitudeDegrees > 180) {
        degLon = "###";
        longitudeMinutes = 0;
        longitudeSeconds = 0;
    }
    latitudeText =
        latitudeHemisphere +
        degLat + "\u00B0" +
        twoDigitFormat.format(latitudeMinutes) + "'" +
        getFractionFormat().format(latitudeSeconds) + "\"";
    longitudeText =
        longitudeHemisphere +
        degLon + "\u00B0" +
        twoDigitFormat.format(longitudeMinutes) + "'" +
        getFractionFormat().format(longitudeSeconds) + "\"";
    }

    // update the number format used to compute
  // the string representation of coordinates.
    protected void setupFormatters() {

      // The minimum and maximum fraction digits are set equal, so the seconds always show exactly
      // `precision` decimals.
      getFractionFormat().setMaximumFractionDigits(getPrecision());
      getFractionFormat().setMinimumFractionDigits(getPrecision());
    }

    private DecimalFormat fractionFormat;
    private DecimalFormat getFractionFormat() {

      // Created lazily because setupFormatters() may run from the superclass constructor, before
      // field initialisers have run.
      if (fractionFormat == null)
        fractionFormat = new DecimalFormat("00");

      return fractionFormat;
    }
    
    public String getAngleString(double value) throws UnsupportedOperationException{
      // Reuses the longitude path and overwrites the stored point as a side effect. The result
      // drops the leading hemisphere letter, so it is always unsigned.
      setLonLat(value, 0.0);
      return longitudeText.substring(1);
    }
     
    /**
     * Only the state checked by super.equals counts. The stored point is ignored.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof IlvDMSCoordinateFormatter) {
            if (!super.equals(obj))
                return false;

            return true;
        } else
            return false;
    }
    
    /**
     * These formats are static and shared across instances. DecimalFormat is not thread-safe.
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private static final DecimalFormat threeDigitFormat = new DecimalFormat("000");
    private String latitudeText = null;
    private int longitudeDegrees = 0;
    private int longitudeMinutes = 0;
    private int latitudeDegrees = 0;
    private int latitudeMinutes = 0;
    private double longitude = 0;
    private double latitude = 0;
    private double longitudeSeconds = 0;
    private double latitudeSeconds = 0;
    private String longitudeText = null;
    private char   latitudeHemisphere = 'N';
    private char   longitudeHemisphere = 'E';
}
