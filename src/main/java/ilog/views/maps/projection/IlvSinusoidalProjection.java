package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * The class <code>IlvSinusoidalProjection</code> implements the sinusoidal
 * projection. The reverse transformation can fail if the error tolerance cannot
 * be checked.
 * <p>
 * The parameters for this projection are ellipsoid, projection center.
 * <p>
 * The ellipsoid parameters are:
 * <ul>
 * <li>Ellipsoid major and minor axis lengths (<code>IlvEllipsoid</code>)
 * </ul>
 * <p>
 * The projection parameters are:
 * <ul>
 * <li>Projection center longitude or meridian (<code>IlvProjection</code>)
 * </ul>
 * <p>
 * This projection is available for both spherical and ellipsoidal types of
 * projections, in direct (forward) and reverse (inverse) modes.
 */
public class IlvSinusoidalProjection extends IlvProjection {
    /**
     * These coefficients are set only when the ellipsoid is a sphere. In that case
     * linearCoefficient = 0 and sineScale = 1, which gives yScale = xScale = 1. For a
     * non-spherical ellipsoid, the field initializers keep the previous or initial values.
     */
    private double linearCoefficient = 1;
    private double  sineScale      = 0;
    private double  xScale         = 0;
    private double  yScale         = 0;

    private static final double		TOLERANCE			= 1e-10;
    private static final double		ITERATION_TOLERANCE	= 1e-7;
    private static final int 		MAX_ITERATIONS		= 8;

/**
 * Default constructor. There are no particular ellipsoid or projection
 * parameters.
 * <p>
 * After initialization, the projection is valid in both directions--spherical
 * and ellipsoidal-- by default.
 */
    public IlvSinusoidalProjection() {
        super(true, true, 2);
	// The coefficients depend on the ellipsoid, so every constructor must recompute them after the
	// superclass has set the ellipsoid.
	initCoefficients();
    }
    
    IlvSinusoidalProjection(Properties prop) throws IlvBadProjectionParameter {
	super(true, true, 2, prop);
	initCoefficients();
    }
    
    /**
     * Creates a projection that is read from a stream.
     * 
     * @param istream
     *            The stored projection data stream. The method simply delegates
     *            the stream to the parent class constructor.
     * @exception IlvReadFileException
     *                Thrown if stream reading failed.
     */
    public IlvSinusoidalProjection(IlvInputStream istream)
        throws IlvReadFileException {
        super(istream);
	initCoefficients();
    }

    /**
     * Creates a projection as a copy of the one passed into the parameter.
     * 
     * @param rhs
     *            The existing sinusoidal projection to be copied.
     * @see ilog.views.maps.projection.IlvProjection
     */
    public IlvSinusoidalProjection(IlvSinusoidalProjection rhs) {
        super(rhs);
	initCoefficients();
    }

    public IlvProjection copy() {
	return new IlvSinusoidalProjection(this);
    }
    
    protected void eForward(IlvCoordinate p) {
    	double phi = p.y;
    	double lam = p.x;
 	IlvEllipsoid e = getEllipsoid();
	double sinphi = Math.sin(phi);
	double cosphi = Math.cos(phi);
        // The ellipsoid's meridianArc gives the meridian distance to phi, which becomes y. Then x = lam *
        // cos(phi) / sqrt(1 - es * sin^2(phi)).
        p.y = e.meridianArc(phi, sinphi, cosphi);
        p.x = lam * cosphi / Math.sqrt(1.0D - e.getES() * sinphi * sinphi);
    }

