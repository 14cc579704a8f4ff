/*
 * Projects longitude and latitude in radians onto the Lambert azimuthal equal-area plane and back,
 * editing the passed IlvCoordinate in place with x as longitude and y as latitude. initParameters
 * reads the central parallel to choose one of four aspects (south polar, north polar, equatorial
 * or oblique) and caches the constants that aspect needs. Every constructor, setEllipsoid and
 * setLLCenter rerun it, so the cached values follow the current parameters. The s-methods use
 * sphere formulas with originSin and originCos, while the e-methods use the authalic constants
 * built when the squared eccentricity is nonzero. Each method switches on mode and throws
 * IlvToleranceConditionException near points it cannot map.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * The IlvLambertAzimuthalEqualAreaProjection class implements the Lambert
 * Azimuthal Equal-Area projection.
 * <table border=1 cellpadding=5 cellspacing=0>
 * <tr valign=top align=left bgcolor="#CCCCFF">
 * <th scope=row>Projection Properties:</th>
 * <td>Complete, Unique</td>
 * </tr>
 * <tr valign=top align=left bgcolor="#CCCCFF">
 * <th scope=row>Projection Parameters:</th>
 * <td><li>Central Location: the central longitude and latitude of the projection.
 * The value of the resulting projection is centered near
 * these coordinates.
 * </td>
 * </tr>
 * </table>
 *
 * <p> To create an IlvLambertAzimuthalEqualAreaProjection:
 * <pre><code>
 *   IlvLambertAzimuthalEqualAreaProjection laES = new IlvLambertAzimuthalEqualAreaProjection();
 *   laES.setLLCenter(0.,0.);
 * </code></pre>
 */
public class IlvLambertAzimuthalEqualAreaProjection extends IlvProjection {

    /**
     * Aspect codes stored in mode; each constructor replaces the field's default through
     * initParameters.
     */
    private static final int SOUTH_POLAR_MODE = 0;

    private static final int NORTH_POLAR_MODE = 1;

    private static final int OBLIQUE_MODE = 2;

    private static final int EQUATORIAL_MODE = 3;

    private int mode = SOUTH_POLAR_MODE; // Polar, oblique or equatorial aspect?

    /**
     * Value of computeQ at sin(phi) = 1, set only when the squared eccentricity is nonzero;
     * eForward divides q by it, and eInverse divides the squared radius by it.
     */
    private double polarAuthalicQ = 0.0;

    private double oneOverTwoOneMinusES = 0.0;

    private double inverseScale = 0.0; // Scaling used for inverse projection

    /**
     * Equals sqrt(polarAuthalicQ / 2), set in the oblique and equatorial ellipsoid modes; eInverse
     * divides the radius by it before taking the arcsine.
     */
    private double authalicRadius = 0.0;

    /**
     * Ellipsoid forward multipliers; for oblique they are authalicRadius*inverseScale and
     * authalicRadius/inverseScale, so eInverse dividing x and multiplying y by inverseScale leaves
     * both scaled by authalicRadius alone.
     */
    private double xForwardScale = 0.0;

    private double yForwardScale = 0.0;

    /**
     * Equals q at the central parallel divided by polarAuthalicQ and serves as the origin's beta
     * sine in the oblique ellipsoid formulas; originCosBeta is sqrt(1 - ratio squared).
     */
    private double originQRatio = 0.0;

    private double originCosBeta = 0.0;

    /**
     * Sine and cosine of the central parallel, set only for the oblique aspect on a sphere.
     */
    private double originSin = 0.0;

    private double originCos = 0.0;

    /**
     * Creates a new IlvLambertAzimuthalEqualAreaProjection instance.
     */
    public IlvLambertAzimuthalEqualAreaProjection() {
        super(true, true, 2);
        // Must follow super(...) so the mode and constants come from the central parallel and
        // ellipsoid the base now holds.
        initParameters();
    }

    /**
     * Constructor.
     * @param props Properties object that specify the input parameters for an
     * IlvProjection.
     * @throws IlvBadProjectionParameter
     */
    IlvLambertAzimuthalEqualAreaProjection(Properties props) throws IlvBadProjectionParameter {
        super(true, true, 2, props);
        initParameters();
    }

