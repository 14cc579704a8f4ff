package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;

/**
 * The <code>IlvMapAffineTransform</code> class represents an affine
 * transformation associated with a 4 by 4 matrix on 3D points of type
 * {@link ilog.views.maps.IlvCoordinate}.
 * <p>
 * The matrix is stored row by row and is represented as
 * <table align=center>
 * <tr><td>| m00 m01 m02 m03 |</td></tr>
 * <tr><td>| m10 m11 m12 m13 |</td></tr>
 * <tr><td>| m20 m21 m22 m23 |</td></tr>
 * <tr><td>| m30 m31 m32 m33 |</td></tr>
 * </table><br>The transformed coordinates are divided by the value
 * computed from the fourth row when this value is not 1.
 * @see IlvCoordinate
 * @see IlvMathTransform
 */
public class IlvMapAffineTransform implements IlvMathTransform,
                                              IlvPersistentObject {
    
    /**
     * 4 by 4 matrix, stored row by row.
     */
    private double[] matrix;

    // Is this transform identity?
    private boolean identity = false;
    
    /**
     * Creates a new <code>IlvMapAffineTransform</code> with an identity matrix.
     */
    public IlvMapAffineTransform() {
        this.matrix = new double[16];

        this.matrix[0] = 1.0;
        this.matrix[5] = 1.0;
        this.matrix[10] = 1.0;
        this.matrix[15] = 1.0;
        identity = true;
    }

    /**
     * Creates a new <code>IlvMapAffineTransform</code> for a translation.
     * @param mx the translation along the x axis.
     * @param my the translation along the y axis.
     * @param mz the translation along the z axis.
     */
    public IlvMapAffineTransform(double mx, double my, double mz) {
        this();

        this.matrix[3] = mx;
        this.matrix[7] = my;
        this.matrix[11] = mz;

        // Zero offsets still give the identity, which lets transform and getInverse take their
        // shortcuts.
        if (mx == 0.0 && my == 0.0 && mz == 0.0) {
            identity = true;
        }
        else {
            identity = false;
        }
    }

    /**
     * Creates a new <code>IlvMapAffineTransform</code> using an array
     * of doubles.
     * @param xdim the number of columns of the matrix minus one.
     * @param ydim the number of rows of the matrix minus one.
     * @param doubleArray those doubles which represent the matrix row by row,
     * its length must be (xdim + 1) * (ydim + 1).
     */
    public IlvMapAffineTransform(int xdim, int ydim, double[] doubleArray) {
        // The arguments are the highest column and row indices; after this they are counts. For
        // example, xdim = 2 and ydim = 1 mean 3 columns and 2 rows, so 6 values.
        xdim += 1;
        ydim += 1;

        if (doubleArray.length != (xdim * ydim)) {
            throw new IllegalArgumentException("Inconsistent matrix size.");
        }

        this.matrix = new double[16];

        this.matrix[0] = 1.0;
        this.matrix[5] = 1.0;
        this.matrix[10] = 1.0;
        this.matrix[15] = 1.0;

        // Values fill the top-left block row by row, and entries outside it keep their identity
        // values. With 3 columns and 2 rows, values land in matrix[0..2] and matrix[4..6], and the
        // last two rows stay 0 0 1 0 and 0 0 0 1.
        int index = 0;
        for (int i = 0; i < ydim; i++) {
            for (int j = 0; j < xdim; j++) {
                matrix[i * 4 + j] = doubleArray[index];
                index++;
            }
        }

        // The flag is only ever set here, because a new object starts with identity false.
        if ((matrix[0] == 1.0) &&
            (matrix[1] == 0.0) &&
            (matrix[2] == 0.0) &&
            (matrix[3] == 0.0) &&
            (matrix[4] == 0.0) &&
            (matrix[5] == 1.0) &&
            (matrix[6] == 0.0) &&
            (matrix[7] == 0.0) &&
            (matrix[8] == 0.0) &&
            (matrix[9] == 0.0) &&
            (matrix[10] == 1.0) &&
            (matrix[11] == 0.0) &&
            (matrix[12] == 0.0) &&
            (matrix[13] == 0.0) &&
            (matrix[14] == 0.0) &&
            (matrix[15] == 1.0)) {
            identity = true;
        }
    }

    /**
     * Constructor used internally for serialization.
     */
    public IlvMapAffineTransform(IlvInputStream input)
        throws IlvReadFileException {

        matrix = input.readDoubleArray("matrix");
    }

    /**
     * Writes the object to persistent memory.
     * @param output Outputstream
     * @exception java.io.IOException
     */
    public void write(IlvOutputStream output)
        throws IOException {
        
        output.write("matrix", matrix);
    }

    /**
     * Returns an <code>IlvMathTransform</code>
     * representing the inverse transform of this
     * <code>IlvMapAffineTransform</code>, using LU decomposition.
     * @return the inverse transform, or null if does not exists.
     */
    public IlvMathTransform getInverse() {
        if (identity) {
            // The identity is its own inverse, so this same instance is returned.
            return this;
        }

        try {
            double[] invmat = new double[16];
            double[] transposed = new double[16];
            // luDecompose overwrites its array, so it works on a copy and matrix is left
            // unchanged.
            System.arraycopy(matrix, 0, transposed, 0, transposed.length);

            int[] indx = new int[4];
            double[] col = new double[4];
            luDecompose(4, transposed, indx);

            // Each pass solves A x = e_j; the solution is column j of the inverse.
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 4; i++) {
                    col[i] = 0.0;
                }
                col[j] = 1.0;
                luSolve(4, transposed, indx, col);
                for (int i = 0; i < 4; i++) {
                    invmat[i * 4 + j] = col[i];
                }
            }

            // Building through the array constructor recomputes the identity flag from the result.
            return new IlvMapAffineTransform(3, 3, invmat);
        }
        catch (UnsupportedOperationException e) {
            // matrix is not invertible
            return null;
        }
    }

    /**
     * Returns the matrix value at column <code>i</code> and row <code>j</code>.
     */
    public double getValue(int i, int j) {
        // i is the column and j the row, so getValue(3, 0) is matrix[3], the translation along x.
        return matrix[i + j * 4]; 
    }
    
    /**
     * Returns the dimension of the source point.
     */
    public int getSourceDimension() {
        return 3;
    }

    /**
     * Returns the dimension of the target point.
     */
    public int getTargetDimension() {
        return 3;
    }

    /**
     * Indicates whether this transform is identity.
     * @return <code>true</code> if this is an identity transform or
     *                          <code>false</code> otherwise.
     */
    public boolean isIdentity() {
        return identity;
    }

    /**
     * Concatenates the <code>IlvMapAffineTransform</code> passed in parameter.
     * @param transform the transform to add.
     */
    public void concatenate(IlvMapAffineTransform transform) {
        // An identity argument leaves the matrix unchanged. Otherwise the flag is cleared up
        // front, even if the product turns out to be the identity.
        if (transform.isIdentity()) {
            return;
        }
        identity = false;

        double[] temp = new double[16];

        double tmp;
        // The sum multiplies row i of the argument by column j of this matrix, so the result is
        // transform times this: a point is mapped by this transform first, then by the argument.
        // For example, a translation by 1 in x followed by an argument scaling x by 2 maps x = 3
        // to (3 + 1) * 2 = 8.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tmp = 0.0;
                for (int k = 0; k < 4; k++) {
                    tmp += transform.getValue(k, i) * this.getValue(j, k);
                }
                temp[j + i * 4] = tmp;
            }
        }

        // The product is built in a temporary array because every entry reads the old matrix;
        // writing into matrix directly would mix old and new values.
        System.arraycopy(temp, 0, matrix, 0, temp.length);
    }

    /**
     * Transforms the coordinate passed in parameter.
     * @param point the point to transform.
     * @param transformedPt the transformed point returned, a new point
     * will be created if parameter is null.
     * @return the transformed point.
     */
    @Override
    public IlvCoordinate transform(IlvCoordinate point,
                                IlvCoordinate transformedPt)
        throws IlvCoordinateTransformationException {

        if (transformedPt == null) {
             transformedPt = new IlvCoordinate();
        }

        if (identity) {
            transformedPt.x = point.x;
            transformedPt.y = point.y;
            transformedPt.z = point.z;
            return transformedPt;
        }

        // All coordinates are read into locals before any is written, so point and transformedPt
        // may be the same object.
        double vx = point.x;
        double vy = point.y;
        double vz = point.z;

        transformedPt.x =
            (this.matrix[0] * vx) + (this.matrix[1] * vy) +
            (this.matrix[2] * vz) + (this.matrix[3]);
        transformedPt.y =
            (this.matrix[4] * vx) + (this.matrix[5] * vy) +
            (this.matrix[6] * vz) + (this.matrix[7]);
        transformedPt.z =
            (this.matrix[8] * vx) + (this.matrix[9] * vy) +
            (this.matrix[10]* vz) + (this.matrix[11]);

        // k is the homogeneous weight from the fourth row. The division is skipped when k is
        // exactly 1, as it is for a fourth row of 0 0 0 1. A weight of 0 gives infinite or NaN
        // coordinates; no exception is thrown.
        double k =
            (this.matrix[12] * vx) + (this.matrix[13] * vy) +
            (this.matrix[14] * vz) + (this.matrix[15]);

        if (k != 1.0) {
            transformedPt.x /= k;
            transformedPt.y /= k;
            transformedPt.z /= k;
        }

        return transformedPt;
    }

    // Print the matrix for debugging purposes.
    final void printMatrix() {
        for (int i = 0; i < 4; i++) {
            System.err.print("| ");
            for (int j = 0; j < 4; j++) {
                // getValue takes the column first, so j walks along row i; the float cast shortens
                // the printed values.
                System.err.print((float) this.getValue(j, i));
                if (j != 3) {
                    System.err.print(" ; ");
                }
            }
            System.err.println(" |");
        }
    }

    /**
     * Transforms an array of coordinates.
     * @param srcPts input array to transform.
     * @param destPts transformed points, a new array will be created if
     * null.
     * @return the transformed coordinates.
     */
    @Override
    public IlvCoordinate[] transform(IlvCoordinate[] srcPts,
                                IlvCoordinate[] destPts)
        throws IlvCoordinateTransformationException {

        // A null entry in destPts makes transform allocate a new point. A destPts shorter than
        // srcPts fails with ArrayIndexOutOfBoundsException.
        if (destPts == null) {
            destPts = new IlvCoordinate[srcPts.length];
        }

        for (int i = 0; i < srcPts.length; i++) {
            destPts[i] = transform(srcPts[i], destPts[i]);
        }

        return destPts;
    }

    /* LU decomposition of an n by n matrix with partial pivoting.  The
     * matrix is overwritten by the LU decomposition.  The row permutation
     * is stored in permute and can be used to solve linear systems (see
     * luSolve).  Returns true if the number of row exchanges is even.
     */
    private static boolean luDecompose(int n, double[] a, int[] permute) {
        boolean even = true;

        double[] work = new double[n];
        int i, j, k, amax = 0;
        double big, tmp1, tmp2;

        // work holds the reciprocal of the largest absolute value in each row, so pivots are
        // chosen by their size relative to their own row.
        for (i = 0; i < n; i++) {
            big = 0.0;
            for (j = 0; j < n; j++) {
                tmp1 = Math.abs(a[i * n + j]);
                if (tmp1 > big) {
                    big = tmp1;
                }
            }

            if (big == 0.0) {
                // A row of all zeros makes the matrix singular; getInverse catches this exception
                // and returns null.
                throw new UnsupportedOperationException("singular matrix");
            }

            work[i] = 1.0 / big;
        }

        // Crout's method, column by column: entries on and above the diagonal become U, entries
        // below are divided by the pivot and become L, whose unit diagonal is not stored.
        for (j = 0; j < n; j++) {
            for (i = 0; i <= j-1; i++) {
                tmp2 = a[i * n + j];
                for (k = 0; k <= i-1; k++) {
                    tmp2 -= a[i * n + k] * a[k * n + j];
                }
                a[i * n + j] = tmp2;
            }

            big=0.0;
            amax = j;
            for (i = j; i < n; i++) {
                tmp2 = a[i * n + j];
                for (k = 0; k <= j-1; k++) {
                    tmp2 -= a[i * n + k] * a[k * n + j];
                }
                a[i * n + j] = tmp2;
                if ((tmp1 = work[i] * Math.abs(tmp2)) >= big) {
                    big = tmp1;
                    amax = i;
                }
            }

            if (j != amax) {
                for (k = 0; k < n; k++) {
                    tmp1 = a[amax * n + k];
                    a[amax * n + k] = a[j * n + k];
                    a[j * n + k] = tmp1;
                }
                even = !even;
                work[amax] = work[j];
            }

            // permute[j] is the row swapped with row j at step j; luSolve replays the swaps in the
            // same order.
            permute[j] = amax;

            if (a[j * n + j] == 0.0) {
                // A zero pivot is replaced by 1.0e-20 so the scaling below does not divide by
                // zero; luSolve rejects pivots of that size, so such a matrix still ends up
                // reported as singular.
                a[j * n + j] = 1.0e-20;
            }

            if (j != (n - 1)) {
                tmp1 = 1.0 / (a[j * n + j]);
                for (i = j + 1; i < n; i++) {
                    a[i * n + j] *= tmp1;
                }
            }
        }

        return even;
    }

    /* Solve the system LUx=b, where LU is a decomposition produced by
     * luDecompose and permute, and b is the right hand side.  a and
     * permute are input; b is overwritten by the solution x.
     */
    private static void luSolve(int n,  double[] a,
                               int[] permute, double[] b) {
        int i, j, ip, ii = -1;
        double tmp2 = 0.0;

        // Pivots at or below 1.0e-20, including those set by luDecompose for zero pivots, make the
        // system unsolvable.
        for (j = 0; j < n; j++)
            if (Math.abs(a[j * n + j]) <= 1.0e-20) {
                throw new UnsupportedOperationException("singular matrix");
            }

        // Forward substitution with L, undoing the row swaps on b as it goes. ii is the first
        // index holding a nonzero value; the sums start there, so leading zeros of b are skipped.
        for (i = 0; i < n; i++) {
            ip = permute[i];
            tmp2 = b[ip];
            b[ip] = b[i];
            if (ii != -1) {
                for (j = ii; j <= (i - 1); j++) 
                    tmp2 -= a[i * n + j] * b[j];
            }
            else if (tmp2 != 0.0) {
                ii = i;
            }

            b[i] = tmp2;
        }

        // Back substitution with U, from the last row up.
        for (i = n-1; i >= 0; i--) {
            tmp2 = b[i];
            if (i < (n - 1)) {
                for (j = i + 1; j < n; j++) {
                    tmp2 -= a[i * n + j] * b[j];
                }
            }
            b[i] = tmp2 / a[i * n + i];
        }
    }

}
