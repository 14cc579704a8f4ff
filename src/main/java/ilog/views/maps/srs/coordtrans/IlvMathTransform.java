package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;

/**
 * A mathematical transform between two coordinate spaces, as used by
 * <code>IlvCoordinateTransformation</code>.
 */
public interface IlvMathTransform
{
    /**
     * Transforms a coordinate.
     * @param point the point to transform
     * @param transformedPt the transformed point returned, a new point
     * is created if the parameter is null.
     * @return the transformed point
     */
    IlvCoordinate transform(IlvCoordinate point, IlvCoordinate transformedPt)
        throws IlvCoordinateTransformationException;

    /**
     * Transforms an array of coordinates.
     * @param srcPts input array to transform
     * @param destPts transformed points, a new array is created if null
     * @return the transformed coordinates
     */
    IlvCoordinate[] transform(IlvCoordinate[] srcPts, IlvCoordinate[] destPts)
        throws IlvCoordinateTransformationException;

    /**
     * Returns the inverse of this transform.
     */
    IlvMathTransform getInverse();

    /**
     * Returns the dimension of the source coordinates.
     */
    int getSourceDimension();

    /**
     * Returns the dimension of the target coordinates.
     */
    int getTargetDimension();

    /**
     * Returns true if this transform leaves the coordinates unchanged.
     */
    boolean isIdentity();
}
