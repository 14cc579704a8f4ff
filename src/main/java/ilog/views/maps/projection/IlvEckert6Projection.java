/*
 * Implements the spherical Eckert VI projection. The forward method solves θ + sinθ = (1 +
 * π/2)·sin φ by Newton iteration and throws if it does not converge, then maps x = xScale·λ·(1 +
 * cosθ) and y = yScale·θ. The inverse reads θ directly from y and gets latitude in closed form.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvEckert6Projection
    extends IlvProjection {
    private final static double tinyTolerance = 1e-10;
    private final static int maxIterations = 8;
    private final static double convergenceTolerance = 1e-7;
    private final static double one = 1.0;
    private final static double onePlusHalfPi = 2.5707963267948966;
    private double yScale = Math.sqrt(0.7779690592966855);
    /**
     * Fixed per instance: xScale is half of yScale, so copies and read instances get the same
     * values.
     */
    private double xScale =  yScale/2.0;

    public IlvEckert6Projection() {
        super(false, true, 2);
    }

    IlvEckert6Projection(Properties props) throws IlvBadProjectionParameter{
        super(false, true, 2, props);
    }

    public IlvEckert6Projection(IlvInputStream is)
	throws IlvReadFileException
    {
        super(is);
    }

    public IlvEckert6Projection(IlvEckert6Projection other) {
        super(other);
    }

    public IlvProjection copy() {
        return new IlvEckert6Projection(this);
    }

    protected void sForward(IlvCoordinate At)
	throws IlvToleranceConditionException {
        double y = At.y;
        double x = At.x;
        double th2 = Math.sin(y) * onePlusHalfPi;
        int i;
        // Newton iteration on f(θ) = θ + sinθ − th2 with f′ = 1 + cosθ, starting from θ = φ and
        // allowing up to 8 steps.
        for (i=maxIterations; i>0; --i) {
            double delv = (y+Math.sin(y) - th2)/ (1.0+Math.cos(y));
            y -= delv;
            if (Math.abs(delv) < convergenceTolerance)
                break;
        }
        // Unlike Eckert IV, failure to converge raises an exception instead of clamping.
        if (i==0)
            throw new IlvToleranceConditionException();
        else {
            At.x = xScale * x * (1+Math.cos(y));
            At.y = yScale * y;
        }
    }

    protected void sInverse(IlvCoordinate At)
	throws IlvToleranceConditionException {
        double x = At.x;
        // At the equator, y = 0 gives θ = 0, latitude 0, and x divided by 2·xScale, which equals
        // yScale.
        double y = At.y/ yScale;
        double aux = ((y + Math.sin(y)) / onePlusHalfPi);
        final double angl = IlvProjectionUtil.safeAsin(aux);
        At.x = x/ (xScale * (1.0 + Math.cos(y)));
        At.y = angl;
    }

    public void write(IlvOutputStream os)
        throws IOException {
        super.write(os);
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append("+proj=eck6");
        super.addDescription(res);
        return res.toString();
    }
}
