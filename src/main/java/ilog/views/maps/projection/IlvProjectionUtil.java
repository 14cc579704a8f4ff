package ilog.views.maps.projection;

import ilog.views.IlvPoint;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * Utility class for projections. There are several methods for converting from
 * degrees to radians, and converting between various angular formats.
 * <p>
 * The following example converts from decimal degrees to degrees, minutes and
 * seconds (DMS) notation:
 * 
 * <pre>
 * double degreeLatitude = 45.123456;
 * String latitudeAsString = IlvProjectionUtil.DegreeToDMS(degreeLatitude, true);
 * </pre>
 * 
 * Similarly, converting from a string to an angle is done as follows:
 * 
 * <pre>
 * double degreeValue = IlvProjectionUtil.DMSToDegree(latitudeAsString);
 * </pre>
 * <p>
 * Package-level helpers such as <code>safeAsin()</code>,
 * <code>computeQ()</code>, and <code>inversePhi2()</code> help control invalid
 * or irregular conditions in a projection.
 */
public class IlvProjectionUtil {

    private IlvProjectionUtil() {

    }

    /**
     * Converts degrees to radians. The method divides the parameter by 180 and
     * multiplies it with PI.
     * 
     * @param val
     *            The degree angle value.
     * @return The angle value in radians.
     */
    public static double DegreeToRadian(double val) {
        // Multiplication by PI comes after the division, so 180 maps to PI and 90 to PI / 2.
        return val / 180. * Math.PI;
    }

    /**
     * Converts radians to degrees. The method divides the parameter by PI and
     * multiplies it with 180.
     * 
     * @param val
     *            The angle value in radians.
     * @return The corresponding angle in degrees.
     */
    public static double RadianToDegree(double val) {
        return val / Math.PI * 180.;
    }

    /**
     * Converts an angle expressed in degrees to a string formatted according to
     * the degrees-minutes-seconds (DMS) notation.
     * 
     * @param val
     *            The angle to convert, in decimal degrees.
     * @param direction
     *            <code>true</code> to select the latitudinal hemisphere
     *            (<em>N </em> or <em>S</em>); <code>false</code> to select the
     *            longitudinal hemisphere (<em>E</em> or <em>W</em>).
     * @return The string containing the value as well as the hemisphere, if
     *         needed.
     */
    public static String DegreeToDMS(double val, boolean direction) {
        return IlvAngularUnit.DEGREE.toDMS(val, direction);
    }

    /**
     * Converts an angle expressed in radians to a string formatted according to
     * the degrees-minutes-seconds (DMS) notation.
     * 
     * @param val
     *            The angle to convert, in radians.
     * @param isLatitude
     *            <code>true</code> to select the latitudinal hemisphere
     *            (<em>N </em> or <em>S</em>); <code>false</code> to select the
     *            longitudinal hemisphere (<em>E</em> or <em>W</em>).
     * @return The string containing the value as well as the hemisphere, if
     *         needed.
     */
    public static String RadianToDMS(double val, boolean isLatitude) {
        return IlvAngularUnit.RADIAN.toDMS(val, isLatitude);
    }

    /**
     * Formats a pair of coordinates in radians using the DMS notation. The x
     * value is formatted as a longitude and the y value as a latitude.
     * 
     * @param coordinate
     *            The pair of geodetic coordinates considered.
     * @return The string containing the whole longitude/latitude value. The
     *         longitude and latitude components are separated by a space.
     *         Each of these components is a string containing the value as well
     *         as the hemisphere, if needed.
     */
    public static String RadianToDMS(IlvCoordinate coordinate) {
        // The longitude comes first and the latitude second, separated by a single space, so x
        // always gets the E/W hemisphere and y the N/S one.
        StringBuffer buffer = new StringBuffer();
        buffer.append(RadianToDMS(coordinate.x, false)).append(" ");
        buffer.append(RadianToDMS(coordinate.y, true));
        return buffer.toString();
    }