    /**
     * Constructor.
     * @param input Input stream from which to read the
     * IlvLambertAzimuthalEqualAreaProjection.
     * @throws IlvReadFileException
     */
    public IlvLambertAzimuthalEqualAreaProjection(IlvInputStream input) throws IlvReadFileException {
        super(input);
        initParameters();
    }

    /**
     * Constructor for deep copy.
     * @param p IlvLambertAzimuthalEqualAreaProjection to be copied.
     */
    public IlvLambertAzimuthalEqualAreaProjection(IlvLambertAzimuthalEqualAreaProjection p) {
        super(p);
        // The derived constants are rebuilt from the copied base parameters rather than copied
        // field by field.
        initParameters();
    }

    /**
     * Cloners. To get an identical instance of this object.
     * @return an IlvLambertAzimuthalEqualAreaProjection that is a copy of this
     * object
     */
    public IlvProjection copy() {
        return new IlvLambertAzimuthalEqualAreaProjection(this);
    }

    /**
     * Returns k_ times cos(phi) times sin(lambda), reading lambda from mapPoint.x.
     */
    double scaledSinX(double k_, double cosPhi, IlvCoordinate mapPoint) {
        double x = k_ * cosPhi * Math.sin(mapPoint.x);
        return x;
    }

    protected void sForward(IlvCoordinate mapPoint) throws IlvToleranceConditionException {
        double lam = mapPoint.x;
        double phi = mapPoint.y;
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double cosLam = Math.cos(lam);
        double x = 0.0;
        double y = 0.0;
        switch (mode) {
            case NORTH_POLAR_MODE: {
                // North polar negates cos(lambda) and then falls through into the south polar
                // code, which picks k_ by mode.
                cosLam = -cosLam;
            }
            case SOUTH_POLAR_MODE: {
                // Rejects the pole opposite the centre: with central parallel -PI/2 this fires at
                // phi = PI/2, and with PI/2 it fires at phi = -PI/2.
                if (Math.abs(phi + getCentralParallel()) < 1.0e-10) {
                    throw new IlvToleranceConditionException();
                }
                // Example: north polar at phi = PI/2 gives phip = 0 and k_ = 2 sin 0 = 0, so the
                // pole lands on the origin; south polar at phi = -PI/2 gives phip = PI/2 and k_ =
                // 2 cos(PI/2) = 0.
                double phip = QUARTER_PI - phi * 0.5;
                double k_;
                if (mode == SOUTH_POLAR_MODE) {
                    k_ = 2.0 * Math.cos(phip);
                } else {
                    k_ = 2.0 * Math.sin(phip);
                }
                x = k_ * Math.sin(lam);
                y = k_ * cosLam;
                break;
            }
            case EQUATORIAL_MODE:
            case OBLIQUE_MODE: {
                double d;
                if (mode == EQUATORIAL_MODE) {
                    d = 1.0 + cosPhi * cosLam;
                } else {
                    d = 1.0 + originSin * sinPhi + originCos * cosPhi * cosLam;
                }
                // d is 1 plus the cosine of the angular distance from the centre, so it reaches 0
                // at the antipode, where sqrt(2/d) has no finite value. Example with an equatorial
                // centre: lambda = PI, phi = 0 gives d = 0 and throws, while lambda = 0, phi = 0
                // gives d = 2, k_ = 1 and the origin.
                if (d <= 1.0e-10) {
                    throw new IlvToleranceConditionException();
                }
                double k_ = Math.sqrt(2.0 / d);
                // mapPoint.x still holds the input longitude here, because mapPoint is overwritten
                // only after the switch.
                x = scaledSinX(k_, cosPhi, mapPoint);

                if (mode == EQUATORIAL_MODE) {
                    y = k_ * sinPhi;
                } else {
                    y = k_ * (originCos * sinPhi - originSin * cosPhi * cosLam);
                }
                break;
            }
            default: {
                break;
            }
        }
        mapPoint.x = x;
        mapPoint.y = y;
    }

