/*
 * Converts longitude/latitude in radians to azimuthal equidistant plane coordinates and back.
 * initCoefficients sorts the central parallel into a south polar, north polar, equatorial or
 * oblique aspect and caches its sine, cosine and ellipsoid constants. Every constructor, and each
 * setter for the ellipsoid, center or Guam mode, reruns it so those fields stay in step with the
 * base-class state. The spherical transforms use closed formulas whose projected radius equals the
 * angular distance from the center. The ellipsoidal ones use meridian arcs or a series, and pass
 * to guamForward/guamInverse when Guam mode is on; that flag is saved by write and restored by the
 * stream constructor.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * Representation of a azimuthal equidistant projection.
 */
public class IlvAzimuthalEquidistantProjection extends IlvProjection {

    /**
     * Aspect codes chosen by initCoefficients from the central parallel; every transform switches
     * on them.
     */
    private static final int modeSouthPolar = 0; // South Pole
    private static final int modeNorthPolar = 1; // North Pole
    private static final int modeOblique = 2;
    private static final int modeEquatorial = 3;

    /**
     * Holds one of the four mode constants and is set only by initCoefficients.
     */
    private int aspect;
    /**
     * Set to exact 0 and ±1 for the polar and equatorial aspects, so the formulas lose the terms
     * that are meant to vanish.
     */
    private double sinCenterLat, cosCenterLat;
    /**
     * Meridian arc up to the center pole; set only for polar aspects on a non-spherical ellipsoid,
     * and used as the origin of radial distance.
     */
    private double polarArc;
    /**
     * 1/sqrt(1 - es·sin²φ0) at the central parallel; used as the scale of the oblique and
     * equatorial ellipsoidal series.
     */
    private double primeVerticalFactor;
    private double eccentricCoeff;
    /**
     * Holds e/sqrt(1-es)·cos φ0 after initCoefficients; eccentricCoeff is the same term with sin
     * φ0 in place of cos φ0.
     */
    private double scaledRadius;
    private boolean guamMode = false;
    /**
     * Meridian arc of the central parallel, used only by the Guam formulas.
     */
    private double centerMeridianArc;

    /**
     * Constructor of spherical azimuthal equidistant projection.
     */
    public IlvAzimuthalEquidistantProjection() {
        super(true, true, 0);
        // Must run after super, because it reads the central parallel and ellipsoid that the base
        // constructor sets.
        initCoefficients();
    }

    // constructor (internal use)
    IlvAzimuthalEquidistantProjection(Properties params)
        throws IlvBadProjectionParameter {
        super(true, true, 0, params);
        // Guam mode depends only on whether the key is present; its value is ignored.
        if (params.containsKey("+guam"))
            guamMode = true;
        initCoefficients();
    }

    /**
     * Reads the projection from the given input stream.
     */
    public IlvAzimuthalEquidistantProjection(IlvInputStream input)
        throws IlvReadFileException {
        super(input);
        guamMode = input.readBoolean("guam");
        initCoefficients();
    }

    /**
     * Copy constructor. 
     * @param projection The projection to copy.
     */
    public IlvAzimuthalEquidistantProjection(IlvAzimuthalEquidistantProjection
                                             projection) {
        super(projection);
        // The flag is copied before initCoefficients, so the Guam-only arc is computed for the
        // copy.
        this.guamMode = projection.guamMode;
        initCoefficients();
    }

    /**
     * Creates a copy of this azimuthal projection.
     * @return A new instance of azimuthal projection, identical to this one.
     */
    public IlvProjection copy() {
        return new IlvAzimuthalEquidistantProjection(this);
    }

