package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements an Transverse Mercator
 * projection with spherical or ellipsoidal form.
 *
 * <p>
 * The default values for the projection are:
 *
 * <ul>
 * <li> ellipsoid     = default ellipsoid
 * <li> scaleFactor     = 1
 * </ul>
 *
 * @see IlvProjection
 * @see IlvUniversalTransverseMercatorProjection
 */
public class IlvTransverseMercatorProjection extends IlvProjection {

    /**
     * Tolerance for singular points and rounding overshoot in the forward formulas and the inverse
     * series.
     */
    private final static double EPSILON = 1.0e-10;
    private final static double ONE = 1.0;

    /**
     * Reciprocals used by the series expansions in eForward and eInverse.
     */
    private final static double HALF = 0.5;
    private final static double ONE_SIXTH = 1.0/6.0;
    private final static double ONE_TWELFTH = 1.0/12.0;
    private final static double ONE_TWENTIETH = 1.0/20.0;
    private final static double ONE_THIRTIETH = 1.0/30.0;
    private final static double ONE_FORTY_SECOND = 1.0/42.0;
    private final static double ONE_FIFTY_SIXTH = 1.0/56.0;
    
    private double        scaleFactor        = 1.0;
    
    /**
     * Sphere-only cached terms, filled by updateCoefficients only when the ellipsoid is a sphere.
     */
    private double        sphereScale;
    private double        halfSphereScale;
    /**
     * Ellipsoid-only cached terms: e'^2 = e^2/(1 - e^2) and the meridian arc at the central
     * parallel. They are filled only for a non-spherical ellipsoid.
     */
    private double        eccentricityRatio;
    private double        centralMeridianArc;


/**
 * Constructor.
 */
    public IlvTransverseMercatorProjection()
    {
        super(true, true, 1);
        updateCoefficients();
    }

/**
 * Creates a Transverse Mercator projection from an input stream.
 * @param stream The stream used to load the projection.
 * @exception IlvReadFileException The projection cannot be read from the
 * input stream.
 */
    public IlvTransverseMercatorProjection(IlvInputStream stream)
        throws IlvReadFileException
    {
        super(stream);
        scaleFactor = stream.readDouble("scaleFactor");
        updateCoefficients();
    }

    IlvTransverseMercatorProjection(Properties properties)
        throws IlvBadProjectionParameter
    {
        super(true, true, 1, properties);

        // "+k" takes precedence over "+k_0", and toString writes back only "+k".
        String value = properties.getProperty("+k");
        if (value == null)
            value = properties.getProperty("+k_0");
        if (value != null)
            scaleFactor = IlvStringProjectionFactory.parseDouble(value);

        updateCoefficients();
    }


/**
 * Copy constructor for a Transverse Mercator projection.
 * @param projection The initial projection.
 */
    public IlvTransverseMercatorProjection(IlvTransverseMercatorProjection projection)
    {
        super(projection);
        scaleFactor       = projection.scaleFactor;
        updateCoefficients();
    }

    /**
     * Creates a copy of this projection.
     * @return A copy of this Transverse Mercator projection.
     */
     public IlvProjection copy() {
        return new IlvTransverseMercatorProjection(this);
     }

