package ilog.views.maps;

import ilog.views.maps.projection.IlvEllipsoid;

/**
 * Solves the two geodesic problems on an ellipsoid of revolution with
 * Vincenty's iterative formulae.
 * <ul>
 * <li>The inverse problem ({@link #computeGeodeticInverse()}) computes
 * the length of the geodesic joining point 1 to point 2 and its azimuth
 * at point 1.</li>
 * <li>The forward problem ({@link #computeGeodeticForward()}) computes
 * point 2 from point 1, the forward azimuth and the distance.</li>
 * </ul>
 * Longitudes and latitudes are in radians. Distances are in the unit of
 * the ellipsoid axes (meters for the usual ellipsoids). Azimuths are in
 * radians, measured clockwise from the north, in the range [0, 2&pi;).
 */
public class IlvGeodeticComputation
{
    /**
     * The iterations stop when the change of the auxiliary angle falls
     * below this value (about 0.06 mm on the Earth).
     */
    private static final double EPSILON = 1e-12;

    /**
     * Nearly antipodal points may make the inverse iteration diverge;
     * it then stops after this count.
     */
    private static final int MAX_ITERATIONS = 200;

    private static final double TWO_PI = 2 * Math.PI;

    // ellipsoid constants
    private final double a;
    private final double b;
    private final double f;

    private double longitude1;
    private double latitude1;
    private double longitude2;
    private double latitude2;
    private double distance;
    private double forwardAzimuth;

    /**
     * Creates a geodetic computation on an ellipsoid.
     * @param ellipsoid The ellipsoid.
     */
    public IlvGeodeticComputation(IlvEllipsoid ellipsoid)
    {
        a = ellipsoid.getA();
        // The minor axis is derived from the squared eccentricity so that
        // a sphere gives exactly b = a.
        b = a * Math.sqrt(1 - ellipsoid.getES());
        // f is 0 for a sphere, so every ellipsoidal correction below vanishes. For a = 6378137 and
        // ES = 0.00669438, b ≈ 6356752.3 and f ≈ 0.00335.
        f = (a - b) / a;
    }


    /**
     * Sets the first point.
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     */
    public void setPoint1(double longitude, double latitude)
    {
        longitude1 = longitude;
        latitude1 = latitude;
    }


    /**
     * Sets the second point, used by the inverse computation.
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     */
    public void setPoint2(double longitude, double latitude)
    {
        longitude2 = longitude;
        latitude2 = latitude;
    }


    /**
     * Returns the longitude of the second point: the one set by
     * {@link #setPoint2} or the one computed by
     * {@link #computeGeodeticForward()}, in radians.
     */
    public double getLongitude2()
    {
        return longitude2;
    }


    /**
     * Returns the latitude of the second point, in radians.
     */
    public double getLatitude2()
    {
        return latitude2;
    }


    /**
     * Sets the distance used by the forward computation.
     * @param distance The distance, in the unit of the ellipsoid axes.
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }


    /**
     * Returns the distance computed by the inverse computation, or the one
     * set by {@link #setDistance}.
     */
    public double getDistance()
    {
        return distance;
    }


    /**
     * Returns the azimuth of the geodesic at the first point, in radians
     * clockwise from the north. It is computed by the inverse computation
     * and used by the forward computation.
     */
    public double getForwardAzimuth()
    {
        return forwardAzimuth;
    }


