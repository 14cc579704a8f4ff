package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements a Stereographic projection.
 * It is defined for sphere and ellipsoid.
 * The azimuthal stereographic projection is the perspective
 * projection of the globe, from the point opposite to the center
 * of the projection, onto a plane tangent at this center.
 * For sphere this projection is conformal.
 * <p>
 * The aspect of the projection (north polar, south polar, oblique
 * or equatorial) depends on the central parallel.
 * In the polar aspects, meridians are presented as straight lines passing
 * through the center and parallels are circles centered at the center.
 * The scale increases with the distance from the center. The scale is set
 * to infinity at the opposite point, which cannot be projected.
 *
 * <p>
 * The default values for the projection are:
 *
 * <ul>
 * <li> ellipsoid  = default ellipsoid
 * <li> latitudeOfTrueScale = PI/2
 * <li> scaleFactor   = 1
 * </ul>
 *
 * @see IlvAzimuthalEquidistantProjection
 * @see IlvLambertAzimuthalEqualAreaProjection
 * @see IlvOrthographicProjection
 * @see IlvProjection
 */
public class IlvStereographicProjection extends IlvProjection
{
    /**
     * Aspect codes set by updateCoefficients from the central parallel. The forward and inverse
     * methods switch on them and rely on fall-through between the two polar codes and between
     * oblique and equatorial.
     */
    private final static int SOUTH_POLAR = 0;

    private final static int NORTH_POLAR = 1;

    private final static int OBLIQUE = 2;

    private final static int EQUATORIAL = 3;

    private int           aspect;
    double                scaleFactor    = 1;
    private double        radiusScale;
    private double        latitudeOfTrueScale     = Math.PI/2;
    /**
     * Sine and cosine of the central parallel for the spherical oblique formulas. Only the OBLIQUE
     * branch of updateCoefficients refreshes them, and only the oblique formulas read them.
     */
    private double        cosCentralParallel = 1;
    private double        sinCentralParallel = 0;
    /**
     * Sine and cosine of the conformal latitude of the center, used by the ellipsoidal oblique and
     * equatorial formulas. The defaults (0, 1) are the equatorial values.
     */
    private double        cosChi = 1;
    private double        sinChi = 0;
    
/**
 * Constructor.
 */
    public IlvStereographicProjection()
    {
        super(true, true, 1);
        // aspect and radiusScale are valid only after updateCoefficients. Every constructor, and
        // every setter of a value it reads, calls it last.
        updateCoefficients();
    }

/**
 * Creates a stereographic projection from an input stream.
 * @param stream The stream used to load the projection.
 * @exception IlvReadFileException The projection cannot be read from the
 * input stream.
 */
    public IlvStereographicProjection(IlvInputStream stream)
        throws IlvReadFileException
    {
        super(stream);
        // Read order must match write(): latitudeOfTrueScale, then scaleFactor.
        latitudeOfTrueScale = stream.readDouble("latitudeOfTrueScale");
        scaleFactor = stream.readDouble("scaleFactor");
        updateCoefficients();
    }

    IlvStereographicProjection(Properties properties)
        throws IlvBadProjectionParameter
    {
        super(true, true, 1, properties);

        // Absent keys keep the field defaults (PI/2 and 1). +lat_ts is parsed from
        // degrees-minutes-seconds into radians.
        String value = properties.getProperty("+lat_ts");
        if (value != null)
            latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(value);

        value = properties.getProperty("+k");
        if (value != null)
            scaleFactor = IlvStringProjectionFactory.parseDouble(value);

        updateCoefficients();
    }


/**
 * Copy constructor for a stereographic projection.
 * @param projection The initial projection.
 */
    public IlvStereographicProjection(IlvStereographicProjection projection)
    {
        super(projection);
        latitudeOfTrueScale      = projection.latitudeOfTrueScale;
        scaleFactor              = projection.scaleFactor;
        updateCoefficients();
    }

    /**
     * Creates a copy of this projection.
     * @return A copy of this stereographic projection.
     */
     public IlvProjection copy() {
        return new IlvStereographicProjection(this);
     }

