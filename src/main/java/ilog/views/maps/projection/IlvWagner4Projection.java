package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements the Wagner IV pseudocylindrical equal area
 * projection.
 */

public class IlvWagner4Projection
    extends IlvProjection
{
    /**
     * Cap on the Newton iterations in sForward.
     */
    private static final int  maxIterations  = 10;
    /**
     * The iteration stops once a Newton step is smaller than this.
     */
    private static final double tolerance4      = 1.0E-7;

    private static final double piOver3   = Math.PI / 3;
    private static final double twoPiOver3  = 2 * Math.PI / 3;
    private static final double sinPiOver3 = Math.sin(piOver3);
    /**
     * Evaluates to about 1.3558, giving xScale of about 0.8631 and yScale of about 1.5655.
     */
    private static final double normFactor =
        Math.sqrt(2 * Math.PI * sinPiOver3 /
                  (twoPiOver3 + Math.sin(twoPiOver3)));
    private static final double xScale = 2 * normFactor / Math.PI;
    private static final double yScale = normFactor / sinPiOver3;
    private static final double normDenominator = twoPiOver3 + Math.sin(twoPiOver3);

    /**
     * Creates an IlvWagner4Projection.
     */

    public IlvWagner4Projection() {
        super(false, true, 2);
    }

    IlvWagner4Projection(Properties parameters)
        throws IlvBadProjectionParameter
    {
        super(false, true, 2, parameters);
    }

    /**
     * Creates an IlvWagner4Projection by reading its state
     * from an input stream.
     * @param input The input stream
     * @throws IlvReadFileException When reading the projection fails
     */
    public IlvWagner4Projection(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
    }

    /**
     * Creates an IlvWagner4Projection by copying
     * <CODE>p</CODE>.
     */
    public IlvWagner4Projection(IlvWagner4Projection p)
    {
        super(p);
    }

    /**
     * Copies this projection.
     */
    @Override
    public IlvProjection copy() {
        return new IlvWagner4Projection(this);
    }

    /**
     * Computes the spherical forward projection.
     * @param coord The projected geographic coordinates.
     */

    protected void sForward(IlvCoordinate coord) {
        double phi = coord.y;
        double lam = coord.x;
        double t, v;
        int iter;
        // Newton's method solves x + sin(x) = normDenominator * sin(phi), starting from the
        // latitude itself. The converged x is twice the auxiliary angle.
        t = normDenominator * Math.sin(phi);
        // The derivative 1 + cos(x) shrinks toward 0 near the poles, where convergence slows.
        for (iter = maxIterations; iter != 0; iter--) {
            v = (phi + Math.sin(phi) - t) / (1 + Math.cos(phi));
            phi -= v;
            if (Math.abs(v) < tolerance4) {
                break;
            }
        }
        if (iter == 0) {
            phi = (phi < 0) ? (- Math.PI / 2) : (Math.PI / 2);
        } else {
            // Halves the converged value back to the auxiliary angle used for x and y.
            phi *= .5;
        }
        coord.x = xScale * lam * Math.cos(phi);
        coord.y = yScale * Math.sin(phi);
    }

    /**
     * Computes the spherical inverse projection.
     * @param coord The geographic coordinates.
     * @throws IlvToleranceConditionException
     */

    protected void  sInverse(IlvCoordinate coord)
        throws IlvToleranceConditionException
    {
        double phi, lam;
        // Recovers the auxiliary angle from y. The longitude must be computed from it before it is
        // doubled below.
        phi = IlvProjectionUtil.safeAsin(coord.y / yScale);
        lam = coord.x / (xScale * Math.cos(phi));
        phi *= 2;
        // Inverts the forward relation: sin(phi) = (2t + sin 2t) / normDenominator.
        phi = IlvProjectionUtil.safeAsin((phi + Math.sin(phi)) /
                                         normDenominator);
        coord.x = lam;
        coord.y = phi;
    }

    /**
     * Sets the ellipsoid to be used by this projection.
     * Note that not all projections have an ellipsoidal computation mode.
     */
    @Override
    public void setEllipsoid(IlvEllipsoid ell) {
        super.setEllipsoid(ell);
    }

    /**
     * Writes this projection to an IlvOutputStream.
     * @param output The output stream
     * @throws IOException When writing this projection to output fails.
     */
    @Override
    public void write(IlvOutputStream output)
        throws IOException
    {
        super.write(output);
    }

    /**
     * @return A String representing this projection as a set of Proj4
     * parameters.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("+proj=wag4");
        addDescription(result);
        return result.toString();
    }
}
