/*
 * Defines length units by a single factor, meters per unit, and converts values to and from
 * meters, which toKernel and fromKernel use as the common unit. The factor is written to and read
 * from streams under the key "metersPerUnit", after the superclass fields in both directions. The
 * constants supply common units.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public class IlvLinearUnit extends IlvUnit {
    private double metersPerUnit;
    private static _LinearUnitCollection unitRegistry = null;
    public static final IlvLinearUnit METER = 
	new IlvLinearUnit(1.0, "m", "Meter");
    public static final IlvLinearUnit KILOMETER = 
	new IlvLinearUnit(1000.0, "km", "Kilometer");
    public static final IlvLinearUnit KMI = 
	new IlvLinearUnit(1852.000, "kmi", "International Nautical Mile");
    public static final IlvLinearUnit FT = 
	new IlvLinearUnit(0.3048, "ft", "International Foot");

    public static final IlvLinearUnit MI = 
	new IlvLinearUnit(1609.344, "mi", "International Statute Mile");
   
    public IlvLinearUnit(double metersPerUnit, String abbr, String name) {
	// The superclass takes the name first, so the abbr and name arguments swap places here.
	super(name, abbr);
	this.metersPerUnit = metersPerUnit;
    }

    public IlvLinearUnit(IlvLinearUnit unit) {
	super(unit);
	this.metersPerUnit = unit.getMetersPerUnit();
    }

    public IlvLinearUnit(IlvInputStream istream) throws IlvReadFileException {
	super(istream);
	this.metersPerUnit = istream.readDouble("metersPerUnit");
    }
    public void write(IlvOutputStream ostream) throws IOException {
	super.write(ostream);
	ostream.write("metersPerUnit", getMetersPerUnit());
    }

    public final double getMetersPerUnit() {
	return metersPerUnit;
    }

    /**
     * Divides by the factor: 1852 meters in KMI gives 1.0, and a zero factor gives infinity or
     * NaN.
     */
    public final double fromMeters(double meters) {	
	return meters/metersPerUnit;
    }
    
    public final double toMeters(double ovalue) {	
	return metersPerUnit*ovalue;
    }

    public final double toKernel(double ovalue) {	
	return toMeters(ovalue);
    }
    public final double fromKernel(double ovalue) {	
	return fromMeters(ovalue);
    }
    /**
     * Compares only the factor, exactly, so a unit built with 1000.0 and any name is equivalent to
     * KILOMETER.
     */
    public final boolean equivalent(IlvUnit otherUnit) {
	if (otherUnit instanceof IlvLinearUnit) {
	    return (((IlvLinearUnit) otherUnit).getMetersPerUnit() == 
		    getMetersPerUnit());
	}
	return false;
    }
    public final IlvUnit copy() {
	return new IlvLinearUnit(this);
    }    
}
