package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * The base class for all conic projections.
 * <p>The standard parameters for all conic projections are the two or one secant latitude that correspond to the line 
 * of tangency of a cone to a sphere (or an ellipsoid). Cone circumscribed to the globe is a tangent case i.e. 
 * first and second secant latitudes are equal 
 * ({@link ilog.views.maps.projection.IlvConicProjection#setSecantLatitude1(double)} 
 * or {@link ilog.views.maps.projection.IlvConicProjection#setSecantLatitude2(double)} or 
 * {@link ilog.views.maps.projection.IlvConicProjection#setSecantLatitudes(IlvCoordinate)}).
 *<p> It provides inherited methods for secant latitude setting and getting.
 */
public abstract class IlvConicProjection extends IlvProjection {
    /**
     * x holds the first secant latitude and y the second; both default to π/4.
     */
    IlvCoordinate secantLatitudes = new IlvCoordinate(Math.PI/4,Math.PI/4);
    
    protected IlvConicProjection(boolean eForward , boolean eInverse , int params) {
        super(eForward,eInverse,params);
    }
    
    protected IlvConicProjection(IlvInputStream input) throws IlvReadFileException {
        super(input);
    
        // Read order must match write.
        secantLatitudes.x = input.readDouble("secantLatitude1");
        secantLatitudes.y = input.readDouble("secantLatitude2");
    }
    
    IlvConicProjection(boolean eForward , boolean eInverse , int params, Properties ps) throws IlvBadProjectionParameter {
        super(eForward,eInverse, params, ps);

        String val = ps.getProperty("+lat_1");
        if (val!=null)
            secantLatitudes.x = IlvProjectionUtil.DMSToRadian(val);
        else
            secantLatitudes.x = 0.0;
        val = ps.getProperty("+lat_2");
        if (val!=null)
            secantLatitudes.y = IlvProjectionUtil.DMSToRadian(val);
        else {
            // With a single secant latitude the cone is tangent at lat_1. If lat_0 is absent, the
            // center also moves to that latitude at longitude 0.
            secantLatitudes.y = secantLatitudes.x;
            if (ps.getProperty("+lat_0")==null)
                super.setLLCenter(0, secantLatitudes.x);
        }
        // A pair symmetric about the equator, such as 30° and -30°, is rejected. This path does
        // not check the polar tangent case.
        if (Math.abs(secantLatitudes.x + secantLatitudes.y) < 1e-10)
            throw new IlvBadProjectionParameter("conic lat_1 = -lat_2");
    }
    
    protected IlvConicProjection(IlvConicProjection projection) {
        super(projection);
        secantLatitudes.x = projection.secantLatitudes.x;
        secantLatitudes.y = projection.secantLatitudes.y;
    }
    
    /**
     * Sets the two secant latitudes (in radians).
     * @param lat 1st secant latitude in x coordinate and 2nd secant latitude in y coordinate.
     * @exception IlvBadProjectionParameter Thrown when the angle between the secant latitudes 
     * is too low or equal to 0 (degenerate case) or when <code>lat</code> contains 
     * two equal tangent latitudes.
     */
    public void setSecantLatitudes(IlvCoordinate lat) throws IlvBadProjectionParameter {
        if (Math.abs(lat.x + lat.y) < 1e-10)
            throw new IlvBadProjectionParameter("conic lat_1 = -lat_2");
        // Only both values exactly equal to π/2 are rejected here, not -π/2.
        if ((lat.x == lat.y) && (lat.x == Math.PI / 2))
            throw new IlvBadProjectionParameter("Azimuthal limiting form");
        secantLatitudes.x = lat.x;
        secantLatitudes.y = lat.y;
    }
    
    /**
     * Sets the first secant latitude and keep the second unchanged (in radians).
     * @param lat1 The first secant latitude.
     * @exception IlvBadProjectionParameter Thrown when the projection parameters contain two equal tangent latitudes.
     */
    public void setSecantLatitude1(double lat1) throws IlvBadProjectionParameter {
        // Goes through setSecantLatitudes so the same checks apply.
        setSecantLatitudes(new IlvCoordinate(lat1 ,secantLatitudes.y));
    }
    
    /**
     * Sets the second secant latitude and keep the first unchanged (in radians).
     * @param lat2 The second secant latitude.
     * @exception IlvBadProjectionParameter Thrown when the projection parameters contain two equal tangent latitudes.
     */
    public void setSecantLatitude2(double lat2) throws IlvBadProjectionParameter {
        setSecantLatitudes(new IlvCoordinate(secantLatitudes.x,lat2));
    }
    
    /**
     * Gets the first secant latitude (in radians).
     * @return The first secant latitude.
     */
    public double getSecantLatitude1() {
        return secantLatitudes.x;
    }
    
    /**
     * Gets the second secant latitude (in radians).
     * @return The second secant latitude.
     */
    public double getSecantLatitude2() {
        return secantLatitudes.y;
    }
    
    /**
     * Gets a copy of the two secant latitude (in radians).
     * @return  The secant latitude: 1st secant latitude in x coordinate and 2nd secant latitude in y coordinate.
     */
    public IlvCoordinate getSecantLatitudes() {
        return (IlvCoordinate) secantLatitudes.clone();
    }
    
    protected void addDescription(StringBuffer result) {
        // DMS text that DMSToRadian in the Properties constructor reads back. It goes before the
        // superclass description.
        result.append(" +lat_1="+IlvProjectionUtil.RadianToDMS(secantLatitudes.x,true));
        result.append(" +lat_2="+IlvProjectionUtil.RadianToDMS(secantLatitudes.y,true));
        super.addDescription(result);
    }

    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        // Order must match the stream constructor.
        output.write("secantLatitude1",secantLatitudes.x);
        output.write("secantLatitude2",secantLatitudes.y);
    }
}
