package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * A class to manage an orthographic projection.
 */
public class IlvOrthographicProjection extends IlvProjection {

    /**
     * sForward and sInverse switch on the literals 0 to 3, so these values must not be renumbered.
     */
    private static int SOUTH_POLAR_MODE = 0, NORTH_POLAR_MODE = 1,
            OBLIQUE_MODE = 2, EQUATORIAL_MODE = 3;
    private int mode;
    /**
     * Set only for OBLIQUE_MODE and read only in the oblique branches. In other modes they keep
     * whatever they held before.
     */
    private double sinCenter, cosCenter;

    /** Construct an orthographic projection. */
    public IlvOrthographicProjection() {
        super(false, true, 0);
        // The mode depends on the central parallel, so it is recomputed after every constructor
        // and after each change of center.
        updateMode();
    }

    /** Copy an orthographic projection. */
    public IlvOrthographicProjection(IlvOrthographicProjection source) {
        super(source);
        // The mode and sines are copied rather than recomputed, so the copy matches the source
        // even though nothing is rederived.
        mode = source.mode;
        sinCenter = source.sinCenter;
        cosCenter = source.cosCenter;
    }

    IlvOrthographicProjection(Properties params) throws IlvBadProjectionParameter {
        super(false, true, 0, params);
        updateMode();
    }