    protected void eForward(IlvCoordinate mapPoint) throws IlvToleranceConditionException {
        double lam = mapPoint.x;
        double phi = mapPoint.y;
        double q = 0.0;
        double coslam = Math.cos(lam);
        double sinlam = Math.sin(lam);
        double sinPhi = Math.sin(phi);
        double x = 0.0;
        double y = 0.0;
        // sinPhi can be zero for Equatorial aspect.
        q = IlvProjectionUtil.computeQ(sinPhi, getEllipsoid().getEccentricity(), 1.0 - getEllipsoid().getES());
        double sinBeta = 0.0, betaCos = 0.0;
        if (mode == OBLIQUE_MODE || mode == EQUATORIAL_MODE) {
            // Only the equatorial and oblique aspects use the beta terms; betaCos is sqrt(1 -
            // sinBeta squared).
            sinBeta = q / polarAuthalicQ;
            betaCos = Math.sqrt(1.0 - sinBeta * sinBeta);
        }
        double d = 0.0;
        switch (mode) {
            case SOUTH_POLAR_MODE: {
                // In the polar modes d serves only the zero test below: it vanishes at phi = PI/2
                // for south and at phi = -PI/2 for north. q becomes polarAuthalicQ plus or minus
                // q, the squared radius.
                d = phi - HALF_PI;
                q = polarAuthalicQ + q;
                break;
            }

            case NORTH_POLAR_MODE: {
                d = HALF_PI + phi;
                q = polarAuthalicQ - q;
                break;
            }

            case OBLIQUE_MODE: {
                d = 1.0 + originQRatio * sinBeta + originCosBeta * betaCos * coslam;
                break;
            }

            case EQUATORIAL_MODE: {
                d = 1.0 + betaCos * coslam;
                break;
            }
            default: {
                break;
            }
        }

        if (Math.abs(d) < 1.0e-10) {
            throw new IlvToleranceConditionException();
        }
        switch (mode) {
            case SOUTH_POLAR_MODE:
            case NORTH_POLAR_MODE: {
                // A negative q maps to the origin instead of taking a square root; the sign of y
                // flips so that longitude 0 points down the y axis for north and up for south.
                if (q >= 0.0) {
                    double m = Math.sqrt(q);
                    x = m * sinlam;
                    y = coslam * (mode == SOUTH_POLAR_MODE ? m : -m);
                } else {
                    x = y = 0.0;
                }
                break;
            }

            case EQUATORIAL_MODE: {
                // Same expression as d from the first switch, which was already checked to be
                // nonzero.
                double s = Math.sqrt(2.0 / (1.0 + betaCos * coslam));
                y = s * sinBeta * yForwardScale;
                x = xForwardScale * s * betaCos * sinlam;
                break;
            }

            case OBLIQUE_MODE: {
                double s = Math.sqrt(2.0 / d);
                y = yForwardScale * s * (originCosBeta * sinBeta - originQRatio * betaCos * coslam);
                x = xForwardScale * s * betaCos * sinlam;
                break;
            }
            default: {
                break;
            }
        }
        mapPoint.x = x;
        mapPoint.y = y;
    }

    protected void sInverse(IlvCoordinate mapPoint) throws IlvToleranceConditionException {
        double phi = 0.0, lam = 0.0;
        double sinz = 0.0, cosz = 0.0;
        double c = IlvProjectionUtil.hypot(mapPoint.x, mapPoint.y);
        double Az = 0.0;
        Az = c * 0.5; // At this point it is az.
        // On the unit sphere the antipode lands at radius 2, so c/2 above 1 lies outside the map.
        if (Az > 1.0) {
            throw new IlvToleranceConditionException();
        }
        // z is the angular distance from the centre, and the polar cases turn it straight into
        // latitude: north polar with c = 0 gives z = 0 and phi = PI/2.
        Az = 2.0 * Math.asin(Az); // At this point it is z.
        if (mode == OBLIQUE_MODE || mode == EQUATORIAL_MODE) {
            sinz = Math.sin(Az);
            cosz = Math.cos(Az);
        }
        switch (mode) {
            case SOUTH_POLAR_MODE: {
                phi = -(HALF_PI - Az);
                break;
            }

            case NORTH_POLAR_MODE: {
                phi = HALF_PI - Az;
                // Negating y makes the shared atan2 below measure longitude from the downward y
                // axis, matching the negated cos(lambda) in sForward.
                mapPoint.y = -mapPoint.y;
                break;
            }

            case EQUATORIAL_MODE: {
                // At the centre (c at most 1e-10) the division by c is skipped and phi is 0;
                // otherwise mapPoint.x and y are reused as the two arguments of the longitude
                // atan2.
                phi = Math.abs(c) <= 1.0e-10 ? 0.0 : Math.asin(mapPoint.y * sinz / c);
                mapPoint.x *= sinz;
                mapPoint.y = cosz * c;
                break;
            }

            case OBLIQUE_MODE: {
                phi = Math.abs(c) <= 1.0e-10 ? getCentralParallel() : Math.asin(cosz * originSin + mapPoint.y * sinz * originCos / c);
                mapPoint.x *= sinz * originCos;
                mapPoint.y = (cosz - Math.sin(phi) * originSin) * c;
                break;
            }
            default: {
                break;
            }
        }

        // A y argument of exactly 0 in equatorial or oblique mode gives longitude 0; at the centre
        // c = 0 makes both arguments 0.
        lam = (mapPoint.y == 0.0 && (mode == EQUATORIAL_MODE || mode == OBLIQUE_MODE)) ? 0.0 : Math.atan2(mapPoint.x, mapPoint.y);
        mapPoint.x = lam;
        mapPoint.y = phi;

    }

