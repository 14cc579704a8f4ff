package ilog.views.maps.projection;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * The 3-parameters transformation class implements one of the most simple
 * coordinate transformation between geographical coordinate system,
 * based on a TOWGS84 parameters:
 * <pre>X_geocentric  = DX + X_geocentric_src
 *       Y_geocentric  = DY + Y_geocentric_src
 *       Z_geocentric  = DZ + Z_geocentric_src
 * </pre>
 * These parameters indicate how the source ellipsoid shall be offset to get
 * a geocentric coordinate system coherent with the destination geocentric
 * coordinate system.
 */
public class IlvHorizontalShiftDatum extends IlvHorizontalDatum {

    private String regionOfUse;
    private double dx;
    private double dy;
    private double dz;

    /**
     * The WGS84 Datum initialized to default value, that is, no towgs84 parameters
     * are given. Equivalent to: <br>
     * <pre> IlvHorizontalShiftDatum(
     *                    "WGS 84",
     *                    "Global Definition",
     *                    IlvEllipsoid.WGS84,
     *                    0.0,
     *                    0.0,
     *                    0.0)
     *</pre>
     */
    public final static IlvHorizontalShiftDatum WGS84 =        
        new IlvHorizontalShiftDatum("WGS 84", "Global Definition",
                                    IlvEllipsoid.WGS84, 0, 0, 0);


    /**
     * The WGS84 Datum initialized to a spherical ellipsoid.
     * Equivalent to: <br>
     * <pre> IlvHorizontalShiftDatum(
     *                    "Sphere",
     *                    "Global Definition",
     *                    IlvEllipsoid.SPHERE,
     *                    0.0,
     *                    0.0,
     *                    0.0)
     *</pre>
     */
    public final static IlvHorizontalShiftDatum SPHERE_WGS84 =        
        new IlvHorizontalShiftDatum("Sphere", "Global Definition",
                                    IlvEllipsoid.SPHERE, 0, 0, 0);
    /**
     * Creates a datum usable only within a defined region.
     * @param name The name of this datum. For example, <em>Madrid 1870 (Madrid)</em>.
     * @param regionOfUse The name of the region. For example, <em>Spain</em>.
     * @param ellipsoid The <code>IlvEllipsoid</code> of this datum.
     * @param dx The x offset.
     * @param dy The y offset.
     * @param dz The z offset.
     * @see IlvEllipsoid#WGS84    
     */
    public IlvHorizontalShiftDatum(String name,
                                   String regionOfUse,
                                   IlvEllipsoid ellipsoid,
                                   double dx, double dy, double dz) {
        super(name, ellipsoid);
        this.regionOfUse = regionOfUse;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }
    
    /**
     * Creates a new datum object by reading its data from the specified
     * input stream.
     * @param input The input stream from which the datum object is read.
     * @throws IlvReadFileException Thrown when something fails while reading
     * from the file. 
     */
    public IlvHorizontalShiftDatum(IlvInputStream input)
        throws  IlvReadFileException {
        super(input);
        try {
            // The superclass constructor already read the name; this read only repeats it and
            // leaves it unchanged if the field is missing.
            setName(input.readString("name"));
        } catch (IlvFieldNotFoundException e) {}
        try {
            // A missing region stays null, matching write, which omits a null region.
            regionOfUse = input.readString("regionOfUse");
        } catch (IlvFieldNotFoundException e) {
            regionOfUse = null;
        }
        // The offsets are required; a stream without them fails with the read exception.
        dx = input.readDouble("dx");
        dy = input.readDouble("dy");
        dz = input.readDouble("dz");
    }

    /**
     * Writes the datum object to the specified output stream.
     * @param output The output stream to which the datum object is
     * written.
     * @throws java.io.IOException Thrown when something fails while writing to
     * the file. 
     */
    public void write(IlvOutputStream output)
        throws IOException {
        super.write(output);
        if (regionOfUse != null)
            output.write("regionOfUse", regionOfUse);
        output.write("dx", dx);
        output.write("dy", dy);
        output.write("dz", dz);
    }


    /**
     * Returns the name of the region where this datum is defined. 
     * @return the name of the region.
     */
    public final String getRegionOfUse() {
        return regionOfUse;
    }

    /** 
     * Returns the x offset.
     * @return the x offset.
     */
    public final double getDX() {
        return dx;
    }

    /** 
     * Returns the y offset.
     * @return the y offset.
     */
    public final double getDY() {
        return dy;
    }
    
    /** 
     * Returns the z offset.
     * @return the z offset.
     */
    public final double getDZ() {
        return dz;
    }


    /**
     * Returns <code>true</code> if the specified object is an instance of
     * <code>IlvHorizontalShiftDatum</code> equivalent to this datum.
     * @param o the specified object. 
     * @return <code>true</code> if the specified object is a horizontal datum
     * equivalent to this horizontal datum.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality needs the superclass checks (equivalent offsets and ellipsoid plus matching
        // names) and also matching regions, both null counting as matching.
        if (o instanceof IlvHorizontalShiftDatum &&
            super.equals(o)) {
            IlvHorizontalShiftDatum geo = (IlvHorizontalShiftDatum) o;
            if((geo.getRegionOfUse() == null) != 
               (getRegionOfUse() == null)) return false;
            if (geo.getRegionOfUse() == null ||
                geo.getRegionOfUse().equals(getRegionOfUse())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the specified horizontal datum is equivalent 
     * to this horizontal datum.
     * @param datum the specified datum. 
     * @return <code>true</code> if the specified horizontal datum is 
     * equivalent to this horizontal datum.
     */
    public boolean equivalent(IlvHorizontalDatum datum) {
        if(datum instanceof IlvHorizontalShiftDatum ) {
          IlvHorizontalShiftDatum geo = (IlvHorizontalShiftDatum) datum;
          // Ellipsoids count as matching when both are null or both are equivalent; a single null
          // fails.
          if((datum.getEllipsoid() == null && getEllipsoid() == null) || 
               datum.getEllipsoid() != null && getEllipsoid() != null && 
               datum.getEllipsoid().equivalent(getEllipsoid())) {
                // Offsets are compared exactly, so values differing only by rounding, such as
                // 0.1+0.2 against 0.3, are not equivalent.
                return  geo.getDX() == dx &&
                        geo.getDY() == dy &&
                        geo.getDZ() == dz;
          }
       }
       return false;
    }
}
