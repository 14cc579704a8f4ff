/*
 * Converts longitude and latitude to Mercator plane coordinates and back, with one formula pair
 * for a spherical earth and one for an ellipsoidal earth. The only derived state is `scale`, which
 * `computeScale` rebuilds from the latitude of true scale and the ellipsoid. Every constructor and
 * both setters that change either input call it, so the forward and inverse methods always read a
 * current value. Both forward methods refuse latitudes within 1e-10 of a pole. The latitude of
 * true scale is written after the superclass data and read back in that same order.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvMercatorProjection extends IlvProjection {


    public IlvMercatorProjection() {
        super(true, true, 1);
        // With the default true-scale latitude of 0, `computeScale` yields a scale of 1 on both
        // the sphere and the ellipsoid, since cos 0 / sqrt(1 - es*0) = 1.
        computeScale();
    }
    public IlvMercatorProjection(double latitudeOfTrueScale) {
        super(true, true, 1);
        this.latitudeOfTrueScale = latitudeOfTrueScale;
        computeScale();

    }

    public IlvMercatorProjection(IlvInputStream is)
    	throws IlvReadFileException
    {
    	super(is);
    	// The field is read after `super(is)` to mirror `write`, which writes it after
    	// `super.write`; swapping the order would desynchronize the stream.
    	latitudeOfTrueScale = is.readDouble("latitudeOfTrueScale");
    	computeScale();
    }

    IlvMercatorProjection(Properties prop)
	throws IlvBadProjectionParameter
    {
	super(true, true, 1,prop);
	// `+lat_ts` is optional; when it is absent the field keeps 0 and `toString` omits it again, so
	// the string form round-trips.
	String lat_ts = prop.getProperty("+lat_ts");
	if(lat_ts != null)
	    latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(lat_ts); 
	computeScale();
    }

    public
    IlvMercatorProjection(IlvMercatorProjection src){
	super(src);
	latitudeOfTrueScale = src.latitudeOfTrueScale;
	computeScale();
    }
    public IlvProjection copy(){
	return new IlvMercatorProjection(this);
    }

    
    protected
    void sForward(IlvCoordinate coord) throws IlvToleranceConditionException
    {
	// At ±pi/2, tan(pi/4 + phi/2) tends to infinity or 0 and the logarithm diverges, so such
	// points are rejected instead of producing infinite y.
	if ((Math.abs(Math.abs(coord.y)-(Math.PI/2))
	     <= 1e-10))
	    throw new IlvToleranceConditionException();
	coord.x = coord.x * scale;
	// Example with scale 1: phi = pi/4 gives tan(3pi/8) = 2.4142 and ln(2.4142) = 0.8814, so y =
	// 0.8814.
	coord.y = scale * Math.log(Math.tan(Math.PI / 4
					    + .5 * coord.y));
    }

    protected   
    void eForward(IlvCoordinate coord) throws IlvToleranceConditionException
    {
	if ((Math.abs(Math.abs(coord.y)-(Math.PI/2))
	     <= 1e-10))
	    throw new IlvToleranceConditionException();
	coord.x = coord.x * scale;
	double e = getEllipsoid().getEccentricity();
	double esp = e * Math.sin(coord.y);
	// tan of half the colatitude, divided by the eccentricity correction; the negated log below
	// gives the isometric latitude. With e = 0 this reduces to the spherical formula, because
	// tan((pi/2 - phi)/2) = 1/tan(pi/4 + phi/2).
	coord.y = Math.tan(.5 * (Math.PI/2 - coord.y))/
	    Math.pow((1.-esp)/(1. + esp),.5 * e);
	coord.y = -Math.log(coord.y);
	coord.y = coord.y *scale;
    }
    
      
    protected
    void sInverse(IlvCoordinate coord) 
    {
	// Closed-form inverse of `sForward`: y = 0.8814 with scale 1 gives exp(-0.8814) = 0.4142, atan
	// = pi/8, and pi/2 - pi/4 = pi/4, the latitude from the forward example.
	coord.y =  (Math.PI / 2) - 2. * Math.atan(Math.exp(-coord.y / scale));
	coord.x = coord.x / scale;
    }
	  
    protected
    void eInverse(IlvCoordinate coord)
	throws IlvToleranceConditionException
    {
	double y = Math.exp(-coord.y / scale);
	double ehalf = .5 * getEllipsoid().getEccentricity();
	// The spherical latitude for the same y is the first estimate; each loop pass recomputes the
	// latitude from the eccentricity term of the current estimate.
	double ephi = (Math.PI / 2) - 2. * Math.atan(y);
	int iterations = 15;
	double dphi;
	// Iterative solution of the latitude, at most 15 steps
	do {
	    double x = getEllipsoid().getEccentricity() * Math.sin(ephi);
	    dphi = (Math.PI / 2) - 2. *
		Math.atan(y *
			  Math.pow(((1.-x) / (1. + x)), ehalf)) - ephi;
	    ephi += dphi;
	} while ((Math.abs(dphi) > 1e-10) && (--iterations != 0));
	// A counter that reaches zero is reported as non-convergence instead of returning a partly
	// refined latitude.
	if (iterations <= 0)
	    throw new IlvToleranceConditionException("non-convergent inverse phi2");
	coord.y = ephi;
	coord.x = coord.x / scale;
    }

    public 
    void setEllipsoid(IlvEllipsoid ellipsoid){
	super.setEllipsoid(ellipsoid);
	computeScale();
    }
    public
    void setLatitudeOfTrueScale(double lat)
    {
	latitudeOfTrueScale = lat;
	computeScale();

    }

    public final
    double getLatitudeOfTrueScale()
    {
	return latitudeOfTrueScale;
    }

    private
    void computeScale()
    {
	// Example on a sphere with a true-scale latitude of pi/3: scale = cos(pi/3) = 0.5, so x and y
	// shrink by half and distances are true along 60 degrees. The ellipsoid branch divides by
	// sqrt(1 - es sin^2) to use the ellipsoid's parallel radius.
	if (getEllipsoid().isSphere()) {
	    if (latitudeOfTrueScale == 0.0)
		scale = 1.;
	    else 
		scale = Math.cos(latitudeOfTrueScale);
	} else{
	    double sinphi =Math.sin(latitudeOfTrueScale);
	    double cosphi = Math.cos(latitudeOfTrueScale);
	    scale = cosphi / Math.sqrt(1. - getEllipsoid().getES() * sinphi * sinphi);
	}

    }
 

    public
    void write(IlvOutputStream os) throws IOException
    {
    	super.write(os);
    	os.write("latitudeOfTrueScale", latitudeOfTrueScale);
    }



    public String toString()
    {
	StringBuffer str = new StringBuffer();
	str.append("+proj=merc");
	// The default of 0 is not printed, matching the constructor that takes `Properties`, which
	// keeps 0 when `+lat_ts` is missing.
	if (latitudeOfTrueScale != 0.0)
	    str.append(" +lat_ts="+	       
			   IlvProjectionUtil.RadianToDMS(latitudeOfTrueScale,true));
        
	super.addDescription(str);
	return str.toString();
    }

    
     
     
    private double latitudeOfTrueScale = 0.0;
    /**
     * Derived from `latitudeOfTrueScale` and the ellipsoid. It is not serialized, because every
     * construction path recomputes it.
     */
    private double scale = 1.0;
}
