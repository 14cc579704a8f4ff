package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * A class to manage a polyconic projection.
 */ 
public class IlvPolyconicProjection extends IlvProjection {
    
    /**
     * Create a polyconic projection.
     */
    public IlvPolyconicProjection() {
        super(true, true, 0);
        // offset depends on both the central parallel and the ellipsoid. It must be refreshed
        // whenever either one changes.
        updateOffset();
    }
    
    /**
     * Creates a polyconic projection from an input stream.
     */
    public IlvPolyconicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        updateOffset();
    }
    
    IlvPolyconicProjection(Properties params) throws IlvBadProjectionParameter {
        super(true, true, 0, params);
        updateOffset();
    }
    
    /**
     * Copies a polyconic projection.
     */
    public IlvPolyconicProjection(IlvPolyconicProjection source) {
        super(source);
        // offset is recomputed from the copied center and ellipsoid instead of being copied.
        updateOffset();
    }
    
    /**
     * Returns a copy of the current projection
     */
    @Override
    public IlvProjection copy() {
        return new IlvPolyconicProjection(this);
    }
    
    /**
     * This method must be overwritten by subclasses to perform the forward
     * transformation on a spherical model.
     * The coordinate passed to the method are the geographical longitude (x)
     * and latitude (y). At the end of the execution the coordinate must be
     * set with the correct value. The transformed coordinate is going to be
     * multiplied and offset later to match the scale and offset factors of
     * the projection.
     *
     * @param crd The coordinate to transform.
     * @exception IlvToleranceConditionException
     */
    @Override
    protected void sForward(IlvCoordinate crd) throws IlvToleranceConditionException  {
        // On the equator the cotangent is infinite. x is left as the longitude, and y becomes the
        // central-parallel shift. For example, a central parallel of 0.5 gives y = -0.5.
        if (Math.abs(crd.y) <= 1e-10) {
            crd.y = offset;
        } else {
            double co = 1. / Math.tan(crd.y);
            double lambda2 = crd.x * Math.sin(crd.y);
            crd.x = Math.sin(lambda2) * co;
            // For a sphere, offset equals -getCentralParallel(), so this line agrees with the
            // equator branch.
            crd.y = crd.y - getCentralParallel() + co * (1. - Math.cos(lambda2));
        }
    }
    
    /**
     * This method must be overwritten by subclasses to perform the forward
     * transformation on an ellipsoid model.
     * The coordinate passed to the method are the geographical longitude (x)
     * and latitude (y). At the end of the execution the coordinate must be
     * set with the correct value. The transformed coordinate is going to be
     * multiplied and offset later to match the scale and offset factors of
     * the projection.
     *
     * @param crd The coordinate to transform.
     * @exception IlvToleranceConditionException
     */
    @Override
    protected void eForward(IlvCoordinate crd) throws IlvToleranceConditionException {
        if (Math.abs(crd.y) <= 1e-10) {
            // For an ellipsoid, offset is the meridian arc of the central parallel and is
            // subtracted. For a sphere it is the negated parallel and is added.
            crd.y = -offset;
        } else {
            double sinphi = Math.sin(crd.y);
            double cosphi = Math.cos(crd.y);
            double ms = 0.;
            // Near the poles ms stays 0, so x is 0 and y is the meridian distance alone.
            if (Math.abs(cosphi) > 1e-10) {
                ms = IlvProjectionUtil.primeVerticalRadius(sinphi, cosphi,
                        getEllipsoid().getES()) / sinphi;
            }
            // crd.x now holds the longitude scaled by sin(phi). The projected x is kept in a local
            // because the y formula still reads crd.x.
            crd.x *= sinphi;
            double x = ms * Math.sin(crd.x);
            crd.y = getEllipsoid().meridianArc(crd.y,sinphi,cosphi) - offset + 
            ms * (1. - Math.cos(crd.x));
            crd.x = x;
        }
    }
    
    /**
     * This method must be overridden by subclasses to perform the
     * inverse transformation on a spherical model.
     * The coordinate passed to the method are the normalized projected
     * longitude (x) and latitude (y). Since the transformation is
     * performed on the sphere and the output should be geographical, the
     * return coordinate must be geographical longitude (x) and latitude (y).
     *
     * @param crd The coordinate to transform.
     * @exception IlvToleranceConditionException
     */
    @Override
    protected void sInverse(IlvCoordinate crd) throws IlvToleranceConditionException {
        // Undoes the central-parallel shift applied by sForward.
        crd.y += getCentralParallel();
        if (Math.abs(crd.y) <= 1e-10) {
            // On the equator x is the longitude itself. Values beyond 80 degrees (about 1.396 rad)
            // are rejected.
            if (Math.abs(crd.x) > MAX_LONGITUDE_LIMIT) {
                throw new IlvToleranceConditionException();
            }
            crd.y = 0.;
            return;
        }
        double phi = crd.y;
        double c = crd.x * crd.x + crd.y * crd.y;
        double tp, s, dPhi;
        // Newton iteration with at most 10 steps and a tolerance of 1e-10. The start value is
        // crd.y, which is non-zero here, so the first tangent is non-zero.
        int i = 10;
        do {
            tp = Math.tan(phi);
            dPhi = (crd.y * (phi * tp + 1.) - phi - 
                    .5 * (phi * phi + c) * tp) / ((phi - crd.y)/ tp - 1.);
            phi -= dPhi;
            i--;
        } while (Math.abs(dPhi) > 1e-10 && i > 0);
        // Running out of steps is reported as a tolerance failure.
        if (i==0) throw new IlvToleranceConditionException();
        s = crd.x * Math.tan(phi);
        crd.x = Math.asin(s) / Math.sin(phi);
        crd.y = phi;
    }
     
    static private final double MAX_LONGITUDE_LIMIT = IlvProjectionUtil.DegreeToRadian(80.0);
    
    /**
     * This method must be overridden by subclasses to perform the
     * inverse transformation on an ellipsoid model.
     * The coordinate passed to the method are the normalized projected
     * longitude (x) and latitude (y). Since the transformation is
     * performed on the ellipsoid and the output should be geographical, the
     * return coordinate must be geographical longitude (x) and
     * latitude (y).
     *
     * @param crd The coordinate to transform.
     * @exception IlvToleranceConditionException
     */
    @Override
    protected void eInverse(IlvCoordinate crd) throws IlvToleranceConditionException  {
        // Adds back the meridian arc of the central parallel subtracted by eForward. On the
        // equator x passes through unchanged as the longitude.
        crd.y += offset;
        if (Math.abs(crd.y) <= 1e-10) {
            crd.y = 0.;
            return;
        }
        double c = crd.y * crd.y + crd.x * crd.x;
        double phi = crd.y;
        double es = getEllipsoid().getES();
        double one_es = 1.-es;
        double dPhi = 0., sinPhi = 0., cosPhi = 0., s=0., xx, yy;
        int i;
        // At most 20 Newton steps with a tolerance of 1e-12. A break leaves i above 0, so i == 0
        // means no convergence.
        for (i= 20; i > 0 ;i--) {
            sinPhi = Math.sin(phi);
            cosPhi = Math.cos(phi);
            // xx divides by cosPhi, so an iterate at a pole aborts.
            if (Math.abs(cosPhi) < 1e-12) throw new IlvToleranceConditionException();
            s = sinPhi * cosPhi;
            yy = Math.sqrt(1. - es * sinPhi * sinPhi);
            xx = sinPhi * yy / cosPhi;
            double mlp = getEllipsoid().meridianArc(phi,sinPhi,cosPhi);
            double dd = mlp * mlp + c;
            double mlpp = one_es / (yy * yy * yy);
            dPhi = es * s * (dd - 2. * crd.y * mlp) / xx
                    + 2. * (crd.y - mlp) * (xx * mlpp - 1. / s) - mlpp - mlpp;
            dPhi = (mlp + mlp + xx * dd - 2.* crd.y * (xx * mlp + 1.))/ dPhi;
            phi += dPhi;
            if (Math.abs(dPhi) <= 1e-12) break;
        }
        if (i==0) {
            throw new IlvToleranceConditionException();
        }
        sinPhi = Math.sin(phi);
        // yy is recomputed at the converged latitude, because the value in the loop belongs to the
        // previous iterate.
        yy = Math.sqrt(1. - es * sinPhi * sinPhi);
        double x = crd.x * Math.tan(phi) * yy;
        crd.x = Math.asin(x) / Math.sin(phi);
        crd.y = phi;
    }
 
    /**
     * For a sphere this is -centralParallel. For an ellipsoid it is the meridian arc of the
     * central parallel.
     */
    private double offset;
    
    /**
     * Changes the ellipsoid to use for this projection.
     * @param ellipsoid The ellipsoid to use for this projection.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        super.setEllipsoid(ellipsoid);
        updateOffset();
    }
    
    public void setLLCenter(double centerLongitude, double centerLatitude) {
        super.setLLCenter(centerLongitude, centerLatitude);
        updateOffset();
    }

    private void updateOffset() {
        double phi = getCentralParallel();
        if (!getEllipsoid().isSphere()) {
            offset = getEllipsoid().meridianArc(phi, Math.sin(phi),
                    Math.cos(phi));
        } else {
            offset = -phi;
        }
    }
    
    /**
     * Stores a polyconic projection into an output stream.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("+proj=poly");
        super.addDescription(sb);
        return sb.toString();
    }
}