    /**
     * Projects the specified coordinate on a sphere, using the
     * stereographic provided formulas:
     * <br>x = scale * tan(PI/4 + lat/2)
     * * sin(long - longCentralMeridian)
     * <br>y = scale * tan(PI/4 + lat/2)
     * * cos(Long - longCentralMeridian)
     * <br>Only defined for spheres.
     * @param geodetic The coordinate to project.
     * @exception IlvToleranceConditionException
     * Occurs when the input coordinate is at (or too close to) the
     * point opposite to the center of the projection.
     */
    protected void sForward(IlvCoordinate geodetic)
        throws IlvToleranceConditionException
    {
        double sinLat = Math.sin(geodetic.y);
        double cosLat = Math.cos(geodetic.y);
        double cosLong = Math.cos(geodetic.x);
        double sinLong = Math.sin(geodetic.x);
        double x = 0.0, y = 0.0;

        switch (aspect) {
        case NORTH_POLAR: // north pole
            // The north polar aspect reuses the south polar formula by mirroring. Negating the
            // latitude and cos(longitude) turns the north pole into the south pole. Overwriting
            // geodetic.y is harmless because it is replaced on return.
            cosLong = -cosLong;
            geodetic.y = -geodetic.y;
            // fall through to South Polar
        case SOUTH_POLAR: // south pole
            // After mirroring, latitude PI/2 is the point opposite the center, where tan(PI/4 +
            // lat/2) is infinite.
            if (Math.abs(geodetic.y - Math.PI / 2.0) < 1.0e-8)
                throw new IlvToleranceConditionException();
            // At the center (latitude -PI/2 after mirroring), tan(0) = 0, so the center maps to
            // the origin. At the equator, tan(PI/4) = 1 gives r = radiusScale.
            double r = radiusScale * Math.tan(Math.PI / 4.0 + 
                                              (0.5 * geodetic.y));
            x = r*sinLong; 
            y = r*cosLong;
            
            break;
            
        case OBLIQUE:
        case EQUATORIAL:
            // temp is 1 plus the cosine of the angular distance from the center. It reaches 0 at
            // the opposite point, so values at or below 1e-10 are rejected before dividing.
            double temp = (aspect != EQUATORIAL) ?
                1.0 + sinCentralParallel * sinLat + 
                        cosCentralParallel * cosLat * cosLong
                        : 1.0 + cosLat * cosLong;
            if (temp <= 1.0e-10) 
                throw new IlvToleranceConditionException();
            
            r = radiusScale / temp;
            x = r*cosLat*sinLong;
            y = r*((aspect == EQUATORIAL) ? sinLat
                    : cosCentralParallel * sinLat - sinCentralParallel * 
                                                                cosLat * cosLong);
            break;
        }
        geodetic.x = x;
        geodetic.y = y;

    }

    /**
     *  Projects the specified coordinate on an ellipsoid, using the
     * stereographic provided formulas.
     * @param geodetic The coordinate to project.
     * @exception IlvToleranceConditionException
     * Occurs when the input coordinate cannot be projected.
     */
    protected void eForward(IlvCoordinate geodetic)
        throws IlvToleranceConditionException
    {
        double x = 0.0, y = 0.0;
        double sinLat = Math.sin(geodetic.y);
        double cosLong = Math.cos(geodetic.x);
        double sinLong = Math.sin(geodetic.x);

        switch (aspect) {
        case SOUTH_POLAR:  // south pole
            // Unlike sForward, the ellipsoidal code mirrors the south polar aspect onto the north
            // polar formula.
            geodetic.y = -geodetic.y;
            cosLong = -cosLong;
            sinLat = -sinLat;
            // fall through to north polar
        case NORTH_POLAR: // north pole
            // x holds the polar radius here. The sinLong factor is applied after the switch.
            x = radiusScale * IlvProjectionUtil.computeTFunction(geodetic.y, sinLat,
                                    getEllipsoid().getEccentricity());
            y = -x*cosLong;
            break;
        case OBLIQUE:
        case EQUATORIAL: // equatorial or oblique
            // chi is the conformal latitude of the point. The locals sinChi and cosChi shadow the
            // fields, which hold the center's values, so the this. prefixes below are required.
            double chi = 2.0*Math.atan(isometricTangent(geodetic.y, sinLat, getEllipsoid()
                                                          .getEccentricity())) - (Math.PI/2.0);
            double sinChi = Math.sin(chi);
            double cosChi = Math.cos(chi);
            double A;
            if (aspect == OBLIQUE) {
                A = radiusScale / (this.cosChi*(1.0 + this.sinChi*sinChi +
                                            this.cosChi*cosChi*cosLong));
                y = A * (this.cosChi*sinChi - this.sinChi*cosChi*cosLong);
            } else {
                A = radiusScale / (1.0 + cosChi*cosLong);
                y = A * sinChi;
            }
            x = A * cosChi;
            break;
        }
        // Every branch leaves in x the factor that still has to be multiplied by sin(longitude).
        geodetic.x = x*sinLong;
        geodetic.y = y;

    }

