/*
 * Formats and parses latitude and longitude as a hemisphere letter followed by decimal degrees,
 * with '°' in place of the decimal separator, such as "N45°50" for 45.50 degrees north. setLonLat
 * takes radians and parse takes text. Both fill the integer degrees, the fractional part, the
 * hemisphere and the signed radians, then call updateStrings to build latitudeString and
 * longitudeString. The getters treat a null string as "no point set yet". getAngleString reuses
 * the longitude path of setLonLat.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

public class IlvGeodesicCoordinateFormatter
    extends IlvAbstractCoordinateFormatter {

    private static IllegalStateException notSetError =
        new IllegalStateException("A point must be specified first using " +
                                  "either setLonLat or setPointString methods");

    /**
     * Null until updateStrings runs; the latitude getters use it as the point-set flag.
     */
    private String latitudeString = null;

    private int longitudeDegrees = 0;
    private int latitudeDegrees = 0;
    private double longitudeRadians = 0.0;
    private double latitudeRadians = 0.0;
    /**
     * Despite the name, these hold the fraction of a degree, such as 0.5 for 45.5 degrees, and not
     * minutes of arc.
     */
    private double longitudeMinutes = 0.0;
    private double latitudeMinutes = 0.0;
    private String longitudeString  = null;
    private char latitudeHemisphere = 'N';
    private char longitudeHemisphere = 'E';
  
    private DecimalFormat latitudeFormat = null;
    private DecimalFormat longitudeFormat = null;

    /**
     * The pattern pads to two integer digits, and the decimal separator is replaced by '°', so
     * 7.25 prints as "07°25".
     */
    private DecimalFormat getLatitudeFormat()
    {
	if (latitudeFormat == null)
	{
	    latitudeFormat = new DecimalFormat("00.00");
	    DecimalFormatSymbols symbols = latitudeFormat.getDecimalFormatSymbols();
	    symbols.setDecimalSeparator('°');
	    latitudeFormat.setDecimalFormatSymbols(symbols);
	}
	return latitudeFormat;
    }

    private DecimalFormat getLongitudeFormat()
    {
	if (longitudeFormat == null)
	{
	    // Three integer digits for longitude, so 90 prints as "090°00" at precision 2.
	    longitudeFormat = new DecimalFormat("000.00");
	    DecimalFormatSymbols symbols = longitudeFormat.getDecimalFormatSymbols();

	    symbols.setDecimalSeparator('°');
	    longitudeFormat.setDecimalFormatSymbols(symbols);
	}
	return longitudeFormat; 
    }


    public IlvGeodesicCoordinateFormatter() {
        super();
        setCoordinatePrecision(2);
    }

    public IlvGeodesicCoordinateFormatter(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
    }


    public double getLatitude() throws IllegalStateException{
	if (latitudeString == null) {
            throw notSetError;
        }
        return latitudeRadians;
    }

    public String getLatitudeString() {
        if (latitudeString == null) {
            throw notSetError;
        }
        return latitudeString;
    }

    public double getLongitude() throws IllegalStateException{
        if (longitudeString == null) {
            throw notSetError;
        }
        return longitudeRadians;
    }

    public String getLongitudeString() {
        if (longitudeString == null) {
            throw notSetError;
        }
        return longitudeString;
    }

    public boolean isEast() {
	if (longitudeString == null) {
            throw notSetError;
        }
        return (longitudeHemisphere=='E');
    }

    public boolean isNorth() {
	if (latitudeString == null) {
            throw notSetError;
        }
        return (latitudeHemisphere=='N');
    }

    /**
     * Expects exactly two separator-delimited parts, latitude first, each starting with its
     * hemisphere letter. The rest must split on '°' into exactly two tokens, so "N45°" is
     * rejected. With separator " ", "N45°50 E007°25" gives 45.5 degrees north and 7.25 degrees
     * east.
     */
    public void parse(String representation) throws IllegalArgumentException {
        IllegalArgumentException error =
            new IllegalArgumentException("String representation is not valid");
        if (representation == null)
	    throw new IllegalArgumentException("String representation is null");
        StringTokenizer tokenizer =
            new StringTokenizer(representation,
                                getInputSeparator());

        if (tokenizer.countTokens() != 2) {
            throw error;
        }

        String latText = tokenizer.nextToken();
        String lonText = tokenizer.nextToken();
	int latDegrees=0;
	int lonDegrees=0;
	double latMinutes=0.0;
	double lonMinutes=0.0;

        char latCard = latText.charAt(0);

        if ((latCard != 'N') && (latCard != 'S')) {
            throw error;
        }

        char lonCard = lonText.charAt(0);

        if ((lonCard != 'E') && (lonCard != 'W')) {
            throw error;
        }

        StringTokenizer latTokenizer =
            new StringTokenizer(latText.substring(1),
                                "°");
        if (latTokenizer.countTokens() != 2) {
            throw error;
        }

        StringTokenizer lonTokenizer =
            new StringTokenizer(lonText.substring(1),
                                "°");

        if (lonTokenizer.countTokens() != 2) {
            throw error;
        }

        // Locale.ROOT fixes '.' as the decimal symbol, so the "0." prefix below parses the same
        // way in every default locale.
        DecimalFormat format =
            new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));

	try {
	    latDegrees = Integer.parseInt(latTokenizer.nextToken());
	    // Prefixing "0." turns the digits after '°' into a decimal fraction of a degree: "50"
	    // becomes 0.50.
	    latMinutes = 
		format.parse("0." + latTokenizer.nextToken()).doubleValue();
	    lonDegrees = Integer.parseInt(lonTokenizer.nextToken());
            lonMinutes = 
		format.parse("0." + lonTokenizer.nextToken()).doubleValue();

	} catch (Exception e) {
	    throw error;
	}
        boolean east = (lonCard == 'E');
        boolean north = (latCard == 'N');

        setParsedValues(lonDegrees, lonMinutes, east, latDegrees, latMinutes, north);
    }

    public void setLonLat(double longitude, double latitude) {
	longitudeRadians = longitude;
	latitudeRadians = latitude;
	// Zero and -0.0 both count as east or north, because only a value below zero selects W or S.
	if (longitude < 0) {
	    longitudeHemisphere='W';
	} else {
	    longitudeHemisphere='E';
	}
	if (latitude < 0) {
	    latitudeHemisphere='S';
	} else {
	    latitudeHemisphere='N';
	}
	// With longitude −π/2, the sign has already set 'W' and the absolute value is 90, so degrees =
	// 90, fraction = 0 and the string becomes "W090°00".
	longitude  = Math.abs(Math.toDegrees(longitude));
	latitude = Math.abs(Math.toDegrees(latitude));
	longitudeDegrees = (int)longitude;
	latitudeDegrees = (int)latitude;
	longitudeMinutes = longitude - longitudeDegrees;
	latitudeMinutes = latitude - latitudeDegrees;
	updateStrings();

    }


    /**
     * Before any point is set, both strings are null, and StringBuffer appends them as the text
     * "null".
     */
    public String toString() {
	return (new StringBuffer()).append(latitudeString).
	    append(getOutputSeparator()).
	    append(longitudeString).
	    toString();
    }


    private void setParsedValues(int longitudeDegrees,
				 double longitudeMinutes,
				 boolean longitudeCardinal,
				 int latitudeDegrees,
				 double latitudeMinutes,
				 boolean latitudeCardinal) {
	this.latitudeDegrees = latitudeDegrees;
	this.latitudeMinutes = latitudeMinutes;
	this.longitudeDegrees = longitudeDegrees;
	this.longitudeMinutes = longitudeMinutes;

	if (longitudeCardinal) {
	    longitudeHemisphere = 'E';
	} else {
	    longitudeHemisphere = 'W';
	}
	if (latitudeCardinal) {
	    latitudeHemisphere = 'N';
	} else {
	    latitudeHemisphere = 'S';
	}
	// Radians are always built from the positive degrees plus fraction and then negated for S or
	// W, so "S45°50" gives −toRadians(45.5).
	latitudeRadians =
	    Math.toRadians(this.latitudeDegrees+this.latitudeMinutes);
	longitudeRadians =
	    Math.toRadians(this.longitudeDegrees+this.longitudeMinutes);
	if (latitudeHemisphere == 'S') {
	    latitudeRadians = -latitudeRadians;
	}
	if (longitudeHemisphere == 'W') {
	    longitudeRadians = -longitudeRadians;
	}
	updateStrings();
    }


    private void updateStrings() {

        String latStr =
	    getLatitudeFormat().format(latitudeDegrees
						    + latitudeMinutes);
        String longStr =
	    getLongitudeFormat().format(longitudeDegrees
						      + longitudeMinutes);
	// Only the integer degrees are checked, so 90.5 degrees of latitude still prints normally,
	// while 200 degrees of longitude prints as "###°##" after the hemisphere letter.
	if (latitudeDegrees < -90){
	    latStr = "##°##";
        } else if (latitudeDegrees >  90){
	    latStr = "##°##";
	}
	if (longitudeDegrees < -180) {
	    longStr = "###°##";	  
	} else if (longitudeDegrees >  180) {
	    longStr = "###°##";
	}
	latitudeString = (new StringBuffer()).append("").
	    append(latitudeHemisphere).
	    append(latStr).
	    toString();

	longitudeString = (new StringBuffer()).append("").
	    append(longitudeHemisphere).
	    append(longStr).
	    toString();
    }




    /**
     * Setting both bounds makes the digits after '°' always number exactly getPrecision().
     */
    protected void setupFormatters() {
	getLatitudeFormat().setMaximumFractionDigits(getPrecision());	
	getLongitudeFormat().setMaximumFractionDigits(getPrecision());	      
	getLatitudeFormat().setMinimumFractionDigits(getPrecision());	
	getLongitudeFormat().setMinimumFractionDigits(getPrecision());	      
    }

    /**
     * The angle is in radians and goes through setLonLat as a longitude, which replaces the
     * current point. Dropping the hemisphere letter also drops the sign, so π and −π both give
     * "180°00".
     */
    public String getAngleString(double angle) 
	throws UnsupportedOperationException {
	setLonLat(angle, 0);

	return longitudeString.substring(1);
    }


    /**
     * Only the class type and super.equals decide equality; the stored coordinates are not
     * compared.
     */
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}

	if (obj instanceof IlvGeodesicCoordinateFormatter) {
	    if (!super.equals(obj))	{
		return false;
	    }
	    return true;
	}
	return false;
    }

}
