/*
 * Implements the spherical Eckert IV projection with no per-instance parameters. The forward
 * method solves θ + sinθ·(cosθ + 2) = (2 + π/2)·sin φ for an auxiliary angle θ, then maps x =
 * k·λ·(1 + cosθ) and y = maxY·sinθ. The inverse recovers θ from y and then latitude in closed
 * form, so it needs no iteration.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvEckert4Projection
    extends IlvProjection {
    private final static double xScaleFactor = 0.4222382003157712;
    private final static double maxY = 1.3265004281770023;
    private final static double inverseMaxY = 0.7538633073600218;
    private final static double twoPlusHalfPi = 3.5707963267948966;
    private final static double inverseTwoPlusHalfPi = 0.2800495767557787;
    private final static double convergenceTolerance = 1e-7;
    private final static int maxIterations = 6;

    public IlvEckert4Projection() {
        super(false, true, 2);
    }

    IlvEckert4Projection(Properties props) throws IlvBadProjectionParameter{
        super(false, true, 2, props);
    }

    public IlvEckert4Projection(IlvInputStream is)
	throws IlvReadFileException
    {
        super(is);
    }

    public IlvEckert4Projection(IlvEckert4Projection other) {
        super(other);
    }

    public IlvProjection copy() {
        return new IlvEckert4Projection(this);
    }

    protected void sForward(IlvCoordinate At) {
        double y = At.y;
        double x = At.x;
        double th2 = Math.sin(y)*twoPlusHalfPi;
        double y2 = y * y;
        // A polynomial in φ gives a starting θ close enough for the short Newton loop.
        y *= (0.895168 + y2 *
              (0.0218849 + y2 * 0.00826809));
        // Newton-Raphson iteration on the auxiliary angle
        int i;
        // Step = f(θ)/f′(θ) with f′ = 1 + cosθ(cosθ + 2) − sin²θ; a break with a step below 1e-7
        // leaves i above 0.
        for (i = maxIterations; i > 0; --i) {
            double A = Math.cos(y);
            double B = Math.sin(y);
            double C = (y+B*(A+2.0)-th2)/(1.0+A*(A+2)-B*B);
            y -= C;
            if (Math.abs(C) < convergenceTolerance)
                break;
        }
        // i reaching 0 means no convergence; at θ = π/2, f′ = 1 + 0 − 1 = 0, so polar input lands
        // here and is clamped to ±maxY, with cosθ taken as 0.
        if (i == 0) {
            At.x = xScaleFactor * x;
            At.y = y < 0. ? -maxY : maxY;
        } else {
            At.x = xScaleFactor * x * (1 + Math.cos(y));
            At.y = maxY * Math.sin(y);
        }
    }

    protected void sInverse(IlvCoordinate At)
	throws IlvToleranceConditionException {
        // At.y holds θ temporarily, and the x divisor uses cosθ before the latitude replaces it.
        At.y = IlvProjectionUtil.safeAsin(At.y/maxY);
        double y = Math.cos(At.y);
        At.x /= (xScaleFactor * (1. + y));
        // Evaluates the forward equation at θ and divides by 2 + π/2 to get sin φ.
        y = IlvProjectionUtil.safeAsin(
            (At.y+Math.sin(At.y)*(y+2.0))/twoPlusHalfPi);
        At.y = y;
    }

    public void setEllipsoid(IlvEllipsoid ellipsoid) {
	super.setEllipsoid(ellipsoid);
    }

    public void write(IlvOutputStream os)
        throws IOException {
        super.write(os);
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append("+proj=eck4");
        super.addDescription(res);
        return res.toString();
    }
}
