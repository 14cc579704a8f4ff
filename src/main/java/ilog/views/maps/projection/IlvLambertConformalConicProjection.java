package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * The IlvLambertConformalConicProjection class implements a Lambert Conformal
 * Conic projection.
 * <table border=1 cellpadding=5 cellspacing=0>
 * <tr valign=top align=left bgcolor="#CCCCFF">
 * <th scope=row>Projection Properties:</th>
 * <td>Conformal</td>
 * </tr>
 * <tr valign=top align=left bgcolor="#CCCCFF">
 * <th scope=row>Projection Parameters:</th>
 * <td><li>Secant Latitudes: The latitudes where the map has no distortion.
 * The projection is tangent at these two latitudes. When the
 * secant latitudes are the same, the cone is said to be
 * tangent to the sphere and cuts the sphere only at one
 * latitude.
 * <li>Central Location: the central longitude and latitude of the projection.
 * The value of the resulting projection is centered near
 * these coordinates.
 * <li>BELGIUM(): Static Method defined for frequent use.
 * </td>
 * </tr>
 * </table>
 *
 * IlvLambertConformalConicProjection is used to create
 * Lambert Conformal Conic projections:
 * <pre><code>
 *   IlvLambertConformalConicProjection laconc =
 *     new IlvLambertConformalConicProjection(latStandard1,latStandard2);
 *   laconc.setLLCenter(lngCenter,latCenter);
 * </code></pre>
 */