    /**
     * Projects the specified coordinate on a sphere, using the
     * transverse mercator's provided formulas.
     * It maps into x/y coordinates relative to the central meridian
     * on the specified latitude. 
     * @param geodetic The coordinate to project.
     * @exception IlvToleranceConditionException
     * Occurs when the coordinate is too close to a singular point
     * of the projection.
     */
    protected void sForward(IlvCoordinate geodetic)
        throws IlvToleranceConditionException
    {
        double t = Math.cos(geodetic.y) * 
            Math.sin(geodetic.x);
        
        // When |t| reaches 1, the point is on the equator 90 degrees from the central meridian,
        // and (1 + t)/(1 - t) becomes 0 or infinite.
        if (Math.abs(Math.abs(t) - 1.0) <= EPSILON) {
            throw new IlvToleranceConditionException();
        }
        // x = k/2 * ln((1 + t)/(1 - t)). For example, t = 0 gives ln 1 = 0, so the central
        // meridian maps to x = 0.
        double x = halfSphereScale * Math.log((1.0 + t)/(1.0 - t));
        double y = Math.cos(geodetic.y) * Math.cos(geodetic.x);
        y /= Math.sqrt(1.0 - t*t);
        double de = Math.abs(y);

        // Rounding can push |y| slightly above 1, which acos cannot take. An overshoot within
        // EPSILON sets de to 0, and a larger one throws.
        if (de >= ONE) {
            if ((de - ONE) > EPSILON) {
                throw new IlvToleranceConditionException();
            }
            else {// Fix rounding error
                de = 0.0;
            }
        }
        else {
            de = Math.acos(y);
        }
        // acos never returns a negative value, so the hemisphere sign comes from the input
        // latitude.
        if (geodetic.y < 0.0)
            de = -de;

        y = sphereScale * (de - getCentralParallel());
        
        geodetic.x = x;
        geodetic.y = y;
                
    }

    /**
     * Projects the specified coordinate on an ellipsoid, using the
     * Transverse Mercator provided formulas.
     * @param geodetic The coordinate to project.
     */
    protected void eForward(IlvCoordinate geodetic) 
        throws IlvToleranceConditionException
    {
        double sinPhi = Math.sin(geodetic.y);
        double cosPhi = Math.cos(geodetic.y);
        // fd is tan(phi), forced to 0 near the poles where cos(phi) vanishes.
        double fd = (Math.abs(cosPhi) > EPSILON) ? (sinPhi/cosPhi) : 0.;
        double t = fd*fd;

        // geodetic.x is used directly as the longitude offset in radians.
        double eta = cosPhi*geodetic.x; 
        double eta2 = eta*eta; // NB: eta^4 = eta2^2;
        // Radius of curvature in the prime vertical
        double b = eta/Math.sqrt(ONE - getEllipsoid().getES()*sinPhi*sinPhi);

        double l = eccentricityRatio*cosPhi*cosPhi; // Second eccentricity squared times cos^2(phi)

        double x = scaleFactor*b*(ONE +
                                  ONE_SIXTH*eta2*(ONE - t + l + 
                                                  ONE_TWENTIETH*eta2*(5 + t*(t - 18) + l*(14 - 58*t) +
                                                                      ONE_FORTY_SECOND*eta2*(61 + t*(t*(179 - t) - 479)))));

        // A series in eta2. Subtracting centralMeridianArc measures y from the central parallel.
        double y = scaleFactor*(getEllipsoid().meridianArc(geodetic.y,sinPhi,cosPhi) -
                                centralMeridianArc + // Partially precomputed to increase speed
                                sinPhi*b*geodetic.x*HALF*
                                (ONE + ONE_TWELFTH*eta2*
                                 (5 - t + l*(9 + 4*l) + ONE_THIRTIETH*eta2*
                                  (61 + t*(t - 58) + l*(270 - 330*t) + 
                                   ONE_FIFTY_SIXTH*eta2*(1385 + t*(t*(543 -t) - 3111))))));

        geodetic.x = x;
        geodetic.y = y;
                
    }

    /**
     * Projects the specified coordinate from a plane to a sphere.
     * @param cartesian The coordinate to project.
     */
    protected void sInverse(IlvCoordinate cartesian)
    {
        // g = sinh(x/k) and h = cos(centralParallel + y/k). With central parallel 0, the origin
        // gives g = 0 and h = 1, hence latitude 0 and longitude atan2(0, 1) = 0.
        double h = Math.exp(cartesian.x/sphereScale);
        double g = HALF*(h - ONE/h);
        h = Math.cos(getCentralParallel() + cartesian.y/sphereScale);
        double de = Math.asin(Math.sqrt((ONE - h*h)/(ONE + g*g)));
        if (cartesian.y < 0.0)
            de = -de;
        double x = (g == 0.0 && h == 0.0) ? 0.0 : Math.atan2(g, h);
        
        cartesian.x = x;
        cartesian.y = de;
    }

