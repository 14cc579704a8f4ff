/*
 * Converts longitude and latitude to the Mollweide equal-area plane on a sphere and back. The
 * forward direction must solve for an auxiliary angle by Newton iteration, which is capped at
 * `maxIterations` steps and stops at `tolerance2`. The inverse direction is closed form and guards
 * its arcsines through `IlvProjectionUtil.safeAsin`. There are no parameters of its own, so
 * construction, copying and serialization only pass through to the superclass.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvMollweideProjection extends IlvProjection{
    private static final int maxIterations = 10;
    private static final double tolerance2 = 1e-7;
    private static final double unity = 1.;
    private static final double sqrt2 = Math.sqrt(2.);


    public IlvMollweideProjection()
    {
	super(false, true, 2);

    }

    IlvMollweideProjection(Properties prop)
        throws IlvBadProjectionParameter
    {
        super(false, true, 2, prop);
    }

    public IlvMollweideProjection(IlvInputStream is)
    	throws IlvReadFileException
    {
    	super(is);
    }


    public
    IlvMollweideProjection(IlvMollweideProjection src){
	super(src);
    }
    public IlvProjection copy(){
	return new IlvMollweideProjection(this);
    }
    
    /**
     * Scales the auxiliary angle to plane units: x = (2*sqrt2/pi) * lon * cos(theta) and y = sqrt2
     * * sin(theta).
     */
    private static final double xScale = 2.* sqrt2 / Math.PI;
    private static final double yScale = sqrt2;
    private static final double pi = Math.PI;

    protected 
    void sForward(IlvCoordinate coord)
    {
	int i;
	double k;
	double delta;
	double lat = coord.y;
	double lon = coord.x;
	// Newton's method solves t + sin t = pi*sin(lat) for t, twice the auxiliary angle, starting
	// from the latitude itself.
	k = pi*Math.sin(lat);
	// Newton iteration for the auxiliary angle
	for (i = maxIterations; i != 0; i--) {
	    // Each step subtracts f/f' with f' = 1 + cos t. Near the poles f' approaches 0, which is
	    // why convergence can fail there.
	    lat -= (delta = (lat+Math.sin(lat)-k) / (1.+Math.cos(lat)));
	    if(Math.abs(delta) < tolerance2)
		break;
  	}
	// `i` reaches 0 only when every step missed the tolerance. The auxiliary angle is then taken
	// as ±pi/2, the pole value, which puts x at 0 and y at ±sqrt2.
	if (i == 0)
	    k = lat < 0. ? - Math.PI/2 : Math.PI/2;
	else
	    k = lat * .5;
	// Example at the equator with lon = pi: k = 0, so x = 2*sqrt2 = 2.828 and y = 0.
	coord.x = xScale * lon * Math.cos(k);
	coord.y = yScale * Math.sin(k);
    }
	
     
    protected
    void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException
    {
	double td;
	double lat;
	double lon;

	// Recovers the auxiliary angle from y = sqrt2*sin(theta) and uses it to undo the x scaling. It
	// is then doubled so the next line can evaluate lat = asin((2theta + sin 2theta)/pi).
	td = IlvProjectionUtil.safeAsin(coord.y / yScale);
	lon = coord.x / (xScale * Math.cos(td));
	td +=  td;
	lat = IlvProjectionUtil.safeAsin((td + Math.sin(td)) / pi);

	coord.x = lon;
	coord.y = lat;
    }

    public
    void setEllipsoid(IlvEllipsoid ellips)
    {
	super.setEllipsoid(ellips);
    }

    public
    void write(IlvOutputStream os) throws IOException
    {
    	super.write(os);
    }

    public String toString()
    {
	StringBuffer str = new StringBuffer();
	str.append("+proj=moll");
        
	super.addDescription(str);
	return str.toString();
     
    }
}