    protected void eInverse(IlvCoordinate mapPoint) throws IlvToleranceConditionException {
        double phi = 0.0, lam = 0.0;
        double q_ = 0.0;
        switch (mode) {
            case NORTH_POLAR_MODE: {
                // North polar flips y and falls through to the shared polar code.
                mapPoint.y = -mapPoint.y;
            }

            case SOUTH_POLAR_MODE: {
                // cRh here is the squared radius, taken without a square root; zero returns the
                // centre (longitude 0 and the central parallel) at once.
                double cRh = mapPoint.x * mapPoint.x + mapPoint.y * mapPoint.y;
                if (cRh == 0.0) {
                    mapPoint.x = 0.0;
                    mapPoint.y = getCentralParallel();
                    return;
                }
                // Inverts the q = polarAuthalicQ plus or minus q of eForward with cRh as the
                // squared radius: 1 - cRh/polarAuthalicQ recovers q/polarAuthalicQ for north and
                // its negation for south.
                q_ = 1.0 - cRh / polarAuthalicQ;
                if (mode == SOUTH_POLAR_MODE) {
                    q_ = -q_;
                }
                break;
            }

            case OBLIQUE_MODE:
            case EQUATORIAL_MODE: {
                // Undoes xForwardScale and yForwardScale so both coordinates carry authalicRadius
                // alone. For equatorial, inverseScale is 1/authalicRadius against scales of 1 and
                // authalicRadius squared.
                mapPoint.x /= inverseScale;
                mapPoint.y *= inverseScale;
                double cRh = IlvProjectionUtil.hypot(mapPoint.x, mapPoint.y);
                if (cRh < 1.0e-10) {
                    mapPoint.x = 0.0;
                    mapPoint.y = getCentralParallel();
                    return;
                }
                // Angular distance from the centre on the authalic sphere, the same 2 asin(r/2) as
                // in sInverse after dividing by authalicRadius.
                double sCe = 2.0 * Math.asin(0.5 * cRh / authalicRadius);
                double cCe = Math.cos(sCe);
                sCe = Math.sin(sCe);
                mapPoint.x *= sCe;
                if (mode == OBLIQUE_MODE) {
                    q_ = cCe * originQRatio + mapPoint.y * sCe * originCosBeta / cRh;
                    mapPoint.y = cRh * originCosBeta * cCe - mapPoint.y * originQRatio * sCe;
                } else {
                    q_ = mapPoint.y * sCe / cRh;
                    mapPoint.y = cRh * cCe;
                }
                break;
            }
            default: {
                break;
            }
        }
        lam = Math.atan2(mapPoint.x, mapPoint.y);
        // asin(q_) gives the beta angle, which authalicSeries then turns into the returned
        // latitude.
        phi = Math.asin(q_);
        // Get phi with ellipsoidal aspects
        phi = getEllipsoid().authalicSeries(phi);
        mapPoint.x = lam;
        mapPoint.y = phi;
    }

