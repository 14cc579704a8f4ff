package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;

/**
 * This class implements a coordinate transformation between two given
 * coordinate systems.
 * 
 * A coordinate transformation can be defined by its source and target
 * coordinate systems, and some math transform. There are two ways to construct
 * a coordinate transformation: either you can supply the transform yourself, or
 * you can ask for it to be constructed with {@link #CreateTransformation}.
 */
public class IlvCoordinateTransformation implements IlvPersistentObject {

    /**
     * Creates a coordinate transformation.
     * 
     * @param cssrc
     *            the source coordinate system
     * @param ctrg
     *            the target coordinate system
     * @param trans
     *            the transformation between the source and the target
     *            coordinate system
     */
    public IlvCoordinateTransformation(IlvCoordinateSystem cssrc,
            IlvCoordinateSystem ctrg, IlvMathTransform trans) {
        sourceCS = cssrc;
        targetCS = ctrg;
        transform = trans;

        // A missing system on either side turns this into an identity transformation between the
        // one known system and itself, and the supplied transform is discarded.
        if (cssrc == null) {
            sourceCS = ctrg;
            transform = identityTransform;
        }
        if (ctrg == null) {
            targetCS = cssrc;
            transform = identityTransform;
        }
    }

    protected IlvCoordinateTransformation(IlvCoordinateSystem p1,
            IlvCoordinateSystem p2) {
        this(p1, p2, null);
    }

    /**
     * Reads a coordinate transformation from an input stream.
     * 
     * @param istr
     *            the input stream from which to read the object
     * @exception IlvReadFileException
     *                if an error occurs while reading
     */
    public IlvCoordinateTransformation(IlvInputStream istr)
            throws IlvReadFileException {
        sourceCS = (IlvCoordinateSystem) istr.readPersistentObject("sourceCS");
        targetCS = (IlvCoordinateSystem) istr.readPersistentObject("targetCS");
        // Only subclasses may omit the transform field; for this class a missing transform is a
        // read error.
        try {
            transform = (IlvMathTransform) istr.readPersistentObject("transform");
        } catch (IlvFieldNotFoundException e) {
            // derived classes may not write transform
            if (getClass() != IlvCoordinateTransformation.class) {
                transform = null;
            } else {
                throw new IlvReadFileException("Incomplete class definition");
            }
        }
    }

    /**
     * Writes the coordinate transformation to an output stream.
     * 
     * @param ostr
     *            the output stream to which to write the object
     * @exception IOException
     *                if an error occurs while writing
     */
    public void write(IlvOutputStream ostr) throws IOException {
        ostr.write("sourceCS", getSourceCS());
        ostr.write("targetCS", getTargetCS());
        IlvMathTransform t = getTransform();
        if (t != null) {
            if (!(t instanceof IlvPersistentObject)) {
                throw new IOException("attempt to write a non persistent object");
            } else {
                ostr.write("transform", (IlvPersistentObject) t);
            }
        }
    }

    /**
     * Returns the source coordinate system of the coordinate transformation.
     * 
     * @return the source coordinate system
     */
    public IlvCoordinateSystem getSourceCS() {
        return sourceCS;
    }

    /**
     * Returns the target coordinate system of the coordinate transformation.
     * 
     * @return the target coordinate system
     */
    public IlvCoordinateSystem getTargetCS() {
        return targetCS;
    }

    /**
     * Returns the math transform of the coordinate transformation.
     * 
     * @return the math transform
     */
    public IlvMathTransform getTransform() {
        return transform;
    }

    /**
     * Applies a coordinate transformation to a coordinate point. The input and
     * output points must be in the source and target coordinate systems
     * respectively.
     * 
     * @param ptSrc
     *            the source coordinate point to be transformed
     * @param ptDst
     *            coordinate that stores the result of the transformation, or
     *            null
     * @return the transformed coordinate.
     * @exception IlvCoordinateTransformationException
     *                if the point cannot be transformed
     */
    public IlvCoordinate transform(IlvCoordinate ptSrc, IlvCoordinate ptDst)
            throws IlvCoordinateTransformationException {
        // A null transform, allowed for subclasses, makes this call throw NullPointerException.
        return transform.transform(ptSrc, ptDst);
    }