    /**
     * Projects the specified coordinate form a plane to a sphere.
     * Only defined for spheres.
     * @param cartesian The coordinate to project.
     */
    protected void sInverse(IlvCoordinate cartesian)
    {
        double cosC;
        double h = IlvProjectionUtil.hypot(cartesian.x, cartesian.y);
        // c is the angular distance from the center, and cosLong holds cos(c) in this method.
        // Example: h = radiusScale gives c = 2*atan(1) = PI/2.
        double c = 2.0*Math.atan(h / radiusScale);
        double sinC = Math.sin(c);
        double cosLong = Math.cos(c);
        double latitude = 0.0;
        double longitude = 0.0;
        
        switch (aspect) {
        case NORTH_POLAR: // north pole
            cartesian.y = -cartesian.y;
            // fall through to south polar
        case SOUTH_POLAR: // south pole
            // At the origin c = 0, and the center's own latitude is returned directly.
            if (Math.abs(h) <= 1.0e-10)
                latitude = getCentralParallel();
            else
                latitude = Math.asin((aspect == SOUTH_POLAR) ? -cosLong : cosLong);
            // At the origin the longitude is defined as 0.
            longitude = (cartesian.x == 0.0 && cartesian.y == 0.0) ?
                0.0 : Math.atan2(cartesian.x, cartesian.y);
            break;
            
        case OBLIQUE:
            if (Math.abs(h) <= 1.0e-10)
                latitude = getCentralParallel();
            else
                latitude = Math.asin(cosLong*sinCentralParallel +
                                     (cartesian.y *sinC*cosCentralParallel / h));
            // Longitude stays 0 when both atan2 arguments would be zero.
            if ((cosC = cosLong - sinCentralParallel*Math.sin(latitude)) != 0.0
                || cartesian.x != 0.0)
                longitude = Math.atan2(cartesian.x * sinC*cosCentralParallel,
                                       cosC*h);
            break;


        case EQUATORIAL: // equatorial
            if (Math.abs(h) <= 1.0e-10)
                latitude = 0.0;
            else
                latitude = Math.asin(cartesian.y*sinC / h);
            if (cosLong != 0.0 || cartesian.x != 0.0)
                longitude = Math.atan2(cartesian.x * sinC, cosLong * h);
            break;
            
        }
        cartesian.x = longitude;
        cartesian.y = latitude;
    }