    private void initParameters() {
        double sinp = 0.0;
        double rho = Math.abs(getCentralParallel());
        // With a 1e-10 tolerance, a central parallel of -PI/2 gives SOUTH_POLAR_MODE, PI/2 gives
        // NORTH_POLAR_MODE and 0 gives EQUATORIAL_MODE, while for example PI/4 gives OBLIQUE_MODE.
        if (Math.abs(Math.abs(rho) - HALF_PI) < 1.0e-10) { // Polar aspect
            mode = getCentralParallel() < 0.0 ? SOUTH_POLAR_MODE : NORTH_POLAR_MODE;
        } else if (Math.abs(rho) < 1.0e-10) {
            mode = EQUATORIAL_MODE;
        } else {
            mode = OBLIQUE_MODE;
        }
        if (getEllipsoid().getES() != 0.0) { // Ellipsoidal
            // Ellipsoid constants are computed only in this branch; on a sphere they keep their
            // earlier values, and the s-methods do not read them.
            polarAuthalicQ = IlvProjectionUtil.computeQ(1.0, getEllipsoid().getEccentricity(), 1.0 - getEllipsoid().getES());
            oneOverTwoOneMinusES = 0.5 / (1.0 - getEllipsoid().getES());
            switch (mode) {
                case NORTH_POLAR_MODE:
                case SOUTH_POLAR_MODE: {
                    inverseScale = 1.0;
                    break;
                }

                case OBLIQUE_MODE: {
                    authalicRadius = Math.sqrt(0.5 * polarAuthalicQ);
                    sinp = Math.sin(getCentralParallel());
                    originQRatio = IlvProjectionUtil.computeQ(sinp, getEllipsoid().getEccentricity(), 1.0 - getEllipsoid().getES());
                    originQRatio /= polarAuthalicQ;
                    originCosBeta = Math.sqrt(1.0 - originQRatio * originQRatio);
                    // Computes inverseScale = cos(phi0) / (sqrt(1 - es sin^2 phi0) times
                    // authalicRadius times originCosBeta); the two forward scales below are
                    // derived from it.
                    inverseScale = Math.cos(getCentralParallel())
                            / (Math.sqrt(1.0 - getEllipsoid().getES() * sinp * sinp) * authalicRadius * originCosBeta);
                    xForwardScale = authalicRadius;
                    yForwardScale = authalicRadius / inverseScale;
                    xForwardScale = xForwardScale * inverseScale;
                    break;
                }

                case EQUATORIAL_MODE: {
                    authalicRadius = Math.sqrt(0.5 * polarAuthalicQ);
                    inverseScale = 1.0 / authalicRadius;
                    xForwardScale = 1.0;
                    // authalicRadius squared equals polarAuthalicQ/2, so multiplying y by
                    // inverseScale = 1/authalicRadius in eInverse leaves authalicRadius alone.
                    yForwardScale = 0.5 * polarAuthalicQ;
                    break;
                }
                default:
                    break;

            }
        } else {
            // On a sphere only the oblique aspect needs cached trigonometric values; the polar and
            // equatorial formulas use none.
            if (mode == OBLIQUE_MODE) {
                originSin = Math.sin(getCentralParallel());
                originCos = Math.cos(getCentralParallel());
            }
        }
    }

    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        super.setEllipsoid(ellipsoid);
        // Recomputes after super so the mode and constants reflect the new ellipsoid.
        initParameters();
    }

    /**
     * Set the center latitude and longitude for this IlvProjection.
     * @param lambda the longitude of the center, in radians
     * @param phi the latitude of the center, in radians
     */
    public void setLLCenter(double lambda, double phi) {
        super.setLLCenter(lambda, phi);
        // A new central parallel can switch the aspect, so initParameters must run after the base
        // stores the new centre.
        initParameters();
    }

    /**
     * Writes this IlvLambertAzimuthalEqualAreaProjection to the specified
     * output stream.
     * @param out IlvOutputStream to which this
     * IlvLambertAzimuthalEqualAreaProjection should be written.
     * @throws IOException
     */
    public void write(IlvOutputStream out) throws IOException {
        // Only base parameters are written; the stream constructor rebuilds the derived constants
        // through initParameters.
        super.write(out);
    }

    /**
     * Returns a String description of this IlvLambertAzimuthalEqualAreaProjection in the normative format for Cartographic Reference Systems (CRS).
     * @return A String description of this IlvLambertAzimuthalEqualAreaProjection in the normative format for CRS.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The laea identifier comes first, and then the base class appends its parameters.
        buffer.append("+proj=laea");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