    /**
     * Transforms a series of coordinate points.
     * 
     * @param ptSrc
     *            an array containing the source point coordinates
     * @param ptDst
     *            an array into which the transformed coordinate values are
     *            returned, or null
     * @see IlvMathTransform#transform
     */
    public IlvCoordinate[] transform(IlvCoordinate[] ptSrc,
            IlvCoordinate[] ptDst)
            throws IlvCoordinateTransformationException {
        return transform.transform(ptSrc, ptDst);
    }

    /**
     * Returns the inverse of this coordinate transformation.
     */
    public IlvCoordinateTransformation getInverse() {
        return new IlvCoordinateTransformation(targetCS, sourceCS,
                transform.getInverse());
    }

    /**
     * Creates a new coordinate transformation between two coordinate systems.
     * 
     * @param cssrc
     *            the source coordinate system
     * @param ctrg
     *            the target coordinate system
     * @return the coordinate transformation between the source coordinate
     *         system and the target coordinate system
     */
    public static IlvCoordinateTransformation CreateTransformation(
            IlvCoordinateSystem cssrc, IlvCoordinateSystem ctrg) {
        IlvMathTransform mt = createMathTransform(cssrc, ctrg);
        if (mt != null) {
            return new IlvCoordinateTransformation(cssrc, ctrg, mt);
        }
        // Returns null when no rule below matches the pair of coordinate system kinds.
        return null;
    }