    /**
     * Projects the specified coordinate from a plane to an ellipsoid.
     * @param cartesian The coordinate to project.
     * @exception IlvToleranceConditionException
     * Occurs when the geodetic latitude computation fails.
     */
    protected void eInverse(IlvCoordinate cartesian)
        throws IlvToleranceConditionException
    {
        double latitude = 0.0d;
        double longitude;
        double h = IlvProjectionUtil.hypot(cartesian.x, cartesian.y);
        double temp = 0.0d;
        double con   = 0.0d;
        double theta = 0;
        double ml    = 0;
        // The latitude iteration gets at most 8 passes. If successive values still differ by 1e-10
        // or more, the method throws.
        int iterationLimit = 8;
        
        switch (aspect) {
        case NORTH_POLAR: // north pole
            cartesian.y = -cartesian.y;
            // fall through to south polar
        case SOUTH_POLAR: // south pole
            // The initial latitude is the spherical value. theta and ml select the polar form of
            // the iteration below.
            temp     = -h / radiusScale;
            latitude = (Math.PI/2.0) - 2.0*Math.atan(temp);
            theta    = -(Math.PI/2.0);
            ml       = -0.5*getEllipsoid().getEccentricity();
            break;
        case OBLIQUE:
        case EQUATORIAL: // equatorial
            double A = 2.0 * Math.atan2(h * cosChi,radiusScale);
            double sinA   = Math.sin(A);
            double cosA   = Math.cos(A);
            if (Math.abs(h) <= 1.0e-10)
                latitude = Math.asin(sinChi);
            else
                latitude = Math.asin(cosA*sinChi +
                                     (cartesian.y * sinA*cosChi / h));
            temp     = Math.tan(0.5*((Math.PI / 2.0) + latitude));
            // cartesian.x and cartesian.y are reused to hold the atan2 arguments for the
            // longitude. This must come after the latitude line above, which reads the original
            // cartesian.y.
            cartesian.x *= sinA;
            cartesian.y = h*cosChi*cosA - cartesian.y*sinChi*sinA;
            theta    = (Math.PI / 2.0);
            ml       = 0.5*getEllipsoid().getEccentricity();
            break;
        }
        int i;
        for (i = iterationLimit; i > 0; --i) {
            con   = getEllipsoid().getEccentricity()*Math.sin(latitude);
            double newLat = 2.0*Math.atan(temp*Math.pow((1.0 + con) /
                                                              (1.0 - con), ml)) - theta;
            
            if (Math.abs(latitude - newLat) < 1.0e-10) {
                // The south polar result is negated back here. The north polar flip was applied to
                // y before the iteration.
                if (aspect == SOUTH_POLAR)
                    newLat = -newLat;
                longitude = (cartesian.x == 0.0 && cartesian.y == 0.0) ?
                    0.0 : Math.atan2(cartesian.x, cartesian.y);
                latitude = newLat;
                cartesian.x = longitude;
                cartesian.y = latitude;
                return;
            }
            latitude = newLat;
        }
        throw new IlvToleranceConditionException();
    }

    /**
     * Derives aspect and the cached scale terms from the central parallel, latitude of true scale,
     * scale factor and ellipsoid. aspect is set first because the branches below switch on it. A
     * central parallel within 1e-10 of +-PI/2 is polar, one within 1e-10 of 0 is equatorial, and
     * any other is oblique. Only the magnitude of latitudeOfTrueScale is used.
     */
    private void updateCoefficients()
    {
        double phits = Math.abs(latitudeOfTrueScale);
        // aspect from the central parallel
        if (Math.abs(Math.abs(getCentralParallel()) - Math.PI/2) < 1.0e-10)
            aspect = getCentralParallel() < 0.0 ? SOUTH_POLAR : NORTH_POLAR;
        else
            aspect = Math.abs(getCentralParallel()) > 1.0e-10 ? OBLIQUE : EQUATORIAL;
        if (getEllipsoid().isSphere()) {
            switch (aspect) {
            case NORTH_POLAR:
            case SOUTH_POLAR:
                // With true scale at the pole, radiusScale = 2k. For example, k = 1 gives 2.
                if (Math.abs(phits - Math.PI/2) < 1.0e-10)
                    radiusScale = 2.0*scaleFactor;
                else   // phits != 90
                    radiusScale = Math.cos(phits) /
                        Math.tan(Math.PI / 4.0 - (0.5*phits));
                break;
            case OBLIQUE:
                sinCentralParallel = Math.sin(getCentralParallel());
                cosCentralParallel = Math.cos(getCentralParallel());
                // fall through to equatorial
            case EQUATORIAL:
                radiusScale = 2.0*scaleFactor;
                break;
            }
        } else {
            // ellipsoid 
            double chi;
            double sinPh;
            double esinPh;
            switch (aspect) {
            case NORTH_POLAR:
            // At the pole the divisor is sqrt((1+e)^(1+e) * (1-e)^(1-e)). With e = 0 it is 1, so
            // radiusScale = 2k, matching the sphere.
            case SOUTH_POLAR:
                // two cases: standard parallel pole or other parallel
                if (Math.abs(phits - Math.PI/2) < 1.0e-10) {
                    // standard pole parallel
                    radiusScale = 2.0*scaleFactor  /
                        Math.sqrt(Math.pow(1+getEllipsoid().getEccentricity(), 1+getEllipsoid().getEccentricity()) *
                                  Math.pow(1-getEllipsoid().getEccentricity(), 1-getEllipsoid().getEccentricity()));
                } else {
                    sinPh = Math.sin(phits);
                    radiusScale = Math.cos(phits) /
                        IlvProjectionUtil.computeTFunction(phits, sinPh, getEllipsoid().getEccentricity());
                    esinPh = sinPh*getEllipsoid().getEccentricity();
                    radiusScale /= Math.sqrt(1 - esinPh*esinPh);
                }
                break;
            case EQUATORIAL:
                radiusScale = 2.0*scaleFactor;
                // These reset to the equatorial values because eInverse's shared
                // oblique/equatorial branch reads the fields. Without the reset, a change from
                // oblique to equatorial would keep the old center's values.
                sinChi = 0;
                cosChi = 1;
                break;
            case OBLIQUE:
                sinPh = Math.sin(getCentralParallel());
                // chi is the conformal latitude of the central parallel. It is kept in sinChi and
                // cosChi for the forward and inverse formulas.
                chi = 2.0*Math.atan(isometricTangent(getCentralParallel(), sinPh,
                                                           getEllipsoid().getEccentricity())) - (Math.PI / 2.0);
                esinPh = sinPh*getEllipsoid().getEccentricity();
                radiusScale = 2.0*scaleFactor*Math.cos(getCentralParallel()) /
                    Math.sqrt(1 - esinPh*esinPh);

                sinChi = Math.sin(chi);
                cosChi = Math.cos(chi);
                break;
            }
        }
    }