public class IlvLambertConformalConicProjection
    extends IlvConicProjection
{

    private double coneExponent;

    private double coneCoefficient;

    private double originRadius;

    private double scaleFactor = 1.0;

    /**
     * A preset with secant latitudes near 49d50'N and 51d10'N, the "intl" ellipsoid, a central
     * parallel at the north pole and fixed false easting and northing.
     */
    public static final IlvLambertConformalConicProjection BELGIUM() {
        IlvLambertConformalConicProjection belgium = null;
        try {
            IlvEllipsoidCollection ekernel =
                IlvEllipsoidCollection.GetKernelCollection();
            double stdLat1 = IlvProjectionUtil.DMSToRadian("49D50'00.00204\"N");
            double stdLat2 = IlvProjectionUtil.DMSToRadian("51D10'00.00204\"N");
            belgium = new IlvLambertConformalConicProjection(stdLat1,stdLat2);
            belgium.setEllipsoid(ekernel.getEllipsoid("intl"));
            belgium.
                setCentralMeridian(IlvProjectionUtil.
                                   DMSToRadian("4D22'02.95200\""));
            belgium.
                setCentralParallel(IlvProjectionUtil.DMSToRadian("90D00'00\""));
            belgium.setFalseEasting(150000.0130);
            belgium.setFalseNorthing(5400088.4380);
        } catch(Exception ex) {
        }
        // null is returned if any step above throws, because the exception is discarded.
        return belgium;
    }

    /**
     * Creates a new IlvLambertConformalConicProjection instance with default
     * secant latitudes (33,45).
     */
    public IlvLambertConformalConicProjection()
    {
        super(true,true,1);
        // The field is written directly, so the cone constants must be computed explicitly on the
        // next line.
        super.secantLatitudes.x = IlvProjectionUtil.DegreeToRadian(33.);
        super.secantLatitudes.y = IlvProjectionUtil.DegreeToRadian(45.);
        initConeConstants();
    }

    /**
     * Constructs an IlvLambertConformalConicProjection instance.
     * @param sphi1 A latitude where the cone is tangent to the sphere.
     * @param sphi2 Latitude of secant to the sphere.
     * @throws IlvBadProjectionParameter
     */
    public IlvLambertConformalConicProjection(
        double sphi1,
        double sphi2)
        throws IlvBadProjectionParameter
    {
        super(true,true,1);
        setSecantLatitudes(new IlvCoordinate(sphi1,sphi2));
    }

    /**
     * Constructor.
     * @param input Input stream from which to read the
     * IlvLambertConformalConicProjection.
     * @throws IlvReadFileException
     */
    public IlvLambertConformalConicProjection(IlvInputStream
                                              input)
        throws IlvReadFileException
    {
        super(input);
        // Read after the superclass fields, in the same order as write() stores them.
        scaleFactor = input.readDouble("scaleFactor");
        initConeConstants();
    }

     /**
     * Constructor.
     * @param props Properties object that specify the input parameters for an
     * IlvProjection.
     * @throws IlvBadProjectionParameter
     */
    IlvLambertConformalConicProjection(Properties props)
         throws IlvBadProjectionParameter
    {
        super(true,true,1,props);
        // "+k_0" takes precedence over "+k". With neither present, the scale factor stays 1.
        String scalefactor = props.getProperty("+k_0");
        if (scalefactor == null)
            scalefactor = props.getProperty("+k");
        if (scalefactor != null) {
            scaleFactor = IlvStringProjectionFactory.parseDouble(scalefactor);
        }
        initConeConstants();
    }

    /**
     * Constructor for deep copy.
     * @param p IlvLambertConformalConicProjection to be copied.
     */
    public IlvLambertConformalConicProjection(
        IlvLambertConformalConicProjection p)
    {
        super(p);
        scaleFactor = p.scaleFactor;
        initConeConstants();
    }

    /**
     *  Copy the current projection.
     */
    public IlvProjection copy()
    {
        return new IlvLambertConformalConicProjection(this);
    }

    protected void sForward(IlvCoordinate mapPoint)
        throws IlvToleranceConditionException
    {
        double rho = 0.0;
        double lam = mapPoint.x;
        double phi = mapPoint.y;

        // A pole on the cone's side (phi * n > 0) keeps rho = 0, the apex. The other pole, or n =
        // 0, has no finite image.
        if (Math.abs(Math.abs(phi) - HALF_PI) < 1.0e-10) {
            if (phi * coneExponent <= 0)
                throw new IlvToleranceConditionException();
        } else {
            // Spherical radius rho = F * tan(pi/4 + phi/2)^-n.
            rho = coneCoefficient * Math.pow(Math.tan(QUARTER_PI + 0.5 * phi),-coneExponent);
        }
        // Longitude is compressed by n, so the map occupies a sector of angle 2*pi*n.
        lam = lam * coneExponent;
        double x = getScaleFactor() * (rho * Math.sin(lam));
        // Measured from originRadius, so the point at lambda = 0 on the central parallel lands on
        // y = 0.
        double y = getScaleFactor() * (originRadius - rho * Math.cos(lam));
        mapPoint.x = x;
        mapPoint.y = y;
    }

    protected void eForward(IlvCoordinate mapPoint)
        throws IlvToleranceConditionException
    {
        double ts;
        double lam = mapPoint.x;
        double phi = mapPoint.y;
        double rho = 0;
        if (Math.abs(Math.abs(phi) - HALF_PI) < 1.0e-10) {
            if (phi * coneExponent <= 0)
                throw new IlvToleranceConditionException();
        } else {
            ts = IlvProjectionUtil.computeTFunction(phi,Math.sin(phi),getEllipsoid().getEccentricity());
            // Ellipsoidal radius rho = F * t^n, using the t function of the latitude.
            rho = coneCoefficient * Math.pow(ts,coneExponent);
        }
        lam = lam * coneExponent;
        double x = getScaleFactor() * (rho * Math.sin(lam));
        double y = getScaleFactor() * (originRadius - rho * Math.cos(lam));
        mapPoint.x = x;
        mapPoint.y = y;
    }

    protected void sInverse(IlvCoordinate mapPoint)
        throws IlvToleranceConditionException
    {
        double rho = 0.0;
        double phi = 0.0;
        double lam = 0.0;
        mapPoint.x /= getScaleFactor();
        mapPoint.y /= getScaleFactor();
        // Undoes the scale factor and the origin offset, in reverse order of the forward step,
        // before the radius is measured.
        mapPoint.y = originRadius - mapPoint.y;
        rho = IlvProjectionUtil.hypot(mapPoint.x,mapPoint.y);
        if (rho != 0.0) {
            // With a negative exponent the cone opens the other way. Flipping the signs keeps rho
            // positive and atan2 in the right half-plane.
            if (coneExponent < 0) {
                rho = -rho;
                mapPoint.x = -mapPoint.x;
                mapPoint.y = -mapPoint.y;
            }
            // Inverse of rho = F * tan(pi/4 + phi/2)^-n.
            phi = 2.0 * Math.atan(Math.pow(coneCoefficient / rho,1.0 / coneExponent)) - HALF_PI;
            lam = Math.atan2(mapPoint.x,mapPoint.y) / coneExponent;
        } else {
            lam = 0.0;
            // Zero radius is the apex, which is the pole on the cone's side.
            phi = (coneExponent > 0) ? HALF_PI : -HALF_PI;
        }
        mapPoint.x = lam;
        mapPoint.y = phi;
    }

    protected void eInverse(IlvCoordinate mapPoint)
        throws IlvToleranceConditionException
    {
        double rho = 0;
        double phi = 0;
        double lam = 0;
        mapPoint.x /= getScaleFactor();
        mapPoint.y /= getScaleFactor();
        mapPoint.y = originRadius - mapPoint.y;
        rho = IlvProjectionUtil.hypot(mapPoint.x,mapPoint.y);
        double ts = 0.0;
        if (rho != 0.0) {
            if (coneExponent < 0) {
                rho = -rho;
                mapPoint.x = -mapPoint.x;
                mapPoint.y = -mapPoint.y;
            }
            // Solves rho = F * t^n for t. Latitude is then recovered iteratively from t and the
            // eccentricity.
            ts = Math.pow(rho / coneCoefficient,1.0 / coneExponent);
            phi = IlvProjectionUtil.inversePhi2(ts,getEllipsoid().
                    getEccentricity());

            lam = Math.atan2(mapPoint.x,mapPoint.y) / coneExponent;
        } else {
            lam = 0.0;
            phi = (coneExponent > 0) ? HALF_PI : -HALF_PI;
        }
        mapPoint.x = lam;
        mapPoint.y = phi;
    }

    /**
     * Set the center latitude and longitude for this IlvProjection.
     * @param lambda the longitude of the center, in radians
     * @param phi the latitude of the center, in radians
     */
    public void setLLCenter(double lambda,
                            double phi)
    {
        super.setLLCenter(lambda,phi);
        initConeConstants();
    }

    /**
     * Set the secant latitudes for this IlvConicProjection.
     * @param lat A coordinate (x=latitude 1, y=latitude 2), in radians
     */
    public void setSecantLatitudes(IlvCoordinate lat)
        throws IlvBadProjectionParameter
    {
        super.setSecantLatitudes(lat);
        initConeConstants();
    }

    public void setEllipsoid(IlvEllipsoid element)
    {
        super.setEllipsoid(element);
        initConeConstants();
    }

    private void initConeConstants()
    {
        // A tangent cone uses n = sin(phi1). This value is kept when the two secant latitudes lie
        // within 1e-10 of each other.
        double sinp = Math.sin(secantLatitudes.x);
        double cosp = Math.cos(secantLatitudes.x);
        coneExponent = sinp;
        double secant = 0.0;
        secant = Math.abs(secantLatitudes.x - secantLatitudes.y);
        boolean single = (secant < 1.0e-10);
        if (getEllipsoid().getES() != 0.0) { // Elliptical
            double m1 =
                IlvProjectionUtil.primeVerticalRadius(
                        sinp,cosp,getEllipsoid().getES());
            double c2 =
                IlvProjectionUtil.computeTFunction(
                        secantLatitudes.x,
                         sinp,getEllipsoid().getEccentricity());
            // Change the cone exponent when the two secant latitudes differ
            if ((single == false)) {
                double sinp2 = Math.sin(secantLatitudes.y);
                double cosp2 = Math.cos(secantLatitudes.y);
                double m2 =
                    IlvProjectionUtil.
                    primeVerticalRadius(sinp2,cosp2,getEllipsoid().getES());
                double c3 =
                    IlvProjectionUtil.computeTFunction(
                            secantLatitudes.y,
                             sinp2,getEllipsoid().getEccentricity());
                // n = ln(m1/m2) / ln(t1/t2), which makes the scale true on both secant latitudes.
                coneExponent = Math.log(m1 / m2);
                coneExponent = coneExponent / Math.log(c2 / c3);
            }

            originRadius = m1 * Math.pow(c2,-coneExponent) / coneExponent;
            // F is the radius constant. originRadius is then reduced to the radius at the central
            // parallel, or 0 when that parallel is a pole.
            coneCoefficient = originRadius;
            if (Math.abs(Math.abs(getCentralParallel()) - HALF_PI) < 1.0e-10) {
                originRadius = 0.0;
            } else {
                originRadius *= Math.pow(IlvProjectionUtil.
                    computeTFunction(getCentralParallel(),Math.sin(getCentralParallel()),getEllipsoid().
                        getEccentricity()),coneExponent);
            }
        } else {
            if (single == false) {
                coneExponent =
                    Math.log(cosp / Math.cos(secantLatitudes.y)) /
                    Math.log(Math.tan(QUARTER_PI + 0.5 * secantLatitudes.y) /
                             Math.tan(QUARTER_PI + 0.5 * secantLatitudes.x));
            }
            // Tangent example: with phi1 = phi2 = 30 degrees, n = 0.5 and tan(60 degrees)^0.5 =
            // 1.316, so F = 0.866 * 1.316 / 0.5 = 2.279. The radius at 30 degrees is 2.279 / 1.316
            // = 1.732, which is cot(30 degrees).
            coneCoefficient =
                cosp * Math.pow(Math.tan(QUARTER_PI + 0.5 *
                                         secantLatitudes.x),coneExponent) /
                               coneExponent;
            if (Math.abs(Math.abs(getCentralParallel()) - HALF_PI) < 1.0e-10) {
                originRadius = 0.0;
            } else {
                originRadius = coneCoefficient *
                               Math.pow(Math.tan(QUARTER_PI + 0.5 *
                                                 getCentralParallel()),
                                        -coneExponent);
            }
        }
    }

    /**
     * Set the scale factor of the Lambert Conformal Conic mapping.
     * @param scaleFactor the scale factor of the projection
     */
    public void setScaleFactor(double scaleFactor)
    {
        // The cone constants do not use the scale factor, so they are not recomputed here.
        this.scaleFactor = scaleFactor;
    }

    /**
     * Get the scale factor of the Lambert Conformal Conic mapping.
     * @return the scale factor of the projection
     */

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    /**
     * Writes this IlvLambertConformalConicProjection to the specified
     * output stream.
     * @param out IlvOutputStream to which this
     * IlvLambertConformalConicProjection should be written.
     * @throws IOException
     */
    public void write(IlvOutputStream out)
        throws IOException
    {
        super.write(out);
        // Written after the superclass fields. The stream constructor reads it back in this order.
        out.write("scaleFactor",scaleFactor);
    }

    /**
     * Returns a String description of this IlvLambertConformalConicProjection
     * in the normative format for Cartographic Reference Systems (CRS).
     * @return A String description of this IlvLambertConformalConicProjection
     * in the normative format for CRS.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("+proj=lcc");
        // Omitted when it equals 1, the value the Properties constructor assumes when no "+k_0" or
        // "+k" is given.
        if (scaleFactor != 1.0)
            buffer.append(" +k_0=" + scaleFactor);
        super.addDescription(buffer);
        return buffer.toString();
    }
}