    static IlvMathTransform createMathTransform(IlvCoordinateSystem p1,
            IlvCoordinateSystem p2) {
        // A null system on either side yields the shared identity transform.
        if ((p1 == null) || (p2 == null)) {
            return identityTransform;
        }
        IlvMathTransform trf;
        trf = null;
        IlvMapAffineTransform atrg;
        // geocentric to geocentric
        if ((p1 instanceof IlvGeocentricCoordinateSystem)
                && (p2 instanceof IlvGeocentricCoordinateSystem)) {
            atrg = toKernelScaleTransform(p1);
            IlvHorizontalDatum hd = ((IlvGeocentricCoordinateSystem) p1).getHorizontalDatum();
            if (!hd.equivalent(IlvHorizontalShiftDatum.WGS84)) {
                DatumConversionParameters dp = null;
                // The conversion parameters live in one shared static object, so filling it and
                // building the matrix must happen under one lock.
                synchronized (datumParameters) {
                    dp = toConversionParameters(hd);
                    double[] m = buildAffineMatrix(dp, false);
                    IlvMapAffineTransform tmpT = new IlvMapAffineTransform(3,
                            3, m);
                    atrg.concatenate(tmpT);
                }
            }
            hd = ((IlvGeocentricCoordinateSystem) p2).getHorizontalDatum();
            if (!hd.equivalent(IlvHorizontalShiftDatum.WGS84)) {
                synchronized (datumParameters) {
                    DatumConversionParameters dp = null;
                    dp = toConversionParameters(hd);
                    // True negates the off-diagonal terms, inverting the small-rotation matrix and
                    // the translation to shift from WGS 84 towards p2.
                    double[] m = buildAffineMatrix(dp, true);
                    IlvMapAffineTransform tmpT = new IlvMapAffineTransform(3,
                            3, m);
                    atrg.concatenate(tmpT);
                }
            }
            atrg.concatenate(fromKernelScaleTransform(p2));
            trf = atrg;
        } // geocentric to geographic
        else if ((p1 instanceof IlvGeocentricCoordinateSystem)
                && (p2 instanceof IlvGeographicCoordinateSystem)) {

            // The role of 7.0 is not shown here; it is passed unchanged to the conversion.
            trf = new IlvGeocentricTransform.GeocentricEllipsoidal(
                    (IlvGeocentricCoordinateSystem) p1,
                    (IlvGeographicCoordinateSystem) p2, 7.0);
        } //geocentric to projected
        else if ((p1 instanceof IlvGeocentricCoordinateSystem)
                && (p2 instanceof IlvProjectedCoordinateSystem)) {
            IlvProjectedCoordinateSystem pcs2 = (IlvProjectedCoordinateSystem) p2;
            IlvMathTransform[] ts = new IlvMathTransform[2];
            ts[0] = createMathTransform(p1, pcs2.getGeographicCoordinateSystem());
            ts[1] = new IlvProjectionTransform(pcs2);
            trf = new IlvConcatenatedTransform(ts);
        } // geographic to geocentric
        else if ((p1 instanceof IlvGeographicCoordinateSystem)
                && (p2 instanceof IlvGeocentricCoordinateSystem)) {

            trf = new IlvGeocentricTransform.EllipsoidalGeocentric(
                    (IlvGeographicCoordinateSystem) p1,
                    (IlvGeocentricCoordinateSystem) p2);
        } // geographic to geographic
        else if ((p1 instanceof IlvGeographicCoordinateSystem)
                && (p2 instanceof IlvGeographicCoordinateSystem)) {
            IlvGeographicCoordinateSystem gcs1 = (IlvGeographicCoordinateSystem) p1;
            IlvGeographicCoordinateSystem gcs2 = (IlvGeographicCoordinateSystem) p2;
            // Since both datums are already checked as non-null, the inner null checks never hold;
            // the Molodensky path is taken only when both datums exist and differ.
            if ((gcs1.getDatum() != null) && (gcs2.getDatum() != null)
                    && ((gcs1.getDatum() == null)
                            || (gcs2.getDatum() == null)
                            || !gcs1.getDatum().equivalent(gcs2.getDatum()))) {

                trf = IlvAbridgedMolodenskyTransform.createConcatenated(
                        gcs1, gcs2);

            } else {

                // With the same datum, or a missing one, only the unit scaling and any prime
                // meridian offset are applied.
                atrg = toKernelScaleTransform(p1);
                IlvMapAffineTransform atmp = longitudeOffsetTransform(gcs1.getPrimeMeridian(),
                        gcs2.getPrimeMeridian());
                if (atmp != null) {
                    atrg.concatenate(atmp);
                }
                atrg.concatenate(fromKernelScaleTransform(p2));
                trf = atrg;
            }
        } //geographical to projected
        else if ((p1 instanceof IlvGeographicCoordinateSystem)
                && (p2 instanceof IlvProjectedCoordinateSystem)) {
            IlvProjectedCoordinateSystem pcs2 = (IlvProjectedCoordinateSystem) p2;
            IlvMathTransform[] ts = new IlvMathTransform[2];
            ts[0] = createMathTransform(p1, pcs2.getGeographicCoordinateSystem());
            ts[1] = new IlvProjectionTransform(pcs2);
            trf = new IlvConcatenatedTransform(ts);
        } //projected to geocentric
        else if ((p1 instanceof IlvProjectedCoordinateSystem)
                && (p2 instanceof IlvGeocentricCoordinateSystem)) {
            IlvProjectedCoordinateSystem pcs1 = (IlvProjectedCoordinateSystem) p1;
            IlvMathTransform[] ts = new IlvMathTransform[2];
            ts[0] = new IlvProjectionTransform(pcs1, false);
            ts[1] = createMathTransform(pcs1.getGeographicCoordinateSystem(),
                    p2);
            trf = new IlvConcatenatedTransform(ts);
        } //projected to geographic
        else if ((p1 instanceof IlvProjectedCoordinateSystem)
                && (p2 instanceof IlvGeographicCoordinateSystem)) {
            IlvProjectedCoordinateSystem pcs1 = (IlvProjectedCoordinateSystem) p1;
            IlvMathTransform[] ts = new IlvMathTransform[2];
            ts[0] = new IlvProjectionTransform(pcs1, false);
            ts[1] = createMathTransform(pcs1.getGeographicCoordinateSystem(),
                    p2);
            trf = new IlvConcatenatedTransform(ts);
        } // projected to projected
        else if ((p1 instanceof IlvProjectedCoordinateSystem)
                && (p2 instanceof IlvProjectedCoordinateSystem)) {
            IlvProjectedCoordinateSystem pcs1 = (IlvProjectedCoordinateSystem) p1;
            IlvProjectedCoordinateSystem pcs2 = (IlvProjectedCoordinateSystem) p2;
            IlvMathTransform[] ts = new IlvMathTransform[3];
            ts[0] = new IlvProjectionTransform(pcs1, false);
            ts[1] = createMathTransform(pcs1.getGeographicCoordinateSystem(),
                    pcs2.getGeographicCoordinateSystem());
            ts[2] = new IlvProjectionTransform(pcs2);
            trf = new IlvConcatenatedTransform(ts);
        }
        return trf;
    }

