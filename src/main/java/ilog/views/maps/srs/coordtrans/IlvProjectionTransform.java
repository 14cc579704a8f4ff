package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;

/**
 * An <code>IlvProjectionTransform</code> implements an 
 * {@link IlvMathTransform}
 * that projects latitude,longitude coordinates
 * on a plane using an {@link ilog.views.maps.projection.IlvProjection}.
 */
public class IlvProjectionTransform
    implements IlvMathTransform,
               IlvPersistentObject {

    private IlvProjectedCoordinateSystem projectedSystem;
    private boolean forward;
    
    /**
     * Creates a transform to project a geographicCs according to the projection
     * specified in the projectedCs.
     * @param projectedCs the projected coordinate system specifying the projection
     * and geographic coordinate system
     */
    public IlvProjectionTransform(IlvProjectedCoordinateSystem projectedCs) {
        this(projectedCs,true /*forward*/);
    }

    /**
     * Creates a transform to project a geographicCs according to the projection
     * specified in the projectedCs.
     * @param projectedCs the projected coordinate system specifying the projection
     * and geographic coordinate system
     * @param isForward flag true if transform is forward
     */
    IlvProjectionTransform(IlvProjectedCoordinateSystem projectedCs,
                           boolean isForward) {
        projectedSystem = projectedCs;
        forward = isForward;
    }

    /**
     * Constructor used internally for serialization.
     */
    public IlvProjectionTransform(IlvInputStream is)
        throws IlvReadFileException {
        // The keys must match those used by write.
        forward = is.readBoolean("forward");
        projectedSystem = (IlvProjectedCoordinateSystem) is.readPersistentObject("pcs");
    }

    public void write(IlvOutputStream os)
        throws IOException {
        os.write("forward",forward);
        os.write("pcs",projectedSystem);
    }

    public IlvMathTransform getInverse() {
        // Returns a new transform over the same projected system with the direction flipped, so
        // inverting it again gives a forward transform.
        return new IlvProjectionTransform(projectedSystem,!forward);
    }

    /**
     * Transforms the coordinate passed in parameter.
     * @param point the point to transform
     * @param transformedPt the transformed point returned, a new point
     * will be created if the parameter is null.
     * @return the transformed point
     */
    @Override
    public IlvCoordinate transform(IlvCoordinate point,IlvCoordinate transformedPt)
        throws IlvCoordinateTransformationException {
        if(transformedPt == null)
            transformedPt = new IlvCoordinate();
        IlvProjection projection = projectedSystem.getProjection();
        IlvCoordinateSystem geographicSystem = projectedSystem.getGeographicCoordinateSystem();
        
        // point is fully read before transformedPt is written, so both may be the same object.
        double x = 0;
        double y = 0;
        double z = 0;
        
        if(forward) {
            // Forward: x and y are converted from the geographic system's units into kernel units
            // before projecting, and the projection then works in place on transformedPt.
            x = geographicSystem.getUnit(0).toKernel(point.x);
            y = geographicSystem.getUnit(1).toKernel(point.y);
            // z is passed on without unit conversion.
            z = point.z;
            transformedPt.x = x;
            transformedPt.y = y;
            transformedPt.z = z;
            projection.forward(transformedPt);
        } else {
            x = point.x;
            y = point.y;
            z = point.z;
            transformedPt.x = x;
            transformedPt.y = y;
            transformedPt.z = z;
            // Inverse: the projection works in place, and only its x and y results are converted
            // back into the geographic system's units.
            projection.inverse(transformedPt);
            // from Kernel
            x = transformedPt.x;
            y = transformedPt.y;

            x = geographicSystem.getUnit(0).fromKernel(x);
            y = geographicSystem.getUnit(1).fromKernel(y);

            transformedPt.x = x;
            transformedPt.y = y;
        }
        
        return transformedPt;
    }

    /**
     * Transforms an array of coordinates.
     * @param srcPts input array to transform
     * @param destPts transformed points, a new array will be created if null
     * @return the transformed coordinates
     */
    @Override
    public IlvCoordinate[] transform(IlvCoordinate[] srcPts,
                                IlvCoordinate[] destPts) 
        throws IlvCoordinateTransformationException {

        if(destPts == null) {
            destPts = new IlvCoordinate[srcPts.length];
        }

        for(int i = 0; i < srcPts.length; i++) {
            destPts[i] = transform(srcPts[i],destPts[i]);
        }
        return destPts;
    }

    /**
     * Returns 2.
     */
    public int getSourceDimension() {
        return 2;
    }
    
    /**
     * Returns 2.
     */
    public int getTargetDimension() {
        return 2;
    }
    
    /**
     * Returns false.
     */
    public boolean isIdentity() {
        // This transform never reports identity, so callers always run the projection.
        return false;
    }
}