    /** Constructs an orthographic projection from an input stream. */
    public IlvOrthographicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        updateMode();
    }

    /** Stores an orthographic projection into an output stream. */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
    }

    /**
     * Returns a copy of the current projection
     * @return a copy of the current projection.
     */
    public IlvProjection copy() {
        return new IlvOrthographicProjection(this);
    }

    /**
     * Sets the center of the projected area.
     * @param longitude Central longitude defined in radians.
     * @param latitude Central latitude defined in radians.
     */
    public void setLLCenter(double longitude, double latitude) {
        super.setLLCenter(longitude, latitude);
        updateMode();
    }

    /**
     * This method must be overridden by subclasses to perform the forward
     * transformation on a spherical model. The coordinate passed to the method
     * are the geographical longitude (x) and latitude (y). At the end of the
     * execution the coordinate must be set with the correct value. The
     * transformed coordinate is going to be multiplied and offset later to match
     * the scale and offset factors of the projection.
     *
     * @param crd The coordinate to transform.
     * @exception IlvToleranceConditionException
     */
    @Override
    protected void sForward(IlvCoordinate crd) throws IlvToleranceConditionException {
        double x = 0, y = 0;
        double lp = crd.x;
        double phi = crd.y;
        double cosphi = Math.cos(phi);
        double coslam = Math.cos(lp);
        switch (mode) {
            // Falls through into the south-polar case after negating coslam, so north polar gives
            // y = -cosphi * coslam.
            case 1:
                // NORTH_POLAR_MODE:
                coslam = -coslam;
            // A point more than a quarter turn from the central parallel is on the hidden
            // hemisphere and is rejected, with a slack of 1e-10.
            case 0:
                // SOUTH_POLAR_MODE:
                if (Math.abs(phi - getCentralParallel()) - 1.e-10 > Math.PI/2.d) {
                    throw new IlvToleranceConditionException();
                }

                y = cosphi * coslam;
                break;
            case 2:
                // OBLIQUE_MODE:
                double sinphi = Math.sin(phi);
                // This sum is the cosine of the angular distance to the center. A negative value
                // means the point is on the far side.
                if (sinCenter * sinphi + cosCenter * cosphi * coslam < -1e-10) {
                    throw new IlvToleranceConditionException();
                }
                y = cosCenter * sinphi - sinCenter * cosphi * coslam;
                break;
            // With the center at latitude 0, cosphi * coslam is the cosine of the distance to the
            // center.
            case 3:
                // EQUATORIAL_MODE:
                if (cosphi * coslam < -1e-10) {
                    throw new IlvToleranceConditionException();
                }
                y = Math.sin(phi);
                break;
        }
        // The same x formula holds for every mode.
        x = cosphi * Math.sin(lp);
        crd.x = x;
        crd.y = y;
    }

    /**
     * This method must be overridden by subclasses to perform the inverse
     * transformation on a spherical model. The coordinate passed to the method
     * are the normalized projected longitude (x) and latitude (y). Since the
     * transformation is performed on the sphere and the output should be
     * geographical, the return coordinate must be geographical longitude (x) and
     * latitude (y).
     *
     * @param crd The coordinate to transform.
     * @exception IlvToleranceConditionException
     */
    @Override
    protected void sInverse(IlvCoordinate crd) throws IlvToleranceConditionException {
        double c, xx, yy;
        double xPrime = crd.x;
        double yPrime = crd.y;
        double xPrime2 = xPrime * xPrime;
        double yPrime2 = yPrime * yPrime;
        double rh = Math.sqrt(xPrime2 + yPrime2);
        xx = xPrime;
        yy = yPrime;
        // rh clamped to the unit disk; rh itself is kept unclamped
        double sinc = rh;
        // An overshoot of up to 1e-10 from rounding is clamped to 1, so the square root below
        // never sees a negative argument.
        if (sinc > 1.0) {
            if ((sinc - 1.) > 1e-10) {
                throw new IlvToleranceConditionException();
            }
            sinc = 1.;
        }
        // c is the cosine of the angular distance from the center. For example, rh = 0.6 gives c =
        // 0.8.
        c = Math.sqrt(1. - sinc * sinc);
        double phi, lambda; // The results of the method
        // At the center the direction is undefined. Latitude is the central parallel, and
        // longitude comes out 0 below.
        if (Math.abs(rh) <= 1e-10) {
            phi = getCentralParallel();
            xx = 0.;
            yy = 0.;
        } else {
            switch (mode) {
                case 0:
                    // SOUTH_POLAR_MODE
                    phi = -Math.acos(sinc);
                    break;
                // Mirrors the coslam negation done in sForward.
                case 1:
                    // NORTH_POLAR_MODE
                    yy = -yy;
                    phi = Math.acos(sinc);
                    break;
                case 2:
                    // OBLIQUE_MODE:
                    double sinph = c * sinCenter + yPrime * sinc * cosCenter / rh;
                    yy = (c - sinCenter * sinph) * rh;
                    xx = xPrime * sinc * cosCenter;
                    // Rounding can push |sinph| past 1, where Math.asin would return NaN, so the
                    // result is clamped to ±π/2.
                    phi = (Math.abs(sinph) >= 1.) ? (sinph < 0. ? -Math.PI / 2. : Math.PI / 2.)
                            : Math.asin(sinph);
                    break;
                case 3:
                    // EQUATORIAL_MODE:
                    phi = yPrime * sinc / rh;
                    xx = xPrime * sinc;
                    yy = c * rh;
                    phi = (Math.abs(phi) >= 1.) ? (phi < 0. ? -Math.PI / 2. : Math.PI / 2.)
                            : Math.asin(phi);
                    break;
                // updateMode only assigns 0 to 3, so this case is not reached.
                default:
                    phi = 0;
            }
        }
        // The test also matches -0.0, for which Math.atan2(0., -0.) would give π instead of 0.
        if ((yy == 0.) && ((mode == OBLIQUE_MODE) || (mode == EQUATORIAL_MODE))) {
            lambda = ((xx == 0.) ? 0.
                    : (xx < 0.0 ? (-Math.PI / 2.) : (Math.PI / 2.)));
        } else {
            lambda = Math.atan2(xx, yy);
        }
        crd.x = lambda;
        crd.y = phi;
    }

    private void updateMode() {
        double phi = getCentralParallel();

        // A central parallel within 1e-10 of a pole selects a polar mode. Within 1e-10 of 0 it
        // selects equatorial, and anything else is oblique.
        if (Math.abs(Math.abs(phi) - Math.PI / 2.) < 1e-10) {
            mode = phi < 0. ? SOUTH_POLAR_MODE : NORTH_POLAR_MODE;
        } else if (Math.abs(phi) > 1e-10) {
            mode = OBLIQUE_MODE;
            sinCenter = Math.sin(phi);
            cosCenter = Math.cos(phi);
        } else {
            mode = EQUATORIAL_MODE;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("+proj=ortho");
        super.addDescription(sb);
        return sb.toString();
    }
}