    private static DatumConversionParameters toConversionParameters(IlvHorizontalDatum p) {
        // This returns and fills the shared static instance, so callers must hold the
        // datumParameters lock.
        DatumConversionParameters dp = datumParameters;
        if (p instanceof IlvHorizontalShiftDatum) {
            IlvHorizontalShiftDatum sd = (IlvHorizontalShiftDatum) p;
            dp.dx = sd.getDX();
            dp.dy = sd.getDY();
            dp.dz = sd.getDZ();
            dp.ppm = 0;
            dp.ex = 0;
            dp.ey = 0;
            dp.ez = 0;
        } else {
            dp.dx = 0;
            dp.dy = 0;
            dp.dz = 0;
            dp.ppm = 0;
            dp.ex = 0;
            dp.ey = 0;
            dp.ez = 0;
        }
        return dp;
    }

    private static double[] buildAffineMatrix(DatumConversionParameters p,
            boolean i) {
        double[] v = new double[16];
        // The scale is computed but never placed in the matrix.
        double scale = 1 + (p.ppm * 1e6);
        // Row-major 4x4 matrix: a small-angle rotation from ex, ey, ez with the translation dx,
        // dy, dz in the last column.
        v[00] = 1;
        v[01] = -p.ez;
        v[02] = p.ey;
        v[03] = p.dx;
        v[04] = p.ez;
        v[05] = 1;
        v[06] = -p.ex;
        v[07] = p.dy;
        v[8] = -p.ey;
        v[9] = p.ex;
        v[10] = 1;
        v[11] = p.dz;
        v[12] = 0;
        v[13] = 0;
        v[14] = 0;
        v[15] = 1;
        // target to source
        if (i) {
            // Negates every entry off the diagonal; entries 12 to 14 are zero, so stopping before
            // 15 leaves the last row unchanged.
            for (int j = 0; j < 15; j++) {
                if ((j % 4) != (j / 4)) {
                    v[j] = -v[j];
                }
            }
        }
        return v;
    }

    // function used for longitude conversions
    private static IlvMapAffineTransform longitudeOffsetTransform(IlvMeridian s,
            IlvMeridian t) {
        IlvMeridian src = s;
        IlvMeridian trg = t;
        // The offset is in kernel units; equal meridians give 0, and then no transform is added.
        double offset = src.getUnit().toKernel(s.getLongitude())
                - trg.getUnit().toKernel(t.getLongitude());
        if (offset == 0) {
            return null;
        }
        return new IlvMapAffineTransform(offset, 0, 0);
    }

    private static IlvMapAffineTransform toKernelScaleTransform(IlvCoordinateSystem cs) {
        double[] v = new double[16];
        // Diagonal scale factors for converting one unit to kernel units; a two-dimensional system
        // keeps z with a factor of 1.
        v[0] = cs.getUnit(0).toKernel(1);
        v[5] = cs.getUnit(1).toKernel(1);
        if (cs.getDimension() > 2) {
            v[10] = cs.getUnit(2).toKernel(1);
        } else {
            v[10] = 1;
        }
        v[15] = 1;
        return new IlvMapAffineTransform(3, 3, v);
    }

    private static IlvMapAffineTransform fromKernelScaleTransform(IlvCoordinateSystem cs) {
        double[] v = new double[16];
        v[0] = cs.getUnit(0).fromKernel(1);
        v[5] = cs.getUnit(1).fromKernel(1);
        if (cs.getDimension() > 2) {
            v[10] = cs.getUnit(2).fromKernel(1);
        } else {
            v[10] = 1;
        }
        v[15] = 1;
        return new IlvMapAffineTransform(3, 3, v);
    }
    private IlvCoordinateSystem sourceCS;
    private IlvCoordinateSystem targetCS;
    private IlvMathTransform transform;
    private static IlvMapAffineTransform identityTransform = new IlvMapAffineTransform();
    private static DatumConversionParameters datumParameters = new DatumConversionParameters();
    private static class DatumConversionParameters {

        public double dx;
        public double dy;
        public double dz;
        public double ppm;
        public double ex;
        public double ey;
        public double ez;
    };
}