    /**
     * Converts a coordinate from latitude/longitude to projected coordinates using the spherical equations.
     */
    protected void sForward(IlvCoordinate point)
        throws IlvToleranceConditionException {
        // point.x is longitude and point.y latitude, in radians; the point is overwritten with the
        // projected x and y.
        double sinLat = Math.sin(point.y);
        double cosLat = Math.cos(point.y);
        double cosLong = Math.cos(point.x);

        double coslam, cosph, sinph;
        double x = 0, y = 0;

        sinph = sinLat;
        cosph = cosLat;
        coslam = cosLong;
        switch (aspect) {
            case modeEquatorial:
            case modeOblique:
                {
                    double cosz;
                    if (aspect == modeEquatorial)
                        cosz = cosph * coslam;
                    else
                        cosz = sinCenterLat * sinph + cosCenterLat * cosph *
                            coslam;
                    // cosz near 1 is the center, which maps to the origin; cosz near -1 is the
                    // antipode, which has no single image, so it throws.
                    if (Math.abs(Math.abs(cosz) - 1) < 1e-14) {
                        // Tolerance condition
                        if (cosz < 0.0)
                            throw new IlvToleranceConditionException();
                        x = y = 0;
                    } else {
                        double c = Math.acos(cosz);
                        // Scales by angular distance over its sine so the radius equals the arc;
                        // for c = π/2 the factor is π/2 ≈ 1.571.
                        c = c / Math.sin(c);
                        x = c * cosph * Math.sin(point.x);
                        y = aspect == modeEquatorial ? c * sinph : c *
                            (cosCenterLat * sinph - sinCenterLat * cosph *
                             coslam);
                    }
                    break;
                }

            // Mirrors the point through the equator and flips the longitude cosine, then falls
            // through to reuse the south-pole formula.
            case modeNorthPolar:
                point.y = -point.y;
                cosLong = -cosLong;
            case modeSouthPolar:
                // After the flip, a latitude of π/2 is the pole opposite the center, which cannot
                // be projected.
                if (Math.abs(point.y - Math.PI / 2) < 1e-10) {// Tolerance condition
                    throw new IlvToleranceConditionException();
                }
                // Radius is the angular distance from the pole; with a north center and latitude
                // 60°, the flipped -π/3 becomes π/6.
                point.y = Math.PI / 2 + point.y;
                x = point.y * Math.sin(point.x);
                y = point.y * cosLong;
                break;
            default:
                break;
        }
        point.x = x;
        point.y = y;
    }

    /**
     * Converts a coordinate from latitude/longitude to projected coordinates using the elliptical equations.
     */
    protected void eForward(IlvCoordinate point)
        throws IlvToleranceConditionException {
        // With Guam mode on, the Guam approximation replaces every aspect of the ellipsoidal
        // equations.
        if (guamMode) {
            guamForward(point);
            return;
        }

        double coslam, cosph, sinph;
        double x = 0, y = 0;

        coslam = Math.cos(point.x);
        cosph = Math.cos(point.y);
        sinph = Math.sin(point.y);
        switch (aspect) {
            // Only the y sign changes for the north pole; the radius comes from the shared polar
            // formula below.
            case modeNorthPolar:
                coslam = -coslam;
            case modeSouthPolar:
                {
                    // Distance along the meridian from the center pole to the point's latitude;
                    // abs keeps the radius positive at either pole.
                    double factor = Math.abs(polarArc -
                                             getEllipsoid().meridianArc(point.y, sinph,
                                                                          cosph));
                    x = factor * Math.sin(point.x);
                    y = factor * coslam;
                    break;
                }
            case modeEquatorial:
            case modeOblique:
                {
                    // A point within 1e-10 of the center in both longitude and latitude maps
                    // straight to the origin.
                    if (!(Math.abs(point.x) < 1e-10 &&
                          Math.abs(point.y - getCentralParallel()) < 1e-10)) {
                        // ra is an auxiliary angle mixing the point's latitude with a
                        // center-dependent ellipsoid term; its sine and cosine, with the
                        // longitude, give the azimuth lamda.
                        double ra = Math.atan2((1. -
                                                getEllipsoid().getES()) * sinph +
                                               getEllipsoid().getES() *
                                               primeVerticalFactor *
                                               sinCenterLat *
                                               Math.sqrt(1. -
                                                         getEllipsoid().getES() *
                                                         sinph *
                                                         sinph), cosph);
                        double cosz = Math.cos(ra);
                        double sinz = Math.sin(ra);
                        double lamda = Math.atan2(Math.sin(point.x) * cosz,
                                                  cosCenterLat * sinz -
                                                  sinCenterLat * coslam * cosz);
                        double cosLam = Math.cos(lamda);
                        double sinLam = Math.sin(lamda);

                        double alpha;
                        // When the azimuth is close to the meridian, sinLam is nearly zero, so
                        // alpha is taken from the cosine component to avoid dividing by it.
                        if (Math.abs(sinLam) < 1e-14) {
                            alpha = (cosCenterLat * sinz -
                                     sinCenterLat * coslam * cosz) / cosLam;
                        } else {
                            alpha = Math.sin(point.x) * cosz / sinLam;
                        }
                        alpha = IlvProjectionUtil.safeAsin(alpha);
                        double b = scaledRadius * cosLam;

                        double br2 = b * b;
                        // Series in alpha that turns the angular distance into an ellipsoidal
                        // radial distance scaled by primeVerticalFactor; x and y split it by
                        // azimuth.
                        double factor = primeVerticalFactor * alpha *
                            (1. + alpha * alpha *
                             (-br2 * (1. - br2) / 6. +
                              alpha * (eccentricCoeff * b *
                                       (1. - 2. * br2 * br2) / 8. +
                                       alpha * ((br2 * (4. - 7. * br2) -
                                                    3. * eccentricCoeff *
                                                        eccentricCoeff *
                                                        (1. - 7. * br2)) / 120. -
                                                alpha * eccentricCoeff *
                                                b / 48.))));
                        x = factor * sinLam;
                        y = factor * cosLam;
                    } else {
                        x = y = 0;
                    }
                    break;
                }
            default:
                break;
        }
        point.x = x;
        point.y = y;
    }

