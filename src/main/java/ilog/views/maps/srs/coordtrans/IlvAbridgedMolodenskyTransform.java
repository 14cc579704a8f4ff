package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.io.IOException;

/**
 * Class implementing the Abridged Molodensky Transform, which is used to
 * shift coordinates between different horizontal datums.
 * 
 * <P>
 * The shift is applied through WGS 84, using the three translation
 * parameters of the horizontal shift datums of the source and target
 * geographic coordinate systems.
 * 
 * @see IlvCoordinateTransformation
 */
public class IlvAbridgedMolodenskyTransform implements IlvMathTransform,
        IlvPersistentObject {

    /**
     * The forward flag. True if forward transform, false if inverse transform
     */
    private boolean forward;

    /**
     * The source geographic coordinate system
     */
    IlvGeographicCoordinateSystem source;

    /**
     * The target geographic coordinate system
     */
    IlvGeographicCoordinateSystem target;

    /**
     * Creates a new abridged molodensky concatenated transform.
     * 
     * @param from
     *            the source geographic coordinate system
     * @param to
     *            the target geographic coordinate system
     * 
     */
    static IlvMathTransform createConcatenated(
            IlvGeographicCoordinateSystem from,
            IlvGeographicCoordinateSystem to) {
        // The pair routes a point from the source datum to the WGS 84 kernel system and then, as
        // an inverse step, from the kernel system to the target datum.
        IlvAbridgedMolodenskyTransform ts[] = {
                new IlvAbridgedMolodenskyTransform(from),
                new IlvAbridgedMolodenskyTransform(to, IlvGeographicCoordinateSystem.KERNEL,
                        false) };
        return new IlvConcatenatedTransform(ts);
    }

    /**
     * Creates a new abridged molodensky transform.
     * 
     * @param pSrc
     *            the source geographic coordinate system
     */
    public IlvAbridgedMolodenskyTransform(IlvGeographicCoordinateSystem pSrc) {
        // The single-argument form always shifts towards the kernel geographic system in the
        // forward direction.
        this(pSrc, IlvGeographicCoordinateSystem.KERNEL, true);
    }

    /**
     * Creates a new abridged molodensky transform.
     * 
     * @param pSrc
     *            the source geographic coordinate system
     * @param pTrg
     *            the target geographic coordinate system
     * @param pForward
     *            the forward flag (true for forward transformation, false for
     *            inverse transformation)
     * @see #getInverse
     */
    IlvAbridgedMolodenskyTransform(IlvGeographicCoordinateSystem pSrc,
            IlvGeographicCoordinateSystem pTrg, boolean pForward) {
        source = pSrc;
        target = pTrg;
        forward = pForward;
    }

    /**
     * Reads an abridged molodensky transform from an input stream.
     * 
     * @param istr
     *            the input stream from which to read the object
     * @exception IlvReadFileException
     *                if an error occurs while reading
     */
    public IlvAbridgedMolodenskyTransform(IlvInputStream istr)
            throws IlvReadFileException {
        // Source and target are read leniently: a failure to read either leaves it null rather
        // than aborting the whole read, so later calls can fail on a null system.
        forward = istr.readBoolean("forward");
        try {
            source = (IlvGeographicCoordinateSystem) istr.readPersistentObject("source");
        } catch (IlvReadFileException ex) {
            source = null;
        }
        try {
            this.target = (IlvGeographicCoordinateSystem) istr.readPersistentObject("target");
        } catch (IlvReadFileException ex) {
            this.target = null;
        }
    }

    /**
     * Writes the transform data to an output stream.
     * 
     * @param ostr
     *            the output stream to which to write the object
     * @exception IOException
     *                if an error occurs while writing
     */
    public void write(IlvOutputStream ostr) throws IOException {
        ostr.write("forward", forward);
        ostr.write("source", source);
        ostr.write("target", target);
    }

    /**
     * Gets the dimension of input points.
     * 
     * @return the dimension of input points
     */
    public int getSourceDimension() {
        // In the inverse direction the roles of source and target swap, so the dimensions swap
        // with them.
        return forward ? source.getDimension() : target.getDimension();
    }

    /**
     * Gets the dimension of output points.
     * 
     * @return the dimension of output points
     */
    public int getTargetDimension() {
        return forward ? target.getDimension() : source.getDimension();
    }

    /**
     * Returns false as the result is never identity.
     */
    public boolean isIdentity() {
        return false;
    }

    /**
     * Returns the inverse of this transform. The returned transform transforms
     * coordinates from the target geographic coordinate system to the source
     * geographic coordinate system.
     */
    public IlvMathTransform getInverse() {
        // Source and target keep their places and only the flag flips, since transform() already
        // swaps the roles when the flag is false.
        return new IlvAbridgedMolodenskyTransform(source, target, !forward);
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
        if (ptDst == null) {
            ptDst = new IlvCoordinate();
        }
        // The local copy shadows the field, so the direction used below is fixed for this call.
        boolean forward = this.forward;
        final IlvGeographicCoordinateSystem pSource = forward ? source : target;
        final IlvGeographicCoordinateSystem pTarget = forward ? target : source;

        final int srcDim = pSource.getDimension();
        final int trgDim = pTarget.getDimension();

        // Elevation is carried through only when both systems are three-dimensional; otherwise z
        // is copied unchanged and never shifted.
        final boolean hasElevation = (srcDim > 2) && (trgDim > 2);

        // Units are converted to kernel units first because applyDatumShift works on radians and
        // meters.
        ptDst.x = pSource.getUnit(0).toKernel(ptSrc.x);
        ptDst.y = pSource.getUnit(1).toKernel(ptSrc.y);

        if (hasElevation) {
            ptDst.z = pSource.getUnit(2).toKernel(ptSrc.z);
        } else {
            ptDst.z = ptSrc.z;
        }

        // Apply datum shift between pSource
        // and geocentric WGS 84
        if (!pSource.getDatum().equivalent(IlvHorizontalShiftDatum.WGS84)) {
            applyDatumShift((IlvHorizontalShiftDatum) pSource.getDatum(), ptDst,
                    ptDst, forward, hasElevation);
        }
        // Apply datum shift
        // between geocentric WGS 84 and pTarget
        if (!pTarget.getDatum().equivalent(IlvHorizontalShiftDatum.WGS84)) {
            applyDatumShift((IlvHorizontalShiftDatum) pTarget.getDatum(), ptDst,
                    ptDst, forward, hasElevation);
        }

        // Results are converted from kernel units back to the target units only after both shifts
        // are applied.
        ptDst.x = pTarget.getUnit(0).fromKernel(ptDst.x);
        ptDst.y = pTarget.getUnit(1).fromKernel(ptDst.y);
        if (hasElevation) {
            ptDst.z = pTarget.getUnit(2).fromKernel(ptDst.z);
        }

        return ptDst;
    }

    /**
     * Transforms a series of coordinate points.
     * 
     * @param ptSrc
     *            an array containing the source point coordinates.
     * @param ptDst
     *            an array into which the transformed coordinate values are
     *            returned, or null
     * @return the coordinate array into which the transformed point coordinates
     *         were returned.
     * @exception IlvCoordinateTransformationException
     *                if the point cannot be transformed
     * @see IlvMathTransform#transform
     */
    public IlvCoordinate[] transform(IlvCoordinate[] ptSrc,
            IlvCoordinate[] ptDst)
            throws IlvCoordinateTransformationException {
        // With a null destination array each slot starts as null, so transform() allocates a fresh
        // coordinate per point.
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
     * Apply a datum shift on a point, who must contain longitude, latitude and
     * altitude (in radians and meters), relative to the supplied datum. If
     * forward is true, the datum shift is applied in the forward direction (to
     * WGS 84); otherwise in the opposite direction. If hasElevation is true,
     * the input point contains elevation information. The input point can also
     * be edited.
     */
    private void applyDatumShift(IlvHorizontalShiftDatum Source,
            IlvCoordinate ptSrc, IlvCoordinate ptDst, boolean forward,
            boolean hasElevation) {
        // From the Shift Datum,
        // extract necessary parameters and compute other parameters
        IlvHorizontalDatum Target = IlvHorizontalShiftDatum.WGS84;
        // Flattening is derived from the squared eccentricity as f = 1 - sqrt(1 - e^2); for
        // example e^2 = 0.0066944 gives f of about 0.0033528.
        double a_src = Source.getEllipsoid().getA();
        double f_src = 1.0 - Math.sqrt(1.0 - Source.getEllipsoid().getES());
        double es_src = Source.getEllipsoid().getES();
        double a_trg = Target.getEllipsoid().getA();
        double f_trg = 1.0 - Math.sqrt(1.0 - Target.getEllipsoid().getES());
        // Despite its name this is 1 - f of the source ellipsoid, the factor used in the dlat and
        // dh terms.
        double f_mean = 1.0 - f_src;
        double delta_a = a_trg - a_src;
        double delta_f = f_trg - f_src;
        double dx = Source.getDX();
        double dy = Source.getDY();
        double dz = Source.getDZ();
        // From geographic coordinates, compute parameters
        // that are functions of the geographic coordinate and
        // major axis / flattening parameters
        double sinlat = Math.sin(ptSrc.y);
        double coslat = Math.cos(ptSrc.y);
        double sinlon = Math.sin(ptSrc.x);
        double coslon = Math.cos(ptSrc.x);
        // w2 = 1 - e^2 sin^2(lat); at the equator it equals 1, so n equals the semi-major axis a.
        double w2 = 1.0 - es_src * sinlat * sinlat;
        double sqrt_w2 = Math.sqrt(w2);
        // East-West Radius of curvature
        double n = a_src / sqrt_w2;
        // North-South Radius of curvature
        double m = (a_src * (1.0 - es_src)) / (sqrt_w2 * w2);

        // Compute delta coordinates
        double dlon = (-dx * sinlon + dy * coslon) / ((n + ptSrc.z) * coslat);
        double dlat = (-dx * sinlat * coslon - dy * sinlat * sinlon + dz
                * coslat
                + (delta_a / a_src) * (n) * es_src * sinlat * coslat + (delta_f * (m
                / f_mean + n * f_mean))
                * sinlat * coslat) / (m + ptSrc.z);
        double dh = dx * coslat * coslon + dy * coslat * sinlon + dz * sinlat
                - delta_a * a_src / n
                + delta_f * f_mean * n * sinlat * sinlat;

        // Add delta to source coordinates
        if (forward) {
            ptDst.x = ptSrc.x + dlon;
            ptDst.y = ptSrc.y + dlat;
            if (hasElevation) {
                ptDst.z = (ptSrc.z + dh);
            }
        } else // Subtract delta from source coordinates
        {
            ptDst.x = ptSrc.x - dlon;
            ptDst.y = ptSrc.y - dlat;
            if (hasElevation) {
                ptDst.z = (ptSrc.z - dh);
            }
        }
    }

}