    /**
     * Projects the specified coordinate from a plane to an ellipsoid.
     * @param cartesian The coordinate to project.
     * @exception IlvToleranceConditionException
     * Occurs when the algorithm convergence to compute the geodesic coordinate fails.
     */
    protected void eInverse(IlvCoordinate cartesian)
        throws IlvToleranceConditionException
    {
        // phi starts as the latitude whose meridian arc equals the central parallel's arc plus the
        // unscaled northing.
        double phi = getEllipsoid().inverseMeridianArc(centralMeridianArc + (cartesian.y/scaleFactor));
        double lam;

        // At or past a pole, the series would divide by cos(phi) near 0, so the result is clamped
        // to the pole with longitude 0.
        if (Math.abs(phi) >= Math.PI/2) {
            phi = (cartesian.y < 0.0) ? -Math.PI/2 : (Math.PI/2);
            lam  = 0;
        } else {
            // In this branch phi3 holds sin(phi) and sinPhi holds cos(phi), and the series below
            // uses them that way.
            double phi3 = Math.sin(phi);
            double sinPhi = Math.cos(phi);
            double fd = Math.abs(sinPhi) > EPSILON ? (phi3/sinPhi) : 0.;
            double gd = eccentricityRatio*sinPhi*sinPhi;
            double l = ONE - getEllipsoid().getES()*phi3*phi3;
            double b = (cartesian.x *Math.sqrt(l))/scaleFactor;
            double t1 = l*fd;
            double t = fd*fd; 
            double s = b*b;

            phi -= t1*s/(ONE - getEllipsoid().getES())*HALF*(ONE - s*ONE_TWELFTH*(5 + t*(3 - 9*gd) + gd*(1 - 4*gd) - 
                                                                        s*ONE_THIRTIETH*(61 + t*(90 - 252*gd + 45*t) + 46*gd -
                                                                                         s*ONE_FIFTY_SIXTH*(1385 + t*(3633 + t*(4095 + 1574*t))))));
            lam = b*(ONE - s*ONE_SIXTH*(ONE + 2*t + gd - s*ONE_TWENTIETH*(5 +
                                                                  t*(28 + 24*t + 8*gd) + 6*gd - s*ONE_FORTY_SECOND*(61 + t*(662 + t*(1320 + 720*t))))))/sinPhi;
        }

        cartesian.x = lam; // longitude
        cartesian.y = phi; // latitude
    }

    /**
     * Sets the parameters used in this projection for increasing the speed of computation.
     */
    private void updateCoefficients()
    {
        // Only the cached terms for the current form are refreshed. Changing between sphere and
        // ellipsoid therefore needs this call, as setEllipsoid does.
        if (getEllipsoid().isSphere()) { // For sphere
            sphereScale = scaleFactor;
            halfSphereScale = HALF*sphereScale;
        } else {
            eccentricityRatio = getEllipsoid().getES()/(1-getEllipsoid().getES());
            centralMeridianArc = getEllipsoid().meridianArc(getCentralParallel(),
                                                            Math.sin(getCentralParallel()),
                                                            Math.cos(getCentralParallel()));
        }
    }

    /**
     * Sets the ellipsoid.
     * @param ellipsoid the ellipsoid.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        super.setEllipsoid(ellipsoid);
        updateCoefficients();
    }

    /**
     * Sets the scale factor applied for this projection.
     * @param scale The scale factor.
     */
    public void setScaleFactor(double scale)
    {
        this.scaleFactor = scale;
        updateCoefficients();
    }

    /**
     * Returns the scale factor used for this projection.
     * @return The scale factor.
     */
    public double getScaleFactor()
    {
        return scaleFactor;
    }

        /**
     * Writes this projection to an output stream.
     * @param stream The output stream where the projection is saved.
     */
    public void write(IlvOutputStream stream)
        throws IOException
    {
        super.write(stream);
        stream.write("scaleFactor", scaleFactor);
    }

    /**
     * Creates a proj.4 string description of this projection.
     * @return The proj.4 string description of this projection.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("+proj=tmerc");
        // The default scale factor 1 is omitted.
        if (scaleFactor != 1.0)
            buffer.append(" +k=" + scaleFactor);
        super.addDescription(buffer);
        return buffer.toString();
    }

}
