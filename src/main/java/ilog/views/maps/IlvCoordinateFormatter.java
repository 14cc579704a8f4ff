package ilog.views.maps;

import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.projection.IlvEllipsoid;

/**
 * The interface implemented by all coordinate formatters.
 * @see ilog.views.maps.IlvDecimalCoordinateFormatter
 * @see ilog.views.maps.IlvDMSCoordinateFormatter
 * @see ilog.views.maps.IlvGeocentricCoordinateFormater
 * @see ilog.views.maps.IlvGeodesicCoordinateFormatter
 */
public interface IlvCoordinateFormatter
   extends IlvPersistentObject
{
    /**
     * Returns the string representation of an angle.
     * @param lat The angle to format.
     * @return The angle as a string.
     * @exception java.lang.UnsupportedOperationException If lat/lon
     * representation is not supported.
     * @see #setLonLat
     * @see ilog.views.maps.IlvGeocentricCoordinateFormater
     */
    String getAngleString(double lat)
        throws UnsupportedOperationException;


    /**
     * Parses a string coordinate so that its value becomes available through
     * {@link #getLatitude} and {@link #getLongitude}.
     * @param ll The coordinate as a string.
     * @exception java.lang.IllegalArgumentException if the string is wrong (See
     * available formatters documentation for formatter specific information)
     */
    void parse(String ll)
        throws IllegalArgumentException;


    /**
     * Returns the latitude of the last parsed or set location, in degrees.
     * @exception IllegalStateException if there is no location value
     * stored in the formatter.
     * @see #parse
     * @see #setLonLat
     */
    double getLatitude()
        throws IllegalStateException;


    /**
     * Returns the longitude of the last parsed or set location, in degrees.
     * @exception IllegalStateException if there is no location value
     * stored in the formatter.
     * @see #parse
     * @see #setLonLat
     */
    double getLongitude()
        throws IllegalStateException;


    /**
     * Sets a location.
     * @see #parse
     * @see #getLatitude
     * @see #getLongitude
     */
    void setLonLat(double lat,
                   double lon);


    /**
     * Sets the separator that when parsing the input, tell the parser that
     * what follows the maximum number of characters is a separator and not
     * a continuation of the precedent field.
     * If this separator character is found, it should appear only once
     * and immediatly after the input fields.
     * It could then be followed by characters to ignore.
     * <p>Examples:
     * <pre>
     * [34N55'30.1"W|2]45'30.8" //will interprete "34N55'30.1" for lat and
     *                         //"W2]45'30.8" for lon
     * 456789|123 //will interprete "45678.9" for lat and then "123" as the
     *            //lon magnitude.
     * </pre>
     * @exception IllegalArgumentException if the separator is a number or if
     * '-'.
     */
    void setParseSeparator(char c);


    /**
     * Sets the separator to use when writing the formatter
     * as a <code>String</code>.
     */
    void setOutputSeparator(String sep);


    /**
     * Returns the separator to use when writing the formatter
     * as a <code>String</code>.
     */
    String getOutputSeparator();


    /**
     * Sets the number of decimals to use for the smallest fractional
     * part of a coordinate.
     * @exception IllegalArgumentException if the precision is not positive.
     */
    void setCoordinatePrecision(int precision);


    /**
     * Returns a string containing the coordinates
     * that are internally stored.
     * @see #getOutputSeparator
     * @see #getAngleString
     */
    String toString();


    /**
     * Sets a new ellipsoid.
     * @see ilog.views.maps.IlvCoordinateFormatterDictionary#createFormatter
     */
    void setEllipsoid(IlvEllipsoid ellipsoid);
}