    protected void eInverse(IlvCoordinate p)
	throws IlvToleranceConditionException
    {
    	double lam, phi;
 	IlvEllipsoid e = getEllipsoid();
        // The ellipsoid's inverseMeridianArc inverts the meridian distance back to latitude.
        phi = e.inverseMeridianArc(p.y);
        double phiabs = Math.abs(phi);
        if (phiabs < Math.PI / 2)
        {
            double sinphi = Math.sin(phi);
            // Dividing by cos(phi) is only done strictly inside the poles, where it is nonzero.
            lam = p.x * Math.sqrt(1.0D - e.getES() * sinphi * sinphi) / Math.cos(phi);
        } else
        if (phiabs - TOLERANCE < Math.PI / 2)
        {
            // within tolerance of a pole: the longitude is undefined
            lam = 0.0D;
        } else
        {
	    throw new IlvToleranceConditionException();
	}
	p.x = lam;
	p.y = phi;
    }
    
    protected void sForward(IlvCoordinate p) throws IlvToleranceConditionException {
    	double phi = p.y;
    	double lam = p.x;
        // With the sphere coefficients (sineScale = 1) the latitude passes through unchanged. This
        // gives x = lam * cos(phi) and y = phi.
        if (linearCoefficient == 0.0) {
            if(sineScale != 1.0) {
            	phi = sineScale * Math.sin(phi);
            	phi = IlvProjectionUtil.safeAsin(phi);
            }
        } else {
            // Newton iteration on the latitude
            double sineTerm = sineScale * Math.sin(phi);
            int nphi;
            // Newton steps solve linearCoefficient * phi + sin(phi) = sineTerm. The loop exits
            // early only when phi itself falls below 1e-7. When all 8 passes run, nphi ends at 0
            // and the method throws.
            for (nphi = MAX_ITERATIONS; nphi != 0; nphi--) {
                double delta = (linearCoefficient * phi + Math.sin(phi) - sineTerm)
                        / (linearCoefficient + Math.cos(phi));
                phi -= delta;
                if (Math.abs(phi) < ITERATION_TOLERANCE) {
                    break;
                }
            }
            if (nphi == 0) {
                throw new IlvToleranceConditionException();
            }
        }
        
       	double x = xScale * lam * (linearCoefficient + Math.cos(phi));
    	double y = yScale * phi;
    
        p.x = x;
        p.y = y;      
    }

    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException 
    {
    	double lam = p.x;
    	double phi = p.y;
        double y = 0.0D;
        double temp = phi/yScale;
        // For the sphere, linearCoefficient is 0 and sineScale is 1, so the last branch applies
        // and the latitude equals y / yScale.
        if (linearCoefficient != 0.0)
           phi = IlvProjectionUtil.safeAsin((linearCoefficient * temp + Math.sin(temp)) / sineScale);
        else
        if (sineScale != 1.0)
        {
            y = Math.sin(temp) / sineScale;
            phi = IlvProjectionUtil.safeAsin(y);
        } else
        {
            y = temp;
            phi = y;
        }
            
        // At a pole cos(temp) is 0 when linearCoefficient is 0. The division then yields an
        // infinite or NaN longitude.
        lam = lam / (xScale * (linearCoefficient + Math.cos(temp)));
		
        p.x = lam;
        p.y = phi;
   }
    
    public void setEllipsoid(IlvEllipsoid ell) {
	super.setEllipsoid(ell);
	// Changing the ellipsoid invalidates the scale coefficients, so they are rebuilt here.
	initCoefficients();
    }
    
    
 /**
   * Serializes the projection to a persistent output stream. 
   * The parent <code>IlvProjection.write</code> method is called. 
   * @param ostream The file in which to store the projection.
   * @exception IOException Occurs if one of
   * the parent methods fails.
   */

    public void write(IlvOutputStream ostream) throws IOException {
	super.write(ostream);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("+proj=sinu");
	super.addDescription(buffer);
        return buffer.toString();
    }
    
    private void initCoefficients() {
    	IlvEllipsoid e = getEllipsoid();
	     if(e.isSphere() ) {
		sineScale = 1.0;
		linearCoefficient = 0.0;
		// For the sphere both scales evaluate to 1: yScale = sqrt(1 / 1) = 1, and xScale = 1 / 1.
		yScale = Math.sqrt((linearCoefficient + 1) / sineScale);
		xScale = yScale/(linearCoefficient + 1);
            }
    }

}
