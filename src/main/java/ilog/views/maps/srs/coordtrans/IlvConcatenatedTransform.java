package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;

/**
 * Class implementing a concatenated transform, which applies successive
 * transforms to the input coordinate.
 * 
 * @see IlvCoordinateTransformation
 */
public class IlvConcatenatedTransform implements IlvMathTransform,
        IlvPersistentObject {

    /**
     * Creates a new concatenated transform.
     * 
     * @param mts
     *            an array of successive transforms to be applied in the given
     *            order
     */
    public IlvConcatenatedTransform(IlvMathTransform mts[]) {
        // The array is copied so that later changes to the caller's array do not alter this chain.
        transforms = new IlvMathTransform[mts.length];
        System.arraycopy(mts, 0, transforms, 0, mts.length);
    }

    /**
     * Creates a new concatenated transform.
     * 
     * @param istr
     *            the input stream from which this math transform is being read
     * @exception IlvReadFileException
     *                if an error occurs while reading from the input stream
     */
    public IlvConcatenatedTransform(IlvInputStream istr)
            throws IlvReadFileException {
        // Every element read must be a math transform, or the cast throws.
        IlvPersistentObject[] mts = istr.readPersistentObjects("mt");
        transforms = new IlvMathTransform[mts.length];
        for (int i = 0; i < transforms.length; i++) {
            transforms[i] = (IlvMathTransform) mts[i];
        }
    }

    /**
     * Every chained transform must also be persistent, or the cast below throws a
     * ClassCastException.
     */
    public void write(IlvOutputStream ostr) throws IOException {
        IlvPersistentObject[] tmp = new IlvPersistentObject[transforms.length];
        for (int i = 0; i < transforms.length; i++) {
            tmp[i] = (IlvPersistentObject) transforms[i];
        }
        ostr.write("mt", tmp);
    }

    /**
     * Gets the dimension of input points.
     * 
     * @return the dimension of input points
     */
    public int getSourceDimension() {
        // An empty chain throws ArrayIndexOutOfBoundsException here and in transform().
        return transforms[0].getSourceDimension();
    }

    /**
     * Gets the dimension of output points.
     * 
     * @return the dimension of output points
     */
    public int getTargetDimension() {
        return transforms[transforms.length - 1].getTargetDimension();
    }

    /**
     * Transforms a coordinate point.
     * 
     * @param ptSrc
     *            the coordinate point to be transformed
     * @param ptDst
     *            coordinate that stores the result of the transformation, or
     *            null
     * @return the transformed coordinate.
     * @exception IlvCoordinateTransformationException
     *                if the point cannot be transformed
     */
    public IlvCoordinate transform(IlvCoordinate ptSrc, IlvCoordinate ptDst)
            throws IlvCoordinateTransformationException {
        // All steps except the last write into fresh coordinates, so ptSrc is never modified and
        // only the final step writes into ptDst.
        int tlen = transforms.length - 1;
        IlvCoordinate tmp = ptSrc;
        for (int i = 0; i < tlen; i++) {
            tmp = transforms[i].transform(tmp, null);
        }
        IlvMathTransform transform = transforms[transforms.length - 1];
        if (ptDst == null) {
            ptDst = new IlvCoordinate();
        }
        ptDst = transform.transform(tmp, ptDst);
        return ptDst;
    }

    /**
     * Transforms a series of coordinate points.
     * 
     * @param ptSrc
     *            an array containing the source point coordinates
     * @param ptDst
     *            an array into which the transformed coordinate values are
     *            returned, or null
     * @return the coordinate array into which the transformed point coordinates
     *         were returned
     * @exception IlvCoordinateTransformationException
     *                if the point cannot be transformed
     * @see IlvMathTransform#transform
     */
    public IlvCoordinate[] transform(IlvCoordinate[] ptSrc,
            IlvCoordinate[] ptDst)
            throws IlvCoordinateTransformationException {
        int n = ptSrc.length;
        if (ptDst == null) {
            ptDst = new IlvCoordinate[n];
        }
        for (int i = 0; i < n; i++) {
            ptDst[i] = transform(ptSrc[i], ptDst[i]);
        }
        return ptDst;
    }

    /**
     * Returns the inverse of this transform.
     */
    public IlvMathTransform getInverse() {
        int n = transforms.length;
        IlvMathTransform[] result = new IlvMathTransform[n];
        for (int i = 0; i < n; i++) {
            // The inverse applies the inverted steps in reverse order.
            result[n - i - 1] = transforms[i].getInverse();
        }
        return new IlvConcatenatedTransform(result);
    }

    /**
     * Returns false, as this transform is never considered an identity
     * transform.
     */
    public boolean isIdentity() {
        return false;
    }

    private IlvMathTransform[] transforms;

}