    private void guamForward(IlvCoordinate point)
        throws IlvToleranceConditionException {
        // Guam approximation: x is the longitude scaled by cosφ and the prime-vertical factor, and
        // y is the meridian arc from the central parallel plus a second-order term in x.
        double cosl = Math.cos(point.y);
        double sinl = Math.sin(point.y);
        double denom = Math.sqrt(1. - getEllipsoid().getES() * sinl * sinl);
        double temp = point.x * cosl / denom;
        double x = temp;
        double y = getEllipsoid().meridianArc(point.y, sinl, cosl) - centerMeridianArc +
            0.5 * point.x * temp * sinl;
        point.x = x;
        point.y = y;
    }

    /**
     * Converts a coordinate from projected to latitude/longitude coordinates using the
     * spherical equations.
     */
    protected void sInverse(IlvCoordinate point)
        throws IlvToleranceConditionException {
        double lat = 0, lon = 0;
        // rh is the radial distance, which on the sphere equals the angular distance from the
        // center.
        double rh = IlvProjectionUtil.hypot(point.x, point.y);
        if (rh > Math.PI) {
            // Radii beyond π by more than 1e-10 lie past the antipode and throw; smaller
            // overshoots are clamped to π.
            if ((rh - 1e-10) > Math.PI) {
                throw new IlvToleranceConditionException();
            } else {
                /* To give a coordinate possibly out of map */
                rh = Math.PI;
            }
        } else if (rh < 1e-10) {
            // Center case
            point.x = 0;
            // At the origin, the result is longitude 0 and the central parallel.
            point.y = getCentralParallel();
            return;
        }

        if (aspect == modeEquatorial || aspect == modeOblique) {
            double sinc = Math.sin(rh);
            double cosc = Math.cos(rh);
            if (aspect == modeEquatorial) {
                lat = IlvProjectionUtil.safeAsin(point.y * sinc / rh);
                point.x *= sinc;
                point.y = cosc * rh;
            } else {
                lat = IlvProjectionUtil.safeAsin(cosc * sinCenterLat +
                                                 point.y * sinc * cosCenterLat / rh);
                cosc -= sinCenterLat * Math.sin(lat);
                point.y = cosc * rh;
                point.x *= sinc * cosCenterLat;
            }
            // If the reworked y term is exactly zero, the longitude is set to 0 instead of coming
            // from atan2.
            lon = (point.y == 0) ? 0 : Math.atan2(point.x, point.y);
        } else if (aspect == modeNorthPolar) {// North pole
            // Undoes the forward flip: y is negated for the azimuth, and latitude is π/2 minus the
            // radius, so rh = π/6 gives π/3.
            lon = Math.atan2(point.x, -point.y);
            lat = Math.PI / 2 - rh;
        } else {
            lon = Math.atan2(point.x, point.y);
            // South pole: latitude rises from -π/2 by the radius.
            lat = rh - Math.PI / 2;
        }
        point.x = lon;
        point.y = lat;
    }

