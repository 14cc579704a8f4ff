package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * A projection providing Albers equal area projections.
 * This map projection preserves the area of the features on the globe.
 */
public class IlvAlbersEqualAreaProjection
    extends IlvConicProjection
{

    // CALCULATE THESE ONCE AND HOLD

    private double n;

    /**
     * Value of q at the pole, set only for an ellipsoid and used by eInverse.
     */
    private double qp;

    /**
     * Constant calculated.
     */
    private double cConst;

    /**
     * Constant calculated.
     */
    private double reciprocalN;

    /**
     * Constant calculated.
     */
    private double rho0;

    /**
     * Constant calculated.
     */
    private double twoN;

    /**
     * Creates a new Albers equal-area projection. The default secant
     * latitudes are
     *
     * <code>
     * lat_1 = 29deg30';
     * lat_2 = 45deg30'
     * </code>
     */
    public IlvAlbersEqualAreaProjection() {
        super(true, true, 2);
        // Written straight into the inherited field rather than through setSecantLatitudes, so the
        // constants are computed explicitly next.
        super.secantLatitudes.x = IlvProjectionUtil.DegreeToRadian(29.5);
        super.secantLatitudes.y = IlvProjectionUtil.DegreeToRadian(45.5);
        computeConstants();
    }

    /**
     * Creates a new Albers equal-area projection with the specified first
     * secant latitude and second secant latitude.
     *
     * @param secantLatitude1 The first secant latitude, in radians
     * @param secantLatitude2 The second secant latitude, in radians
     * @exception IlvBadProjectionParameter
     */
    public IlvAlbersEqualAreaProjection(double secantLatitude1,
                                        double secantLatitude2)
        throws IlvBadProjectionParameter
    {

        super(true, true, 2);
        // The setSecantLatitudes override already recomputes the constants.
        setSecantLatitudes(new IlvCoordinate(secantLatitude1, secantLatitude2));
    }

    /**
     * Creates a new Albers equal-area projection with the specified
     * projection description.
     *
     * @param description The projection description.
     * @exception IlvBadProjectionParameter
     */
    IlvAlbersEqualAreaProjection(Properties description) // package protected
        throws IlvBadProjectionParameter
    {
        super(true, true, 2, description);
        computeConstants();
    }

    /**
     * Creates a new Albers equal-area projection with the specified input stream.
     *
     * @param in The input stream.
     * @exception IlvReadFileException
     */
    public IlvAlbersEqualAreaProjection(IlvInputStream in)
        throws IlvReadFileException
    {
        super(in);
        computeConstants();
    }

    /**
     * Creates a new Albers equal-area projection by copying the specified
     * projection.
     *
     * @param projection The projection to copy.
     */
    public IlvAlbersEqualAreaProjection(IlvAlbersEqualAreaProjection projection) {
        super(projection);
        computeConstants();
    }

    /**
     * Returns a copy of this projection.
     * @return A copy of this projection.
     */
    public IlvProjection copy() {
        return new IlvAlbersEqualAreaProjection(this);
    }

    protected void sForward(IlvCoordinate xy)
        throws IlvToleranceConditionException
    {

        // rho is (n*rho)^2 here. A negative value lies outside the projection, so it throws
        // instead of letting sqrt return NaN.
        double rho = cConst - twoN*Math.sin(xy.y);
        if (rho < 0)
            throw new IlvToleranceConditionException();
        rho = reciprocalN*Math.sqrt(rho);
        // xy.x becomes the cone angle n*lambda. y must be computed from it before x is
        // overwritten.
        xy.x *= n;
        xy.y = rho0 - (rho * Math.cos(xy.x));
        xy.x = rho * Math.sin(xy.x);
    }

    protected void sInverse(IlvCoordinate xy)
        throws IlvToleranceConditionException
    {

        xy.y = rho0 - xy.y;
        double qs = 0.0;
        double phi = 0.0;
        double rho = IlvProjectionUtil.hypot(xy.x,xy.y);
        double lambda;

        if (rho != 0.0) {
            // For negative n, signs are flipped so that atan2 and rho give the angle and radius on
            // the southern cone.
            if( n < 0.0 ) {
                rho = -rho; xy.x = -xy.x; xy.y = -xy.y;
            }

            // phi first holds (rho*n)^2 and ends as the latitude in radians.
            // Out-of-range qs is clamped to a pole.
            phi = rho / reciprocalN;
            phi *= phi;
            qs = (cConst - phi) / twoN;
            if (Math.abs(qs) <= 1.0) {
                phi = Math.asin(qs);
            }
            else {
                if (qs < 0.0)
                    phi = -Math.PI / 2;
                else
                    phi = Math.PI / 2;
            }
            lambda = Math.atan2(xy.x, xy.y) / n;
        }
        else {
            // rho 0 is the cone apex: the pole on the side given by the sign of n.
            lambda = 0;
            if (n > 0.0)
                phi = Math.PI / 2;
            else phi = -Math.PI / 2;
        }
        xy.x = lambda;
        xy.y = phi;
    }

    protected void eInverse(IlvCoordinate xy)
        throws IlvToleranceConditionException
    {

        xy.y = rho0 - xy.y;
        double qs = 0.0;
        double phi = 0.0;
        double rho = IlvProjectionUtil.hypot(xy.x,xy.y);
        double lambda;

        if (rho != 0.0) {
            if( n < 0.0 ) {
                rho = -rho; xy.x = -xy.x; xy.y = -xy.y;
            }

            phi = rho / reciprocalN;
            qs = (cConst - (phi * phi)) / n;
            // When |qs| is within 1e-7 of qp the point is a pole. Otherwise the latitude is found
            // iteratively.
            if (Math.abs(qp - Math.abs(qs)) > 1.e-7)
                phi = phiFromQ(qs, getEllipsoid().getEccentricity(), 1.f - getEllipsoid().getES());
            else {
                if (qs < 0.0)
                    phi = -Math.PI / 2;
                else
                    phi = Math.PI / 2;
            }
            lambda = Math.atan2(xy.x, xy.y) / n;
        }
        else {
            lambda = 0.0;
            if (n > 0.0)
                phi = Math.PI / 2;
            else phi = -Math.PI / 2;
        }
        xy.x = lambda;
        xy.y = phi;
    }

    protected void eForward(IlvCoordinate xy)
        throws IlvToleranceConditionException
    {
        double rho = cConst - n * IlvProjectionUtil.computeQ(Math.sin(xy.y),
                                                             getEllipsoid().getEccentricity(),
                                                             1 - getEllipsoid().getES());
        if (rho < 0)
            throw new IlvToleranceConditionException();
        rho = reciprocalN*Math.sqrt(rho);
        xy.x *= n;
        xy.y = rho0 - rho * Math.cos(xy.x);
        xy.x = rho * Math.sin(xy.x);
    }


    private final double phiFromQ(double Q, double eccentricity, double ALBERS_ES)
        throws IlvToleranceConditionException
    {

        double dPhi0;
        double sinTerm, cosTerm, oneSinTerm;
        double Estr;
        int Ite;
        double phi;

        // Starts from the spherical estimate asin(Q/2), which is returned as is for eccentricity
        // below 1e-7. The loop refines phi until the step is under 1e-10 rad and throws after 15
        // steps.
        phi = Math.asin (0.5 * Q);
        if (eccentricity < 1.e-7)
            return phi;
        Estr = eccentricity;
        Ite = 0;

        do {
            sinTerm = Math.sin (phi);
            cosTerm = Math.cos (phi);
            oneSinTerm = 1.0 - (Estr * sinTerm) * (Estr * sinTerm);
            dPhi0 = 0.5 * oneSinTerm * oneSinTerm / cosTerm *
                (
                 (Q / ALBERS_ES) - (sinTerm / oneSinTerm) +
                 (0.5 / Estr) * Math.log ((1. - Estr * sinTerm) /
                                          (1. + Estr * sinTerm)));
            phi += dPhi0;
            ++Ite;
        } while (((Math.abs (dPhi0) > 1.0e-10 )) && (Ite != 15));
        if (Ite != 15)
            return phi;
        throw new IlvToleranceConditionException();
    }


    /**
     * Defines the LL center.
     */
    public void setLLCenter(double leftLongitude,
                            double bottomLatitude)
    {

        // Every setter that changes an input of computeConstants must call it afterwards, or the
        // cached constants go stale.
        super.setLLCenter(leftLongitude, bottomLatitude);
        computeConstants();
    }

    /**
     * Defines the secant latitudes.
     */
    public void setSecantLatitudes(IlvCoordinate latitudes)
        throws IlvBadProjectionParameter
    {

        super.setSecantLatitudes(latitudes);
        computeConstants();
    }

    /**
     * Defines the ellipsoid.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        super.setEllipsoid(ellipsoid);
        computeConstants();
    }

    private void computeConstants() {
        // n starts as sin(lat1) and stays so when the two latitudes differ by less than 1e-10,
        // which is the tangent case.
        n = Math.sin(this.getSecantLatitude1());
        double cs = Math.cos(this.getSecantLatitude1());
        boolean secant = Math.abs(this.getSecantLatitude1() - this.getSecantLatitude2()) >= 1.e-10;

        double m2, ml1, ml2, OneMESS, m1;

        OneMESS = 1 - getEllipsoid().getES();

        if (!getEllipsoid().isSphere()) {
            m1 = IlvProjectionUtil.primeVerticalRadius(n, cs, getEllipsoid().getES());
            ml1 = IlvProjectionUtil.computeQ(n,
                                             getEllipsoid().getEccentricity(),
                                             OneMESS);
            if (secant) {
                // n temporarily holds sin(lat2), then becomes (m1^2 - m2^2)/(q2 - q1).
                n = Math.sin(this.getSecantLatitude2());
                m2 = IlvProjectionUtil.primeVerticalRadius
                    (n, Math.cos(this.getSecantLatitude2()),
                     getEllipsoid().getES());
                ml2 = IlvProjectionUtil.computeQ(n,
                                                 getEllipsoid().getEccentricity(),
                                                 OneMESS);
                n = (m1 * m1 - m2 * m2) / (ml2 - ml1);
            }
            // qp = 1 - (1-e^2)/(2e)*ln((1-e)/(1+e)). This divides by e, so it is reached only for
            // a non-spherical ellipsoid.
            qp = 1.0 - .5 * OneMESS * Math.log((1.0 - getEllipsoid().getEccentricity()) /
                                               (1.0 + getEllipsoid().getEccentricity()))/getEllipsoid().getEccentricity();
            cConst = m1 * m1 + n * ml1;
            reciprocalN = 1/n;
            rho0 = reciprocalN*Math.sqrt(cConst - n *
                                         IlvProjectionUtil.computeQ(Math.sin(this.getCentralParallel()),
                                                                    getEllipsoid().getEccentricity(),
                                                                    OneMESS));
        }
        else {
            if (secant)
                n = .5 * (n + Math.sin(this.getSecantLatitude2()));
            // twoN is assigned only on this spherical branch; sForward and sInverse read it.
            twoN = n+n;
            cConst = cs * cs + twoN * Math.sin(this.getSecantLatitude1());
            reciprocalN = 1/n;
            rho0 = reciprocalN*Math.sqrt(cConst - twoN * Math.sin(this.getCentralParallel()));
        }
    }

    /**
     * Returns a string representation of this projection.
     * @return A string representation of this projection.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Description in PROJ.4 style: the projection name followed by the parameters added by the
        // superclass.
        buff.append("+proj=aea");
        super.addDescription(buff);
        return buff.toString();
    }
}