    /**
     * Sets the ellipsoid.
     * @param ellipsoid the ellipsoid.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid)
    {
        super.setEllipsoid(ellipsoid);
        // Changes to the ellipsoid, center, latitude of true scale or scale factor must go through
        // updateCoefficients, or aspect and radiusScale become stale.
        updateCoefficients();
    }

    /**
     * Sets the reference latitude of true scale.
     * @param phits the latitude of true scale in radians.
     */
    public void setLatitudeOfTrueScale(double phits)
    {
        latitudeOfTrueScale = phits;
        updateCoefficients();
    }

    /**
     * Returns the reference latitude of true scale.
     * @return The latitude of true scale.
     */
    public final double getLatitudeOfTrueScale()
    {
        return latitudeOfTrueScale;
    }
    
    /**
     * Sets the center of the projection (Latitude of origin and Central Meridian) 
     * in longitude and latitude. Reinitializes the cosine/sine
     * values and sets the aspect.
     * @param longitude The central meridian.
     * @param latitude The true center of the projection. 
     */
    public void setLLCenter(double longitude, double latitude)
    {
        super.setLLCenter(longitude, latitude);
        updateCoefficients();
    }
    
    /**
     * isometric tangent of a latitude.
     * @param latitude Latitude.
     * @param sinLat sine of the latitude.
     * @param e eccentricity
     * @return isometric tangent of a latitude.
     */
    private double isometricTangent(double latitude,
                                    double sinLat, 
                                    double e) {
        double es = sinLat*e;
        // Computes tan(PI/4 + lat/2) * ((1 - e sin lat)/(1 + e sin lat))^(e/2). With e = 0 only
        // the tangent remains, and at lat 0 it is 1.
        return Math.tan(0.5*((Math.PI/2) + latitude)) * 
            Math.pow((1.0-es)/(1.0+es), 0.5*e);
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
        // Field order here must match the stream constructor.
        stream.write("latitudeOfTrueScale", latitudeOfTrueScale);
        stream.write("scaleFactor", scaleFactor);
    }

    /**
     * Creates a proj.4 string description of this projection.
     * @return The proj.4 string description of this projection.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("+proj=stere");
        // Uses exact comparisons. Defaults are omitted, so parsing the string back restores them
        // through the field initializers.
        if (latitudeOfTrueScale != Math.PI/2)
            buffer.append(" +lat_ts=" + IlvProjectionUtil.RadianToDMS(latitudeOfTrueScale, true));
        if (scaleFactor != 1.0)
            buffer.append(" +k=" + scaleFactor);
        super.addDescription(buffer);
        return buffer.toString();
    }

}
