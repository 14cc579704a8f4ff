package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements the Robinson pseudocylindrical projection. It is
 * neither conformal nor equal area: it is defined by a table giving, every
 * 5 degrees of latitude, the length of the parallel (X) and its distance
 * from the equator (Y). Then x = 0.8487 X(phi) lambda and y = 1.3523 Y(phi).
 * Between table rows X and Y follow a cubic spline through the rows.
 */

public class IlvRobinsonProjection
    extends IlvProjection
{
    private static final double xScale = 0.8487;
    private static final double yScale = 1.3523;
    /**
     * Latitude step of the table, 5 degrees in radians.
     */
    private static final double step = Math.PI / 36;
    /**
     * Cap on the Newton iterations in sInverse.
     */
    private static final int maxIterations = 20;
    /**
     * The iteration stops once a Newton step, in table steps, is smaller
     * than this.
     */
    private static final double tolerance = 1.0E-12;
    /**
     * |y| / yScale may pass 1, the pole, by this much before sInverse throws.
     */
    private static final double poleTolerance = 1.0E-10;

    /**
     * Robinson's table, rows 0, 5, ..., 90 degrees: parallel lengths.
     */
    private static final double[] plen = {
        1.0000, 0.9986, 0.9954, 0.9900, 0.9822, 0.9730, 0.9600,
        0.9427, 0.9216, 0.8962, 0.8679, 0.8350, 0.7986, 0.7597,
        0.7186, 0.6732, 0.6213, 0.5722, 0.5322
    };
    /**
     * Robinson's table: distances from the equator, 1 at the poles.
     */
    private static final double[] pdfe = {
        0.0000, 0.0620, 0.1240, 0.1860, 0.2480, 0.3100, 0.3720,
        0.4340, 0.4958, 0.5571, 0.6176, 0.6769, 0.7346, 0.7903,
        0.8435, 0.8936, 0.9394, 0.9761, 1.0000
    };
    /**
     * 17: the table has 19 rows and so 18 intervals, 0 to 17. Row i + 1 always stays in the table.
     */
    private static final int lastInterval = plen.length - 2;
    // X is even in the latitude and Y is odd, which fixes the spline at the equator.
    private static final double[] plenCurvature = curvatures(plen, 1);
    private static final double[] pdfeCurvature = curvatures(pdfe, -1);

    /**
     * Creates an IlvRobinsonProjection.
     */
    public IlvRobinsonProjection() {
        super(false, true, 0);
    }

    IlvRobinsonProjection(Properties parameters)
        throws IlvBadProjectionParameter
    {
        super(false, true, 0, parameters);
    }

    /**
     * Creates an IlvRobinsonProjection by reading its state
     * from an input stream.
     * @param input The input stream
     * @throws IlvReadFileException When reading the projection fails
     */
    public IlvRobinsonProjection(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
    }

    /**
     * Creates an IlvRobinsonProjection by copying
     * <CODE>p</CODE>.
     */
    public IlvRobinsonProjection(IlvRobinsonProjection p)
    {
        super(p);
    }

    /**
     * Copies this projection.
     */
    @Override
    public IlvProjection copy() {
        return new IlvRobinsonProjection(this);
    }

    /**
     * Second derivatives, per table step squared, of the cubic spline
     * through <CODE>f</CODE>. Below the equator the table is mirrored
     * (f[-i] = parity * f[i]); at the pole the third derivative is kept
     * continuous over the last row (not-a-knot).
     */
    private static double[] curvatures(double[] f, int parity) {
        int n = f.length - 1;
        double[] m = new double[n + 1];
        double[] upper = new double[n];
        // Thomas algorithm on m[i-1] + 4 m[i] + m[i+1] = 6 (f[i+1] - 2 f[i] + f[i-1]). Row 0 folds
        // the mirrored row -1 in.
        upper[0] = (1 + parity) / 4.0;
        // For the odd Y table (parity -1), upper[0] is 0 and f[0] is 0, so m[0] becomes 0.
        m[0] = 6 * ((1 + parity) * f[1] - 2 * f[0]) / 4.0;
        for (int i = 1; i < n - 1; i++) {
            double pivot = 4 - upper[i - 1];
            upper[i] = 1 / pivot;
            m[i] = (6 * (f[i + 1] - 2 * f[i] + f[i - 1]) - m[i - 1]) / pivot;
        }
        // With m[n] = 2 m[n-1] - m[n-2], row n-1 reduces to m[n-1] = f[n] - 2 f[n-1] + f[n-2].
        m[n - 1] = f[n] - 2 * f[n - 1] + f[n - 2];
        for (int i = n - 2; i >= 0; i--) {
            m[i] -= upper[i] * m[i + 1];
        }
        // Extending the last second derivative linearly gives the last two intervals the same
        // third derivative.
        m[n] = 2 * m[n - 1] - m[n - 2];
        return m;
    }

    /**
     * Value of the spline at <CODE>t</CODE> table steps past row
     * <CODE>i</CODE>.
     */
    private static double value(double[] f, double[] m, int i, double t) {
        double s = 1 - t;
        // At t = 0 and t = 1 the cubic terms vanish, so the spline passes through f[i] and f[i +
        // 1].
        return s * f[i] + t * f[i + 1] +
            ((s * s - 1) * s * m[i] + (t * t - 1) * t * m[i + 1]) / 6;
    }

    /**
     * Derivative of the spline, per table step, at <CODE>t</CODE> table
     * steps past row <CODE>i</CODE>.
     */
    private static double slope(double[] f, double[] m, int i, double t) {
        double s = 1 - t;
        // The derivative of value() with respect to t.
        return f[i + 1] - f[i] +
            ((1 - 3 * s * s) * m[i] + (3 * t * t - 1) * m[i + 1]) / 6;
    }

    /**
     * Computes the spherical forward projection.
     * @param coord The projected geographic coordinates.
     */
    protected void sForward(IlvCoordinate coord) {
        // Only |latitude| is looked up, in table steps. 47.5 degrees gives u = 9.5, so i = 9 and t
        // = 0.5.
        double u = Math.abs(coord.y) / step;
        // The pole itself falls at the end of the last interval.
        int i = Math.min((int) u, lastInterval);
        double t = u - i;
        double y = yScale * value(pdfe, pdfeCurvature, i, t);
        coord.x = xScale * coord.x * value(plen, plenCurvature, i, t);
        // The table covers one hemisphere; y takes back the sign of the latitude, and x keeps the
        // sign of the longitude.
        coord.y = (coord.y < 0) ? -y : y;
    }

    /**
     * Computes the spherical inverse projection.
     * @param coord The geographic coordinates.
     * @throws IlvToleranceConditionException When the point lies beyond
     * the poles or the iteration does not converge.
     */
    protected void sInverse(IlvCoordinate coord)
        throws IlvToleranceConditionException
    {
        double target = Math.abs(coord.y) / yScale;
        // Rounding may carry a pole point slightly past 1. Up to poleTolerance it is clamped to
        // the pole, and beyond that it is off the map.
        if (target > 1 + poleTolerance) {
            throw new IlvToleranceConditionException();
        }
        if (target > 1) {
            target = 1;
        }
        // Y increases with the latitude, so the table locates the interval. Newton's method then
        // solves Y = target inside it, starting from the linear interpolation.
        int i = 0;
        // pdfe grows strictly, so the first row not below the target ends the interval. The scan
        // stops at the last interval.
        while (i < lastInterval && pdfe[i + 1] < target) {
            i++;
        }
        // The denominator is never zero, since rows of pdfe are distinct.
        double t = (target - pdfe[i]) / (pdfe[i + 1] - pdfe[i]);
        int iter;
        // iter counts down. It reaches 0 only when all iterations run without converging, and a
        // break leaves it above 0.
        for (iter = maxIterations; iter != 0; iter--) {
            double v = (value(pdfe, pdfeCurvature, i, t) - target) /
                slope(pdfe, pdfeCurvature, i, t);
            t -= v;
            // In table steps: 1e-12 steps is about 8.7e-14 radians of latitude.
            if (Math.abs(v) < tolerance) {
                break;
            }
        }
        if (iter == 0) {
            throw new IlvToleranceConditionException();
        }
        double phi = (i + t) * step;
        // X is at least 0.5322, so the division is safe up to the poles.
        coord.x /= xScale * value(plen, plenCurvature, i, t);
        coord.y = (coord.y < 0) ? -phi : phi;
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
        // This projection adds no state of its own to the stream.
        super.write(output);
    }

    /**
     * @return A String representing this projection as a set of Proj4
     * parameters.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        // robin is the Proj4 name of this projection. The common parameters follow from
        // addDescription.
        result.append("+proj=robin");
        addDescription(result);
        return result.toString();
    }
}