    /**
     * Converts a coordinate from projected to latitude/longitude coordinates using the
     * elliptical equations.
     */
    protected void eInverse(IlvCoordinate point)
        throws IlvToleranceConditionException {
        if (guamMode) {
            guamInverse(point);
            return;
        }

        double lat = 0, lon = 0;
        double c_rh = IlvProjectionUtil.hypot(point.x, point.y);
        if (c_rh < 1e-10) {
            //Center case
            point.x = 0;
            point.y = getCentralParallel();
            return;
        }

        if (aspect == modeOblique || aspect == modeEquatorial) {
            // Azimuth of the point measured from the y axis, which points north at the center.
            double ra = Math.atan2(point.x, point.y);
            double cosz = Math.cos(ra);
            double c_ph0 = cosCenterLat * cosz;
            double c1 = 1 - getEllipsoid().getES();
            double c2 = (getEllipsoid().getES() * c_ph0) / c1;
            double c3 = -c2 * c_ph0;
            double c4 = c2 * (3. * (1 - c3) * sinCenterLat);
            // gamma is the radius divided by the prime-vertical scale; the series refines it into
            // gamma2, the angular distance used to recover latitude and longitude.
            double gamma = c_rh / primeVerticalFactor;
            double gamma2 = gamma * (1 - gamma * gamma * (c3 * (1 + c3) / 6.0 +
                                                          c4 * (1 + 3 * c3) *
                                                          gamma /
                                                          24.0));
            double gamma4 = 1 - gamma2 * gamma2 * (c3 / 2.0 + c4 * gamma2 / 6.0);
            double cosz_star = sinCenterLat * Math.cos(gamma2) +
                c_ph0 * Math.sin(gamma2);
            lat = IlvProjectionUtil.safeAsin(cosz_star);
            lon = IlvProjectionUtil.safeAsin(Math.sin(ra) * Math.sin(gamma2) /
                                             Math.cos(lat));
            // cosz_star is reused here to hold the absolute auxiliary latitude.
            cosz_star = Math.abs(lat);
            if (cosz_star < 1e-10) {
                lat = 0;
            } else if (Math.abs(cosz_star - Math.PI / 2) < 0.0) {
                lat = Math.PI / 2;
            } else {
                // Converts the auxiliary latitude into geodetic latitude using c1 = 1 - es and the
                // correction gamma4.
                lat = Math.atan((1 - getEllipsoid().getES() * gamma4 * sinCenterLat /
                                 Math.sin(lat)) * Math.tan(lat) / c1);
            }
        } else if (aspect == modeNorthPolar) { // North Pole
            // Subtracts the radius from the arc to the pole to get the point's meridian arc, then
            // inverts it; a radius of 0 gives the pole.
            c_rh = polarArc - c_rh;
            lat = getEllipsoid().inverseMeridianArc(c_rh);
            lon = Math.atan2(point.x, -point.y);
        } else {
            // Adds the radius to the south-pole arc, mirroring the absolute difference taken in
            // eForward.
            c_rh = polarArc + c_rh;
            lat = getEllipsoid().inverseMeridianArc(c_rh);
            lon = Math.atan2(point.x, point.y);
        }
        point.x = lon;
        point.y = lat;
    }

    private void guamInverse(IlvCoordinate point)
        throws IlvToleranceConditionException {
        // Fixed-point iteration with exactly three passes and no convergence test; it starts from
        // the central parallel and inverts the meridian arc of guamForward's y.
        double x2 = 0.5 * point.x * point.x;
        double phi1 = getCentralParallel();
        double factor = 0;
        for (int i = 0; i < 3; i++) {
            double t = getEllipsoid().getEccentricity() * Math.sin(phi1);
            factor = Math.sqrt(1. - t * t);
            phi1 = getEllipsoid().inverseMeridianArc(centerMeridianArc + point.y -
                                                             x2 * Math.tan(phi1) * factor);
        }
        // Rescales x back to longitude with the last pass's factor and cosφ, inverting
        // guamForward's x.
        point.x = point.x * factor / Math.cos(phi1);
        point.y = phi1;
    }

