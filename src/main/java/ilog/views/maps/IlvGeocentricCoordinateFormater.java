/*
 * Converts a point between geodetic longitude, latitude and height and geocentric X, Y, Z on the
 * formatter's ellipsoid, and formats or parses it as labelled X, Y and Z values. setLonLat and
 * setHeight store geodetic values and recompute X, Y, Z through updateXYZ. setXYZ and parse take
 * the opposite path through updateLonLatHeight. Each path clears the cached string and marks the
 * point as set, and toString then rebuilds the text with the shared DecimalFormat whose fraction
 * digits setupFormatters sets.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvEllipsoid;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class IlvGeocentricCoordinateFormater
    extends IlvAbstractCoordinateFormatter {

    /**
     * A single shared instance, thrown by the longitude, latitude and height getters until
     * setLonLat, setHeight, setXYZ or parse has set a point.
     */
    private static IllegalStateException notSetError =
        new IllegalStateException("A point must be specified first using " +
                                  "either setLonLat or setPointString methods");
    /**
     * Geodetic state: angles are in radians, since updateXYZ passes them to Math.sin and Math.cos,
     * and height is in the length unit of the ellipsoid axes.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;
    private double height = 0.0;
    /**
     * A null cachedString marks that the string must be rebuilt; pointSet records whether a
     * point has been set, so the getters do not depend on toString having been called.
     */
    private String cachedString = null;
    private boolean pointSet = false;
    /**
     * Geocentric coordinates; getX, getY and getZ return them without the pointSet check, so they
     * read 0.0 before any point is set.
     */
    private double x = 0.0;
    private double y = 0.0;
    private double z = 0.0;

    private DecimalFormat format = null;

    /**
     * Created lazily and kept, so the fraction digits set by setupFormatters remain in effect for
     * every later toString.
     */
    private DecimalFormat getFormat() {
        if (format == null) {
            format = new DecimalFormat();
        }
        return format;
    }


    public IlvGeocentricCoordinateFormater() {
        super();
        setEllipsoid(IlvEllipsoid.WGS84);
        setCoordinatePrecision(2);
    }

    public IlvGeocentricCoordinateFormater(IlvInputStream stream)
        throws IlvReadFileException {
        // Unlike the no-argument constructor, this one sets no ellipsoid or precision.
        super(stream);
    }


    public double getHeight() throws IllegalStateException {
        if (!pointSet) {
            throw notSetError;
        }
        return height;
    }


    public double getLatitude() throws IllegalStateException {
        if (!pointSet) {
            throw notSetError;
        }
        return latitude;
    }

    public double getLongitude() throws IllegalStateException {
        if (!pointSet) {
            throw notSetError;
        }
        return longitude;
    }


    public double getX() {
        return x;
    }


    public double getY() {
        return y;
    }


    public double getZ() {
        return z;
    }

    /**
     * Splits on ':' and the input separator and needs exactly six tokens, read as label, X, label,
     * Y, label, Z; the labels are skipped unchecked. With separator ";", "X:10;Y:20;Z:30" yields
     * six tokens and sets the point (10, 20, 30).
     */
    public void parse(String representation) throws IllegalArgumentException {
        IllegalArgumentException error =
            new IllegalArgumentException("String representation is not valid");
        StringTokenizer tokenizer =
            new StringTokenizer(representation,":" +
                                getInputSeparator());

        if (tokenizer.countTokens() != 6) {
            throw error;
        }
        DecimalFormat format = null;
        try {
            // This pattern reads the grouping and decimal symbols of the default locale, as
            // toString writes them, independent of the display precision.
            format = new DecimalFormat("#,##0.##");
            tokenizer.nextToken();
            double x = format.parse(tokenizer.nextToken()).doubleValue();
            tokenizer.nextToken();
            double y = format.parse(tokenizer.nextToken()).doubleValue();
            tokenizer.nextToken();
            double z = format.parse(tokenizer.nextToken()).doubleValue();
            setXYZ(x,y,z);
        } catch (Exception e) {
            throw error;
        }
    }


    /**
     * Keeps the stored longitude and latitude, so before any setLonLat the point lies at longitude
     * 0 and latitude 0 at this height; it also marks the point as set.
     */
    public void setHeight(double height) {
        this.height = height;
        updateXYZ();
    }

    public void setLonLat(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        updateXYZ();
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        updateLonLatHeight();
        cachedString=null;
        pointSet = true;
    }

    /**
     * The cache is cleared only when coordinates change, so a later change of separator or
     * precision appears only after the point is set again.
     */
    public String toString() {
        if (cachedString == null) {
            String outputSeparator = getOutputSeparator();
            DecimalFormat format = getFormat();
            cachedString =
                (new StringBuffer()).append("X:").append(format.format(x)).
                append(outputSeparator).
                append("Y:").append(format.format(y)).
                append(outputSeparator).
                append("Z:").append(format.format(z)).
                toString();

        }
        return cachedString;
    }



    // Approximate conversion from geocentric x, y, z to longitude,
    // latitude and height on the ellipsoid.
    private void updateLonLatHeight() {
        double b = getEllipsoid().getB();
        double a = getEllipsoid().getA();
        double es = getEllipsoid().getES();
        double ep_2 = es*(a*a)/(b*b);
        double longitude, latitude, Height;
        double p2 = x*x+y*y;
        double p = Math.sqrt(p2);
        double zScaled = z*1.0026;
        double distance1 = Math.sqrt(zScaled*zScaled+p2);
        double sin_theta = zScaled/distance1;
        double cos_theta = p/distance1;
        double sin_theta3 = sin_theta*sin_theta*sin_theta;
        double cos_theta3 = cos_theta*cos_theta*cos_theta;
        double gamma = z+b*ep_2*sin_theta3;
        double delta = p-a*es*cos_theta3;
        double distance2 = Math.sqrt((gamma*gamma)+(delta*delta));
        double sin_lat = gamma/distance2;
        double cos_lat = delta/distance2;
        double N;

        longitude = Math.atan2(y,x);
        // atan of the ratio keeps the latitude within (-π/2, π/2), while atan2 gives longitude
        // over the full (-π, π].
        latitude = Math.atan(sin_lat/cos_lat);
        N=a/Math.sqrt(1.0 - es*(sin_lat*sin_lat));

        // When cos_lat is small, dividing p by it would magnify errors, so the z-based form is
        // used instead. At a pole x = y = 0 makes p and delta 0, so cos_lat is 0 and the third
        // branch gives z/sin_lat + N(es − 1).
        if (cos_lat>=0.3826834323650898 ) {
            Height = p/cos_lat-N;
        } else if (cos_lat<=-0.3826834323650898 ) {
            Height = p/(-cos_lat)-N;
        } else {
            Height = z/sin_lat+N*(es-1.0);
        }
        this.longitude = longitude;
        this.latitude = latitude;
        this.height = Height;
    }


    /**
     * Uses N = a/√(1 − es·sin²lat). With lat = 0, lon = 0 and height 0, N equals a, so x = a and y
     * = z = 0.
     */
    private void updateXYZ() {
        double lon = longitude;
        double lat = latitude;
        double sp_lat = Math.cos(lat);
        double sq_lat = Math.sin(lat);
        double a = getEllipsoid().getA();
        double es =  getEllipsoid().getES();
        double N = a/Math.sqrt(1.0 - es*(sq_lat*sq_lat));

        x = (N+height)*sp_lat*Math.cos(lon);
        y = (N+height)*sp_lat*Math.sin(lon);
        z = (N*(1.0-es)+height)*sq_lat;
        cachedString = null;
        pointSet = true;
    }




    /**
     * Setting both bounds makes every coordinate show exactly getPrecision() decimals; with
     * precision 2, the value 3 prints as "3.00" in the default locale's symbols.
     */
    protected void setupFormatters() {
        DecimalFormat format = getFormat();
        format.setMaximumFractionDigits(getPrecision());
        format.setMinimumFractionDigits(getPrecision());
    }

    public String getAngleString(double angleinRadians) throws
        UnsupportedOperationException {
        throw new UnsupportedOperationException(getClass() +
                                                " does not support getAngleString ");
    }



    /**
     * Only the class type and super.equals decide equality; the current point is not compared.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof IlvGeocentricCoordinateFormater) {
            if (!super.equals(obj))	{
                return false;
            }
            return true;
        }
        return false;
    }


}
