package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * An implementation of the {@link IlvMathTransform} class that fits a
 * bivariate, nth degree polynomial to a set of source and destination
 * coordinate pairs.
 */
public class IlvFittedTransform implements IlvMathTransform,
		IlvPersistentObject {

	/**
	 * Control points are kept so that write can persist them and getInverse can refit with the
	 * roles swapped.
	 */
	IlvCoordinate[] sourcePoints;

	IlvCoordinate[] destinationPoints;

	int degree;

	/**
	 * Coefficients are ordered 1, x, y, x², xy, y², x³, and so on: by total degree, then by rising
	 * power of y. Degree d gives (d+1)(d+2)/2 entries, for example 6 for degree 2.
	 */
	double[] xCoefficients;

	double[] yCoefficients;

	/**
	 * Scratch buffers of length degree+1 holding powers of x and y. They are used only by the
	 * general case of evaluatePolynomial, under a lock on this transform.
	 */
	double[] xPowers;

	double[] yPowers;

	/**
	 * Creates a transform fitting in the polynomial coefficients of a
	 * <code>degree</code> by <code>degree</code> polynomial given a
	 * set of corresponding source and destination points. This requires at
	 * least <code>( degree + 1 ) * ( degree + 2 ) / 2</code> points.
	 * 
	 * @param sourcePoints
	 *            The source coordinates.
	 * @param destinationPoints
	 *            The destination coordinates corresponding to the source
	 *            coordinates
	 * @param degree
	 *            The degree of the polynomial to fit in to the coordinate
	 *            points
	 */
	public IlvFittedTransform(IlvCoordinate[] sourcePoints,
			IlvCoordinate[] destinationPoints, int degree) {
		initialize(sourcePoints, destinationPoints, degree);
	}

	/**
	 * Copies the points and power buffers, but shares the coefficient arrays. Sharing holds
	 * because this class never writes the coefficients after fitting.
	 */
	public IlvFittedTransform(IlvFittedTransform transform) {
		this.sourcePoints = new IlvCoordinate[transform.sourcePoints.length];
		this.destinationPoints = new IlvCoordinate[transform.destinationPoints.length];
		this.degree = transform.degree;
		this.xCoefficients = transform.xCoefficients;
		this.yCoefficients = transform.yCoefficients;
		// Each copy needs its own power buffers, because the lock in evaluatePolynomial is taken
		// on the instance that owns them.
		this.xPowers = new double[transform.xPowers.length];
		this.yPowers = new double[transform.yPowers.length];
		for (int i = 0; i < sourcePoints.length; i++) {
			this.sourcePoints[i] = new IlvCoordinate(transform.sourcePoints[i]);
			this.destinationPoints[i] = new IlvCoordinate(
					transform.destinationPoints[i]);
		}
		System.arraycopy(transform.xPowers, 0, xPowers, 0, xPowers.length);
		System.arraycopy(transform.yPowers, 0, yPowers, 0, yPowers.length);
	}

	/**
	 * Creates a transform read from an input stream. The stream contains the
	 * source and destination control points as flat x, y, z arrays
	 * (&quot;src_pt&quot;, &quot;dst_pt&quot;), the polynomial degree
	 * (&quot;degree&quot;) and the coefficients (&quot;xcoef&quot;,
	 * &quot;ycoef&quot;).
	 * 
	 * @param inputStream
	 *            The input stream.
	 * @exception IlvReadFileException
	 *                if an error occurs while reading from the input stream.
	 */
	public IlvFittedTransform(IlvInputStream inputStream)
			throws IlvReadFileException {
		// Points are stored as x, y, z triples, so both arrays must have equal length and that
		// length must be a multiple of 3.
		double[] src_pts = inputStream.readDoubleArray("src_pt");
		double[] dst_pts = inputStream.readDoubleArray("dst_pt");
		if ((src_pts.length != dst_pts.length) || (src_pts.length % 3) != 0)
			throw new IlvReadFileException("Wrong number of control coordinates");

		int numControls = src_pts.length / 3;
		sourcePoints = new IlvCoordinate[numControls];
		destinationPoints = new IlvCoordinate[numControls];
		for (int i = 0; i < numControls; i++) {
			sourcePoints[i] = new IlvCoordinate(src_pts[i * 3],
					src_pts[i * 3 + 1], src_pts[i * 3 + 2]);
			destinationPoints[i] = new IlvCoordinate(dst_pts[i * 3],
					dst_pts[i * 3 + 1], dst_pts[i * 3 + 2]);
		}

		// Coefficients are taken as stored, with no refit and no check that their count matches
		// the degree.
		degree = inputStream.readInt("degree");
		xCoefficients = inputStream.readDoubleArray("xcoef");
		yCoefficients = inputStream.readDoubleArray("ycoef");
		// Power buffers are not persisted and are rebuilt from the degree.
		xPowers = new double[degree + 1];
		yPowers = new double[degree + 1];
	}

	public void write(IlvOutputStream outputStream) throws IOException {
		double[] src_pts = new double[sourcePoints.length * 3];
		double[] dst_pts = new double[destinationPoints.length * 3];
		for (int i = 0; i < sourcePoints.length; i++) {
			src_pts[i * 3] = sourcePoints[i].x;
			src_pts[i * 3 + 1] = sourcePoints[i].y;
			src_pts[i * 3 + 2] = sourcePoints[i].z;
			dst_pts[i * 3] = destinationPoints[i].x;
			dst_pts[i * 3 + 1] = destinationPoints[i].y;
			dst_pts[i * 3 + 2] = destinationPoints[i].z;
		}
		outputStream.write("src_pt", src_pts);
		outputStream.write("dst_pt", dst_pts);
		outputStream.write("degree", degree);
		outputStream.write("xcoef", xCoefficients);
		outputStream.write("ycoef", yCoefficients);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getSourceDimension()
	 */
	public int getSourceDimension() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getTargetDimension()
	 */
	public int getTargetDimension() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#transform(IlvCoordinate,
	 *      IlvCoordinate)
	 */
	public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
			throws IlvCoordinateTransformationException {
		if (dst == null)
			dst = new IlvCoordinate();
		double value = evaluatePolynomial(this.degree, this.xCoefficients,
				src.x, src.y);
		dst.x = value;
		value = evaluatePolynomial(this.degree, this.yCoefficients, src.x, src.y);
		dst.y = value;
		// Only x and y go through the polynomial; z passes through unchanged.
		dst.z = src.z;
		return dst;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#transform(IlvCoordinate[],
	 *      IlvCoordinate[])
	 */
	public IlvCoordinate[] transform(IlvCoordinate[] src, IlvCoordinate[] dst)
			throws IlvCoordinateTransformationException {
		if (dst == null)
			dst = new IlvCoordinate[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = transform(src[i], dst[i]);
		return dst;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getInverse()
	 */
	public IlvMathTransform getInverse() {
		// The inverse is a new least-squares fit from destination to source, so a round trip only
		// approximates the original points.
		return new IlvFittedTransform(destinationPoints, sourcePoints, degree);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#isIdentity()
	 */
	public boolean isIdentity() {
		return false;
	}

	/**
	 * Returns an iterator over all of the source coordinate points
	 * 
	 * @return an iterator over all this transform's source coordinate points
	 */
	public Iterator getSourcePoints() {
		return Collections.unmodifiableList(Arrays.asList(sourcePoints))
				.iterator();
	}

	/**
	 * Returns an iterator over all of the destination coordinate points
	 * 
	 * @return an iterator over all this transform's destination coordinate
	 *         points
	 */
	public Iterator getDestinationPoints() {
		return Collections.unmodifiableList(Arrays.asList(destinationPoints))
				.iterator();
	}

	// ADAPTOR methods

	/**
	 * Creates an <tt>IlvFittedTransform</tt> from a source area, a
	 * coordinate transformation, the fitting polynomial degree and a
	 * <em>modifier</em> that specifies the number of control points to use in
	 * the fitting as a <em>modifer</em> times the minimum necessary number.
	 * 
	 * @param src
	 *            The upper left corner of the source area.
	 * @param dst
	 *            The lower right corner of the source area.
	 * @param ct
	 *            The coordinate transformation from which to derive this fitted
	 *            transform
	 * @param degree
	 *            The degree of the polynomial to fit to the set of control
	 *            points
	 * @param controlMultiple
	 *            The number of desired control points as a multiple of the
	 *            absolute minimum number required for a polynomial of the given
	 *            degree
	 * @exception IlvCoordinateTransformationException
	 *                if a problem occurs during the coordinate transformation
	 *                process.
	 */
	public static IlvFittedTransform CreateTransform(IlvCoordinate src,
			IlvCoordinate dst, IlvCoordinateTransformation ct, int degree,
			double controlMultiple)
			throws IlvCoordinateTransformationException {
		if (controlMultiple < 1.0)
			throw new IllegalArgumentException("Bad control point number modifier");

		// The minimum sample count equals the number of coefficients. Degree 2 gives 6; with a
		// multiple of 1.5 this becomes 1 + (int) 9.0 = 10.
		int numControls = ((degree + 2) * (degree + 1)) / 2;
		if (controlMultiple > 1.0)
			numControls = 1 + (int) (numControls * controlMultiple);

		double width = dst.x - src.x;
		double height = dst.y - src.y;
		double xLength = Math.abs(width);
		double yLength = Math.abs(height);
		if (xLength == 0 || yLength == 0)
			throw new IllegalArgumentException("Empty area");

		double ar = numControls;
		// Both axes get 1 + floor(sqrt(n)) samples, so the grid holds more than n points and each
		// axis has at least 2. This keeps xStep and yStep finite. For n = 10, sqrt gives 3.16, so
		// the grid is 4 by 4 = 16 points.
		double xNumSamples = Math.sqrt(ar);
		double yNumSamples = Math.sqrt(ar);
		if (xNumSamples < 1.0)
			xNumSamples = 1.0;
		if (yNumSamples < 1.0)
			yNumSamples = 1.0;

		// Create and transform source grid.
		int xCount = 1 + (int) xNumSamples;
		int yCount = 1 + (int) yNumSamples;
		if (xCount < yCount)
			yCount = numControls / xCount + 1;
		else if (yCount < xCount)
			xCount = numControls / yCount + 1;
		IlvCoordinate[] srcCoordinates = new IlvCoordinate[xCount * yCount];
		double left = src.x;
		double top = src.y;
		double xStep = width / (xCount - 1);
		double yStep = height / (yCount - 1);
		int j = 0;
		for (int y = 0; y < yCount; y++)
			for (int x = 0; x < xCount; x++) {
				srcCoordinates[j] = new IlvCoordinate(left + x * xStep, top
						+ y * yStep);
				j++;
			}

		// Compute fitted transform.
		IlvCoordinate[] dstCoordinates = null;
		dstCoordinates = ct.transform(srcCoordinates, dstCoordinates);
		return new IlvFittedTransform(srcCoordinates, dstCoordinates, degree);
	}

	// End of ADAPTOR methods

	private void initialize(IlvCoordinate[] sourcePoints,
			IlvCoordinate[] destinationPoints, int degree) {
		if (sourcePoints.length != destinationPoints.length)
			throw new IllegalArgumentException("Wrong number of points.");

		double[] x = new double[sourcePoints.length];
		double[] y = new double[sourcePoints.length];
		double[] dx = new double[sourcePoints.length];
		double[] dy = new double[sourcePoints.length];
		for (int i = 0; i < sourcePoints.length; i++) {
			x[i] = sourcePoints[i].x;
			y[i] = sourcePoints[i].y;
			dx[i] = destinationPoints[i].x;
			dy[i] = destinationPoints[i].y;
		}

		// Each output axis is fitted separately against the same source points.
		this.xCoefficients = solveCoefficients(sourcePoints, dx, degree);
		this.degree = degree;
		this.xPowers = new double[this.degree + 1];
		this.yCoefficients = solveCoefficients(sourcePoints, dy, degree);
		this.degree = degree;
		this.yPowers = new double[this.degree + 1];

		// Stores new coordinate objects rather than the caller's arrays.
		this.sourcePoints = new IlvCoordinate[sourcePoints.length];
		this.destinationPoints = new IlvCoordinate[destinationPoints.length];
		for (int i = 0; i < this.sourcePoints.length; i++) {
			this.sourcePoints[i] = new IlvCoordinate(sourcePoints[i]);
			this.destinationPoints[i] = new IlvCoordinate(destinationPoints[i]);
		}
	}

	/**
	 * Sums coefficient times x^px y^py in the coefficient order above. Degrees 1 to 4 are
	 * unrolled; every other degree, including 0, uses the loop with the power buffers.
	 */
	private final double evaluatePolynomial(int degree, double[] coefficients,
			double x, double y) {
		// Hand-coded specializations for efficiency
		switch (degree) {
		case 1:
			return coefficients[0] + coefficients[1] * x + coefficients[2]
					* y;
		case 2:
			return coefficients[0] + coefficients[1] * x + coefficients[2] * y
					+ coefficients[3] * x * x + coefficients[4] * x * y
					+ coefficients[5] * y * y;
		case 3: {
			double x2 = x * x;
			double y2 = y * y;
			return coefficients[0] + coefficients[1] * x + coefficients[2] * y
					+ coefficients[3] * x2 + coefficients[4] * x * y
					+ coefficients[5] * y2 + coefficients[6] * x2 * x
					+ coefficients[7] * x2 * y + coefficients[8] * x * y2
					+ coefficients[9] * y2 * y;
		}
		case 4: {
			double x2 = x * x;
			double y2 = y * y;
			double x3 = x2 * x;
			double y3 = y2 * y;
			return coefficients[0] + coefficients[1] * x + coefficients[2] * y
					+ coefficients[3] * x2 + coefficients[4] * x * y
					+ coefficients[5] * y2 + coefficients[6] * x3
					+ coefficients[7] * x2 * y + coefficients[8] * x * y2
					+ coefficients[9] * y3 + coefficients[10] * x3 * x
					+ coefficients[11] * x3 * y + coefficients[12] * x2 * y2
					+ coefficients[13] * x * y3 + coefficients[14] * y3 * y;
		}
		default:
			int i, nx = 0, px, py;
			double result = 0, p;
			
			// use a synchronization to avoid concurrency issues
			double[] xp = xPowers;
			double[] yp = yPowers;
			
			// The power buffers belong to this instance, so concurrent calls must not interleave
			// while filling and reading them.
			synchronized (this) { 

				xp[0] = 1;
				yp[0] = 1;
				for (i = 1; i <= degree; i++) {
					xp[i] = xp[i - 1] * x;
					yp[i] = yp[i - 1] * y;
				}
				// nx walks the coefficients in the same order fitCoefficients builds them: total
				// degree i first, then rising py.
				for (i = 0, p = 0, nx = 0; i <= degree; i++) {
					for (py = 0; py <= i; py++, nx++) {
						px = i - py;
						p = coefficients[nx] * xp[px] * yp[py];
						result += p;
					}
				}
			}
			return result;
		}
	}

	private static final double[] solveCoefficients(IlvCoordinate[] src_tie_pts,
			double[] dst_tie_pts, int degree) {
		if (src_tie_pts.length != dst_tie_pts.length)
			throw new IllegalArgumentException("Mismatched number of points");
		// With fewer points than coefficients the normal equations are singular, so that case is
		// rejected up front.
		if (src_tie_pts.length < ((degree + 2) * (degree + 1)) / 2)
			throw new IllegalArgumentException("Insufficient number of points");
		double[] p = new double[((degree + 2) * (degree + 1)) / 2];
		fitCoefficients(src_tie_pts, dst_tie_pts, degree, p);
		return p;
	}

	/**
	 * Builds the least-squares normal equations. A[r][c] sums the product of monomials r and c
	 * over all points, and b[r] sums monomial r times the target value. A is row-major, and r is
	 * try_order.
	 */
	static void fitCoefficients(IlvCoordinate[] src_tie_pts,
			double[] dst_cpts, int degree, double[] coefficients) {
		int vectorSize = coefficients.length;
		double[] A = new double[vectorSize * vectorSize];
		double[] b = new double[vectorSize * vectorSize];
		int numCoords = src_tie_pts.length;
		int try_order = 0;
		// Setup linear system A coefficients = b, where A is symmetric and b is
		// stored as a vector.
		for (int px1 = 0; px1 <= degree; px1++) {
			// Here px1 is the total degree; the monomial is x^(px1-py1) y^py1, matching the
			// evaluation order.
			for (int py1 = 0; py1 <= px1; py1++, try_order++) {
				int k = 0;
				for (int px2 = 0; px2 <= degree; px2++) {
					for (int py2 = 0; py2 <= px2; py2++, k++) {
						int l = k + try_order * vectorSize;
						A[l] = 0;
						for (int i = 0; i < numCoords; i++) {
							double x = src_tie_pts[i].x;
							double y = src_tie_pts[i].y;
							int exp = (px1 - py1) + (px2 - py2);
							double xpower = 1.0;
							for (int xp = 1; xp <= exp; xp++)
								xpower *= x;
							exp = py1 + py2;
							double ypower = 1.0;
							for (int yp = 1; yp <= exp; yp++)
								ypower *= y;
							double vb = xpower * ypower;
							A[l] += vb;
						}
					}
				}
				b[try_order] = 0;
				for (int i = 0; i < numCoords; i++) {
					double x = src_tie_pts[i].x;
					double y = src_tie_pts[i].y;
					int exp = px1 - py1;
					double xpower = 1.0;
					for (int xp = 1; xp <= exp; xp++)
						xpower *= x;
					double ypower = 1.0;
					for (int yp = 1; yp <= py1; yp++) {
						ypower *= y;
					}
					b[try_order] += xpower * ypower * dst_cpts[i];
				}
			}
		}
		solveLinearSystem(A, b, coefficients);
	}

	/*
	 * Solve the system of linear equations A * x = b for x given a symmetric,
	 * non-singular m by m matrix A and an m-dimensional vector b.
	 */
	private static void solveLinearSystem(double[] A, double[] b, double[] y) {
		// A is overwritten with its LU factors and y receives the solution. b is copied first
		// because substitution works in place.
		int N = y.length;
		int[] indx = new int[N];
		// Compute LU decomposition
		decompose(N, A, indx);
		for (int i = 0; i < N; i++)
			y[i] = b[i];
		// Forward and Backward substitution pass
		substitute(N, A, indx, y);
	}

	/**
	 * In-place LU decomposition with partial pivoting, scaled by each row's largest entry (vv).
	 * indx records the row swapped into each pivot position, and the return value is the
	 * permutation parity, true for even. A row of all zeros throws.
	 */
	private static boolean decompose(int n, double[] A, int[] indx) {
		int i, imax = 0, j, k;
		double big, sum, temp;
		double TINY = 1.0e-20;
		double[] vv = new double[n];
		boolean d = true;

		for (i = 0; i < n; i++) {
			big = 0.0;
			for (j = 0; j < n; j++)
				if ((temp = Math.abs(A[i * n + j])) > big)
					big = temp;
			if (big == 0.0)
				throw new UnsupportedOperationException("singular matrix");
			vv[i] = 1.0 / big;
		}
		for (j = 0; j < n; j++) {
			for (i = 0; i <= j - 1; i++) {
				sum = A[i * n + j];
				for (k = 0; k <= i - 1; k++)
					sum -= A[i * n + k] * A[k * n + j];
				A[i * n + j] = sum;
			}
			big = 0.0;
			imax = j;
			for (i = j; i < n; i++) {
				sum = A[i * n + j];
				for (k = 0; k <= j - 1; k++)
					sum -= A[i * n + k] * A[k * n + j];
				A[i * n + j] = sum;
				if ((temp = vv[i] * Math.abs(sum)) >= big) {
					big = temp;
					imax = i;
				}
			}
			if (j != imax) {
				for (k = 0; k < n; k++) {
					temp = A[(imax) * n + k];
					A[imax * n + k] = A[(j) * n + k];
					A[j * n + k] = temp;
				}
				d = !d;
				vv[imax] = vv[j];
			}
			indx[j] = imax;
			// A zero pivot is replaced by TINY so the decomposition can finish; substitute then
			// rejects it as singular.
			if (A[j * n + j] == 0.0)
				A[j * n + j] = TINY;

			if (j != n - 1) {
				temp = 1.0 / (A[j * n + j]);
				for (i = j + 1; i < n; i++)
					A[i * n + j] *= temp;
			}
		}
		return (d);
	}

	/**
	 * Solves in place in b using the factors from decompose: forward substitution applying indx,
	 * then back substitution.
	 */
	private static void substitute(int n, double[] A, int[] indx, double[] b) {
		int i, ii = -1, ip, j;
		double sum;

		for (i = 0; i < n; i++)
			if (Math.abs(A[i * n + i]) <= 1.0E-20)
				throw new UnsupportedOperationException("singular matrix");

		for (i = 0; i < n; i++) {
			ip = indx[i];
			sum = b[ip];
			b[ip] = b[i];
			// ii marks the first nonzero entry of the permuted b, so leading zeros are skipped in
			// the forward pass.
			if (ii != -1)
				for (j = ii; j <= i - 1; j++)
					sum -= A[i * n + j] * b[j];
			else if (sum != 0.0)
				ii = i;
			b[i] = sum;
		}

		for (i = n - 1; i >= 0; i--) {
			sum = b[i];
			if (i < n - 1)
				for (j = i + 1; j < n; j++)
					sum -= A[i * n + j] * b[j];
			b[i] = sum / A[i * n + i];
		}
	}
}