    /**
     * Polar if |φ0| is within 1e-10 of π/2, equatorial if within 1e-10 of 0, and oblique
     * otherwise.
     */
    private void initCoefficients() {
        double phi1 = getCentralParallel();
        if (Math.abs(Math.abs(phi1) - Math.PI / 2) < 1e-10) {
            if (phi1 < 0) {
                aspect = modeSouthPolar;
            } else {
                aspect = modeNorthPolar;
            }
            sinCenterLat = phi1 < 0 ? -1.0 : 1.0;
            cosCenterLat = 0.0;
        } else if (Math.abs(phi1) < 1e-10) { // equator
            aspect = modeEquatorial;
            sinCenterLat = 0.0;
            cosCenterLat = 1.0;
        } else {
            aspect = modeOblique;
            sinCenterLat = Math.sin(phi1);
            cosCenterLat = Math.cos(phi1);
        }
        // On a sphere no ellipsoid constants are computed; sForward and sInverse need only the
        // aspect and the center's sine and cosine.
        if (!getEllipsoid().isSphere()) {
            // In Guam mode only centerMeridianArc is set, so turning Guam off needs another pass
            // here; setGuam makes that pass.
            if (guamMode) {
                centerMeridianArc = getEllipsoid().meridianArc(phi1, sinCenterLat,
                                                                 cosCenterLat);
            } else {
                switch (aspect) {
                    case modeNorthPolar:
                        polarArc = getEllipsoid().meridianArc(Math.PI / 2,
                                                                1.0, 0.0);
                        break;
                    case modeSouthPolar:
                        polarArc = getEllipsoid().meridianArc(-Math.PI / 2,
                                                                -1.0, 0.0);
                        break;
                    case modeEquatorial:
                    case modeOblique:
                        primeVerticalFactor = 1 /
                            Math.sqrt(1 -
                                      getEllipsoid().getES() * sinCenterLat *
                                      sinCenterLat);
                        scaledRadius = getEllipsoid().getEccentricity() /
                            Math.sqrt(1 - getEllipsoid().getES());
                        // eccentricCoeff takes e/sqrt(1-es)·sinφ0 before the next line multiplies
                        // scaledRadius by cosφ0, so this order is required.
                        eccentricCoeff = sinCenterLat * scaledRadius;
                        scaledRadius *= cosCenterLat;
                        break;
                }
            }
        }
    }

    /**
     * Sets the ellipsoid for this projection.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        // The cached constants depend on the ellipsoid's eccentricity, so they are recomputed.
        super.setEllipsoid(ellipsoid);
        initCoefficients();
    }

    /**
     * Sets the center of projection in longitude/latitude coordinates (radians).
     * @param centerLong The center longitude for projection operations.
     * @param centerLat The center latitude for projection operations.
     */
    public void setLLCenter(double centerLong, double centerLat) {
        // A new central latitude can change the aspect and every cached term.
        super.setLLCenter(centerLong, centerLat);
        initCoefficients();
    }

    /**
     * Sets the flag to enable the Guam rectangular projection mode for this azimuthal equidistant projection.
     * @param enable Enables or disables the Guam rectangular projection mode.
     */

    public void setGuam(boolean enable) {
        // Recomputed because Guam mode uses a different set of ellipsoid constants.
        guamMode = enable;
        initCoefficients();
    }

    /**
     * Tests whether the Guam rectangular projection mode is enabled.
     */
    public final boolean isGuam() {
        return guamMode;
    }


    /**
     * @param output output must be a valid output stream
     * @exception IOException 
     */
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        // Stored under the key that the stream constructor reads back after super(input).
        output.write("guam", guamMode);
    }

    /**
     * Returns a String description of this projection 
     * (suitable for storage and reconstruction using IlvProjection.createProjection)
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        // The base class appends the common parameters after the optional Guam flag.
        result.append("+proj=aeqd");
        if (guamMode) {
            result.append(" +guam");
        }
        super.addDescription(result);
        return result.toString();
    }

}
