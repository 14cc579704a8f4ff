/*
 * Implements the Cassini projection between longitude/latitude in radians and plane coordinates.
 * sForward and sInverse use closed spherical formulas offset by the central parallel. eForward and
 * eInverse use longitude-scaled power series measured from the meridian arc of the central
 * parallel. initCentralArc caches that arc in centerMeridianArc, and every constructor,
 * setEllipsoid and setLLCenter run it again. toString emits only the projection name, with no
 * base-class parameters.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class defines a Cassini projection with spherical or ellipsoidal shapes.
 */
public class IlvCassiniProjection extends IlvProjection {
    
    /**
     * Holds the meridian arc of the central parallel for ellipsoids; on a sphere it keeps its
     * default of 0.
     */
    private double centerMeridianArc;
    /**
     * Fractional constants that serve as series coefficients in eForward and eInverse.
     */
    private static double oneSixth=0.166666666666666666666;
    private static double oneOver120=0.008333333333333333333;
    private static double oneOver24=0.041666666666666666666;
    private static double oneThird=0.333333333333333333333;
    private static double oneOver15=0.066666666666666666666;

    /**
     * Public default Cassini projection constructor.
     */
    public IlvCassiniProjection() {
        super(true,true,0);
        initCentralArc();
    }

    /** 
     * Public copy constructor
     * @param projection the projection to copy.
     */
    public IlvCassiniProjection(IlvCassiniProjection projection) {
        super(projection);
        initCentralArc();
    }

    IlvCassiniProjection(Properties params) throws IlvBadProjectionParameter {
        super(true,true,0,params);
        initCentralArc();
    }

    /** 
     * Public input stream constructor.
     */
    public IlvCassiniProjection(IlvInputStream input) throws IlvReadFileException {
        super(input);
        initCentralArc();
    }

    /** 
     * @param output output must be a valid output stream
     * @exception IOException 
     */
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);        
    }

    /**
     * Creates a copy of this Cassini projection (same parameters but different instance)
     * @return A new Cassini projection identical to this one.
     */
    public IlvProjection copy() {
        return new IlvCassiniProjection(this);
    }

    /**
     * Returns a String description of this Cassini projection (suitable for storage and reconstruction using IlvProjection.createProjection)
     */
    public String toString() {
        return "+proj=cassini";
    }
    
    public void setEllipsoid(IlvEllipsoid ellipsoid){
        super.setEllipsoid(ellipsoid);
        initCentralArc();
    }

   public void setLLCenter(double centerLong , double centerLat){
        super.setLLCenter(centerLong, centerLat);
        initCentralArc();
    }    
  
    
    protected void sForward(IlvCoordinate point) {
        double phi = point.y;
        double lam = point.x;
        // With latitude 0 and longitude 0.5, x = asin(sin 0.5) = 0.5 and y = 0 minus the central
        // parallel.
        point.x = Math.asin(Math.cos(phi) * Math.sin(lam) );
        point.y =  Math.atan2(Math.tan(phi), Math.cos(lam)) - getCentralParallel();
    }
    
    protected void eForward(IlvCoordinate point) {
        double phi = point.y;
        double es = getEllipsoid().getES();
        double sinp = Math.sin(phi);
        double c_t = Math.tan(phi);
        double t = c_t * c_t;
        double c_x = Math.cos(phi);
        double ml = getEllipsoid().meridianArc(phi, sinp, c_x);
        // n is the prime-vertical factor, lam is the longitude scaled by cosφ, t = tan²φ, and c =
        // es·cos²φ/(1-es).
        double n = 1 / Math.sqrt(1 - es * sinp * sinp);
        double lam = point.x * c_x;
        double c = c_x * (es * c_x / (1 - es));
        double a2 = lam * lam;
        point.x = n * lam * (1 - a2 * t * (oneSixth - (8 - t + 8 * c) * a2 * oneOver120));
        // The northing is the point's meridian arc minus the center arc, corrected by terms in
        // lam² and lam⁴.
        point.y =  ml - (centerMeridianArc - n * c_t * a2 * (0.5 + (5
                                                      - t + 6 * c) * a2 * oneOver24));
    }

    protected void sInverse(IlvCoordinate point) {
        double lam = point.x;
        // Adds back the central parallel that sForward subtracted.
        double phi = point.y + getCentralParallel();
        point.y = Math.asin (Math.sin(phi ) * Math.cos(lam));
        point.x = Math.atan2 (Math.tan (lam), Math.cos(phi));
    }
    
    
    protected void eInverse(IlvCoordinate point) throws IlvToleranceConditionException {
        double es = getEllipsoid().getES();
        // Footpoint latitude: the latitude whose meridian arc equals the center arc plus y; the
        // series then corrects it by powers of x/n.
        double phi = getEllipsoid().inverseMeridianArc(centerMeridianArc + point.y);
        double c_t = Math.tan(phi);
        double t = c_t * c_t;
        // Despite its name here, c_x holds sinφ, used for the prime-vertical factor n and the
        // meridian factor n1 = (1-es)n³.
        double c_x = Math.sin(phi);
        double denom = 1 / (1 - es * c_x * c_x);
        double n = Math.sqrt(denom);
        double n1 = denom * ((1 - es) * n);
        double x = point.x / n;
        double con = x * x;
        double lat = phi - n * c_t / n1 * con * (0.5 - (1 + 3 * t) * con * oneOver24);
        point.x = x * (1 +   t * con * (-oneThird + (1 + 3* t) * con * oneOver15)) / Math.cos(phi);
        point.y = lat;
    }
 
    private void initCentralArc(){
        // On a sphere the arc is not computed, because the spherical equations never read it.
        if (!getEllipsoid().isSphere())
            centerMeridianArc = getEllipsoid().meridianArc (getCentralParallel(),Math.sin(getCentralParallel()),Math.cos(getCentralParallel()));
    }
    
}