    /**
     * Formats a pair of coordinates in radians using the DMS notation. The x
     * value is formatted as a longitude and the y value as a latitude.
     * 
     * @param point
     *            The pair of geodetic coordinates considered.
     * @return The string containing the whole longitude/latitude value. The
     *         longitude and latitude components are separated by a space.
     *         Each of these components is a string containing the value as well
     *         as the hemisphere, if needed.
     */
    public static String RadianToDMS(IlvPoint point) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(RadianToDMS(point.x, false)).append(" ");
        buffer.append(RadianToDMS(point.y, true));
        return buffer.toString();
    }

    /**
     * Converts an angle expressed as a string formatted according to the
     * Degrees-Minutes-Seconds (DMS) notation into an angle value in decimal
     * degrees.
     * 
     * @param value
     *            The string containing the angle and the hemisphere.
     * @return The angle as a decimal number, and in degrees (for example,
     *         45.12).
     * @exception IlvBadProjectionParameter
     *                Thrown if the string parameter does not contain a valid
     *                DMS string.
     */
    public static double DMSToDegree(String value)
            throws IlvBadProjectionParameter {
        return IlvAngularUnit.DEGREE.fromDMS(value);
    }

    /**
     * Converts an angle expressed as a string formatted according to the
     * Degrees-Minutes-Seconds (DMS) notation into an angle value in radians.
     * 
     * @param value
     *            The string containing the angle and the hemisphere.
     * @return The angle as a decimal number, and in radians.
     * @exception IlvBadProjectionParameter
     *                Thrown if the string parameter does not contain a valid
     *                DMS string.
     */
    public static double DMSToRadian(String value)
            throws IlvBadProjectionParameter {
        return IlvAngularUnit.RADIAN.fromDMS(value);
    }

    /**
     * Any character that is not a hemisphere letter returns the caller's default. N and E both
     * give true and S and W give false, so the letter alone does not say which axis it belongs to.
     */
    private static boolean resolveHemisphereSign(char character,
                                                 boolean directionMeaning) {
        switch (character) {
        // In case of latitudinal direction
            case 'N':
            case 'n':
                return true;
            case 'S':
            case 's':
                return false;
        // In case of longitudinal direction
            case 'E':
            case 'e':
                return true;
            case 'W':
            case 'w':
                return false;
            default:
                return directionMeaning;
        }
    }

    /**
     * Returns 0 for r, 1 for d, 2 for a single quote, 3 for a double quote, and -1 for any other
     * character. An index at or past the end of the array also gives -1, so callers can probe one
     * character beyond the text without a bounds check.
     */
    private static int dmsSymbolCode(char[] array, int index) {
        if (index < array.length) {
            switch (array[index]) {
                case 'r':
                case 'R':
                    return 0;
                case 'D':
                case 'd':
                    return 1;
                case '\'':
                    return 2;
                case '"':
                    return 3;
            }
        }
        return -1;
    }

    /**
     * Inverts the sign of the y value in the parameter. All other members are
     * left unchanged.
     * 
     * @param coord
     *            The coordinate to update.
     */
    public static void invertY(IlvPoint coord) {
        coord.y = -coord.y;
    }

    /**
     * Inverts the sign of the y value in the parameter. All other members are
     * left unchanged.
     * 
     * @param coord
     *            The coordinate to update.
     */
    public static void invertY(IlvCoordinate coord) {
        coord.y = -coord.y;
    }

    /**
     * The result is the length of the vector (x, y) without computing x * x + y * y. The larger
     * magnitude is factored out so the squared ratio stays at most 1 and cannot overflow. For
     * example, x = 3 and y = 4 give 4 * sqrt(1 + 0.5625) = 5.
     */
    static double hypot(double x, double y) {
        if (x < 0.0D) {
            x = -x;
        } else if (x == 0.0D) {
            // When x is zero the result is simply the absolute value of y, which avoids dividing
            // by zero below.
            return ((y < 0.0D) ? -y : y);
        }
        if (y < 0.0D) {
            y = -y;
        } else if (y == 0.0D) {
            return x;
        }
        if (x < y) {
            double d = x / y;
            return y * Math.sqrt(1.0D + d * d);
        }
        double d = y / x;
        return x * Math.sqrt(1.0D + d * d);
    }

    /**
     * Recovers latitude from the isometric value ts by fixed-point iteration. The starting value
     * is the spherical solution, and each step applies the eccentricity correction. Iteration
     * stops once a step is no larger than 1e-10 rad.
     */
    static double inversePhi2(double ts, double e)
            throws IlvToleranceConditionException {
        double eccHalf = .5 * e;
        double phi = Math.PI / 2 - 2 * Math.atan(ts);
        int i = 15;
        double dphi;
        do {
            double esinphi = e * Math.sin(phi);
            dphi = Math.PI / 2 - 2. * Math.atan(ts * Math.pow((1. - esinphi)
                    / (1. + esinphi), eccHalf)) - phi;
            phi += dphi;
        } while (Math.abs(dphi) > 1e-10 && --i != 0);
        if (i <= 0) {
            throw new IlvToleranceConditionException("non-convergent inverse phi2");
        }
        return phi;
    }

    static double primeVerticalRadius(double sinphi, double a, double es) {
        // RADIUS OF THE PRIME VERTICAL
        return a / Math.sqrt(1. - es * sinphi * sinphi);
    }

    static double computeQ(double sinphi, double e, double one_es) {
        // Below an eccentricity of 1e-7 the sphere limit 2 * sinphi is used. This keeps .5 / e
        // from blowing up.
        if (e >= 1.0e-7) {
            double con = e * sinphi;
            return (one_es * (sinphi / (1. - con * con) - (.5 / e)
                    * Math.log((1. - con) / (1. + con))));
        } else {
            return (sinphi + sinphi);
        }
    }

    static double computeTFunction(double phi, double sinphi, double e) {
        double con = e * sinphi;
        return (Math.tan(.5 * (Math.PI / 2 - phi)) / Math.pow((1. - con)
                / (1. + con), .5 * e));
    }

    /**
     * Operands just outside [-1, 1] are clamped to plus or minus PI / 2. Such values can come from
     * rounding, for example 1.000000000000001. Anything beyond 1 + 1e-14 is treated as a real
     * domain error and throws.
     */
    static double safeAsin(double d) throws IlvToleranceConditionException {
        double abs = Math.abs(d);
        if (abs >= 1.0) {
            if (abs > 1.00000000000001) {
                throw new IlvToleranceConditionException();
            }
            return d < 0.0 ? -(Math.PI / 2) : Math.PI / 2;
        } else {
            return Math.asin(d);
        }
    }

    @SuppressWarnings("deprecation")
    public static void ToViews(IlvCoordinate geoPoint, IlvPoint viewPoint,
                               IlvProjection fromProjection,
                               IlvProjection toProjection)
            throws IlvProjectionException {
        // With no projection on either side, or the same projection on both, the coordinate is
        // copied directly. Y is negated because view space grows downward.
        if (fromProjection == null || toProjection == null
                || toProjection == fromProjection) {
            viewPoint.x = (float) geoPoint.x;
            viewPoint.y = (float) -geoPoint.y;
            return;
        }
        
        // A copy is used so the caller's geoPoint is never modified by inverse or forward.
        IlvCoordinate p = new IlvCoordinate(geoPoint);
        fromProjection.inverse(p);
        // Retrieve the datum from the projection (into the new
        // projection (parameter toProjection))    
        IlvHorizontalDatum dFrom = fromProjection.getDatum();
        IlvHorizontalDatum dTo = toProjection.getDatum();
        if (dFrom != null && dTo != null && !dFrom.equivalent(dTo)) {
            // For a geocentric source on a non-spherical ellipsoid, the latitude is rescaled by
            // getInvOneMinusEccSq() before the datum shift, and converted back afterwards for a geocentric target.
            if (fromProjection.isGeocentric() && !fromProjection.getEllipsoid().isSphere())
            	p.y = Math.atan(fromProjection.getEllipsoid().getInvOneMinusEccSq() * Math.tan(p.y));
        	IlvHorizontalDatum.GetConverterFactory().getConverter(dFrom, dTo).convert(dFrom, dTo, p);
            if(toProjection.isGeocentric() && !toProjection.getEllipsoid().isSphere())         	
           	 if (Math.abs(Math.abs(p.y) - Math.PI / 2) > 1e-12)
           	    p.y = Math.atan((1. - toProjection.getEllipsoid().getES()) * Math.tan(p.y));
        }
        
        // The float casts below drop precision, so view coordinates keep only about 7 significant
        // digits.
        toProjection.forward(p);
        viewPoint.x = (float) p.x;
        viewPoint.y = (float) -p.y;
    }
    
    /**
     * Gets the IlvLinearUnit from the given IlvCoordinateSystem.
     * @param coordSys The given coordinate system.
     * @return The linear unit.
     */
    public final static IlvLinearUnit GetLinearUnit(IlvCoordinateSystem coordSys) {
        // Any other kind of coordinate system yields null.
        IlvLinearUnit unit = null;
        if (coordSys instanceof IlvGeocentricCoordinateSystem) {
            unit = ((IlvGeocentricCoordinateSystem)coordSys).getLinearUnit();
        } else if (coordSys instanceof IlvGeographicCoordinateSystem) {
            unit = ((IlvGeographicCoordinateSystem)coordSys).equivalentLinearUnit();
        } else if (coordSys instanceof IlvProjectedCoordinateSystem) {
            unit = ((IlvProjectedCoordinateSystem)coordSys).getLinearUnit();
        }
        return unit;
    }
    
    /**
     * A null transformation means identity. In either branch, y is negated for view space.
     */
    public static final void ToViews(IlvCoordinateTransformation transformation, IlvCoordinate src, IlvPoint dest) throws IlvCoordinateTransformationException {
    	if (transformation != null) {
	    	IlvCoordinate p = new IlvCoordinate();
	    	transformation.transform(src, p);
	    	dest.x = (float) p.x;
	    	dest.y = - (float) p.y;
    	} else {
    		dest.x = (float)src.x;
    		dest.y = - (float)src.y;
    	}
    }
    
    public final static IlvProjection GetProjectionFromCoordinateSystem(IlvCoordinateSystem sys) {
    	if (sys == null) return null;
    	if (sys instanceof IlvProjectedCoordinateSystem) {
    		return ((IlvProjectedCoordinateSystem)sys).getProjection();
    	}
    	if (sys instanceof IlvGeographicCoordinateSystem) {
    		IlvGeographicCoordinateSystem g = (IlvGeographicCoordinateSystem)sys;
      		// A geographic system maps to a new geographic projection that carries the same datum
      		// and the system's equivalent linear unit.
      		IlvGeographicProjection proj = new IlvGeographicProjection();
      		((IlvProjection) proj).setDatum(g.getDatum());
      		proj.setUnit(g.equivalentLinearUnit());
      		return proj;
    	}
    	return null;
    }
    
    public final static IlvCoordinateSystem GetCoordinateSystemFromProjection(IlvProjection proj) {
    	if (proj != null) {
    		if (proj instanceof IlvGeographicProjection) {
    			IlvHorizontalDatum datum = proj.getDatum();
    			if (datum == null) {
    				// With no datum, a zero-shift datum is built on the projection's own ellipsoid
    				// so the geographic system always has one.
    				datum = new IlvHorizontalShiftDatum("",
    						"", proj.getEllipsoid(), 0, 0, 0);
    			}
    			return new IlvGeographicCoordinateSystem(datum, 
    					new IlvMeridian(null, proj.getCentralMeridian(), IlvAngularUnit.DEGREE));
    		}
    		// Every non-geographic projection is wrapped in a projected system with a null name.
    		return new IlvProjectedCoordinateSystem(null, proj);
    	}
    	return null;
    }
}
