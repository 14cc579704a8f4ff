/*
 * Projects latitude onto the Miller cylindrical plane for a sphere and back. `sForward` and
 * `sInverse` change only y and never touch x. The class has no parameters of its own, so its
 * constructors, `copy` and `write` just pass through to the superclass.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvMillerCylindricalProjection extends IlvProjection{

    public IlvMillerCylindricalProjection() {
        super(false, true, 0);

    }

    public IlvMillerCylindricalProjection(IlvInputStream is)
    	throws IlvReadFileException
    {
    	super(is);
    }


    public
    IlvMillerCylindricalProjection(IlvMillerCylindricalProjection src){
	super(src);
          
    }

    public IlvProjection copy(){
	return new IlvMillerCylindricalProjection(this);
    }


    IlvMillerCylindricalProjection(Properties prop)
	throws IlvBadProjectionParameter
    {
	super(false, true, 0,prop);
    }
  
    

    protected 
    void sForward(IlvCoordinate coord){
	// The Mercator formula applied to 0.8*phi and scaled by 1.25. The pole stays finite: phi =
	// pi/2 gives tan(0.45pi) = 6.3138, ln = 1.8427, times 1.25 = 2.3034.
	coord.y = 1.25 * Math.log(Math.tan(Math.PI / 4 + .4 * coord.y));

    }
	
     
    protected
    void sInverse(IlvCoordinate coord){
	// Exact inverse: exp(0.8*2.3034) = 6.3138, atan = 0.45pi, minus pi/4 = 0.2pi, times 2.5 =
	// pi/2.
	coord.y = 2.5 * (Math.atan(Math.exp(.8*coord.y)) - Math.PI / 4);

    }

    public
    void write(IlvOutputStream os) throws IOException
    {
    	super.write(os);
    }

    public String toString()
    {
	StringBuffer str = new StringBuffer();
	str.append("+proj=mill");
	super.addDescription(str);
	return str.toString();
    }


}