    /**
     * Computes the distance and the forward azimuth of the geodesic joining
     * the first point to the second point.
     */
    public void computeGeodeticInverse()
    {
        // Normalizing takes the short way across the antimeridian: 3.1 - (-3.1) = 6.2 becomes
        // about -0.083.
        double L = normalizeLongitude(longitude2 - longitude1);
        // Reduced latitudes on the auxiliary sphere. At a pole tan is huge, but atan still returns
        // ±π/2.
        double U1 = Math.atan((1 - f) * Math.tan(latitude1));
        double U2 = Math.atan((1 - f) * Math.tan(latitude2));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        // The first guess is the longitude difference itself, which is exact on a sphere.
        double lambda = L;
        double sinLambda = 0, cosLambda = 0;
        double sinSigma = 0, cosSigma = 0, sigma = 0;
        double sinAlpha, cos2Alpha = 0, cos2SigmaM = 0;
        boolean converged = false;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            // Only an exact zero stops here. The test must come before the division by sinSigma a
            // few lines below.
            if (sinSigma == 0) {
                // coincident points
                distance = 0;
                forwardAzimuth = 0;
                return;
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            // On the equator cos2Alpha is 0 and the term vanishes.
            cos2SigmaM = (cos2Alpha != 0)
                ? cosSigma - 2 * sinU1 * sinU2 / cos2Alpha
                : 0;
            double C = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
            double previous = lambda;
            lambda = L + (1 - C) * f * sinAlpha *
                (sigma + C * sinSigma *
                 (cos2SigmaM + C * cosSigma *
                  (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            // EPSILON is in radians of lambda. The last pass still sets sigma, cos2Alpha and
            // cos2SigmaM, which the distance formula below reuses.
            if (Math.abs(lambda - previous) < EPSILON) {
                converged = true;
                break;
            }
        }
        // Failure to converge is not reported. The spherical result replaces it, so the distance
        // has no flattening correction.
        if (!converged) {
            computeSphericalInverse();
            return;
        }
        // u2 is 0 on a sphere, which gives A = 1, B = 0 and distance = b * sigma.
        double u2 = cos2Alpha * (a * a - b * b) / (b * b);
        double A = 1 + u2 / 16384 *
            (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
        double B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
        double deltaSigma = deltaSigma(B, sinSigma, cosSigma, cos2SigmaM);
        distance = b * A * (sigma - deltaSigma);
        // sinLambda and cosLambda come from the start of the last pass, so they differ from the
        // converged lambda by less than EPSILON.
        forwardAzimuth =
            normalizeAzimuth(Math.atan2(cosU2 * sinLambda,
                                        cosU1 * sinU2 -
                                        sinU1 * cosU2 * cosLambda));
    }


    /**
     * Computes the second point from the first point, the forward azimuth
     * and the distance.
     */
    public void computeGeodeticForward()
    {
        // The azimuth read here is the field that computeGeodeticInverse sets.
        double alpha1 = forwardAzimuth;
        double sinAlpha1 = Math.sin(alpha1);
        double cosAlpha1 = Math.cos(alpha1);
        double tanU1 = (1 - f) * Math.tan(latitude1);
        // Deriving cos and sin from tanU1 avoids another atan. cosU1 stays positive for latitudes
        // in [-π/2, π/2].
        double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1);
        double sinU1 = tanU1 * cosU1;
        // sigma1 is the arc on the auxiliary sphere from the equator to point 1.
        double sigma1 = Math.atan2(tanU1, cosAlpha1);
        double sinAlpha = cosU1 * sinAlpha1;
        double cos2Alpha = 1 - sinAlpha * sinAlpha;
        double u2 = cos2Alpha * (a * a - b * b) / (b * b);
        double A = 1 + u2 / 16384 *
            (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
        double B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));

        // The first estimate of the arc ignores the correction deltaSigma.
        double sigma0 = distance / (b * A);
        double sigma = sigma0;
        double sinSigma = 0, cosSigma = 0, cos2SigmaM = 0;
        // This loop has no fallback. After MAX_ITERATIONS the last sigma is kept.
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double previous = sigma;
            sigma = sigma0 + deltaSigma(B, sinSigma, cosSigma, cos2SigmaM);
            if (Math.abs(sigma - previous) < EPSILON) {
                break;
            }
        }
        // The loop computed these terms from the previous sigma, so they are computed again for
        // the final one.
        cos2SigmaM = Math.cos(2 * sigma1 + sigma);
        sinSigma = Math.sin(sigma);
        cosSigma = Math.cos(sigma);

        double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        latitude2 =
            Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                       (1 - f) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
        double lambda = Math.atan2(sinSigma * sinAlpha1,
                                   cosU1 * cosSigma -
                                   sinU1 * sinSigma * cosAlpha1);
        double C = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
        double L = lambda - (1 - C) * f * sinAlpha *
            (sigma + C * sinSigma *
             (cos2SigmaM + C * cosSigma *
              (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        // longitude1 + L may leave [-π, π], so the result is normalized.
        longitude2 = normalizeLongitude(longitude1 + L);
    }


    /**
     * The correction of the spherical arc length of Vincenty's formulae.
     */
    private static double deltaSigma(double B, double sinSigma,
                                     double cosSigma, double cos2SigmaM)
    {
        double c2 = cos2SigmaM * cos2SigmaM;
        return B * sinSigma *
            (cos2SigmaM + B / 4 *
             (cosSigma * (-1 + 2 * c2) -
              B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) *
              (-3 + 4 * c2)));
    }


    /**
     * Fallback of the inverse computation for nearly antipodal points, where
     * the ellipsoidal iteration does not converge: great circle on the
     * sphere of the same mean radius.
     */
    private void computeSphericalInverse()
    {
        // The mean radius is (2a + b) / 3. For a = 6378137 and b = 6356752.3 this is about
        // 6371008.8.
        double radius = (2 * a + b) / 3;
        double dLon = longitude2 - longitude1;
        double sinDLat = Math.sin((latitude2 - latitude1) / 2);
        double sinDLon = Math.sin(dLon / 2);
        double h = sinDLat * sinDLat +
            Math.cos(latitude1) * Math.cos(latitude2) * sinDLon * sinDLon;
        // The atan2 form of the haversine keeps precision when h is near 1, which is the case for
        // the nearly antipodal points handled here.
        distance = 2 * radius * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        forwardAzimuth =
            normalizeAzimuth(Math.atan2(Math.sin(dLon) * Math.cos(latitude2),
                                        Math.cos(latitude1) *
                                        Math.sin(latitude2) -
                                        Math.sin(latitude1) *
                                        Math.cos(latitude2) *
                                        Math.cos(dLon)));
    }


    /**
     * Brings a longitude into [-&pi;, &pi;].
     */
    private static double normalizeLongitude(double longitude)
    {
        // Values already in range are returned unchanged, so -π and π stay distinct. IEEEremainder
        // maps 6.2 to about -0.083.
        if (longitude > Math.PI || longitude < -Math.PI) {
            longitude = Math.IEEEremainder(longitude, TWO_PI);
        }
        return longitude;
    }


    /**
     * Brings an azimuth into [0, 2&pi;).
     */
    private static double normalizeAzimuth(double azimuth)
    {
        if (azimuth < 0) {
            azimuth += TWO_PI;
        }
        // A tiny negative angle plus 2π can round to exactly 2π. This test maps it to 0.
        if (azimuth >= TWO_PI) {
            azimuth -= TWO_PI;
        }
        return azimuth;
    }
}
