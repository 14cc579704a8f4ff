package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;

import java.io.IOException;

/**
 * This class represents a standard geographic coordinate system, which is a geodetic coordinate system that uses longitude and latitude (and optionally a height) to define locations on the group of ellipsoids of revolution that approximate the dimensions of the surface of the earth.
 */

public class IlvGeographicCoordinateSystem extends IlvCoordinateSystem {

	private IlvHorizontalDatum datum;
	private IlvMeridian primeMeridian;

	// Axes names
	private static final String axisNames2D[] =
	{ "longitude", "latitude"};
	// Axes names
	private static final String axisNames3D[] =
	{ "longitude", "latitude", "height" };

	/**
	 * Must be declared above KERNEL, and degreeUnits above WGS84, because static fields initialize
	 * in source order. Both constants keep these arrays and axisNames3D by reference, so they must
	 * not be modified.
	 */
	private static final IlvUnit radianUnits[] =
	{ IlvAngularUnit.RADIAN, IlvAngularUnit.RADIAN, IlvLinearUnit.METER };

    /**
     * A kernel coordinate system.
     * This coordinate system has a kernel name, the angular units are RADIAN
     * and the height is in METER (3D), the prime meridian is GREENWICH,
     * the datum is WGS84.
     */
    public static final IlvGeographicCoordinateSystem KERNEL = 
	     new IlvGeographicCoordinateSystem("KERNEL", IlvMeridian.GREENWICH,
                                             radianUnits, axisNames3D,
                                             IlvHorizontalShiftDatum.WGS84);
	private static final IlvUnit degreeUnits[] =
	{ IlvAngularUnit.DEGREE, IlvAngularUnit.DEGREE, IlvLinearUnit.METER };

    /**
     * A WGS84 coordinate system.
     * This coordinate system has a name, the angular units are DEGREE
     * and the height is in METER (3D), the prime meridian is GREENWICH,
     * the datum is WGS84.
     */
    public static final IlvGeographicCoordinateSystem WGS84 = 
	     new IlvGeographicCoordinateSystem("WGS84", IlvMeridian.GREENWICH,
                                             degreeUnits, axisNames3D,
                                             IlvHorizontalShiftDatum.WGS84);
	public IlvGeographicCoordinateSystem(IlvHorizontalDatum datum,
			IlvMeridian primeMeridian) {
		// Builds a 2D system named after the datum whose two axes use the prime meridian's angular
		// unit.
		this(datum.getName(), primeMeridian, 
			IlvCoordSysUtil.createUnitArray(2, primeMeridian.getUnit()),
			axisNames2D, datum);
	}

	/**
	 * 
	 * @param name the coordinate system name
	 * @param datum the geodetic datum (ellipsoid and Greenwich meridian 
	 * position in the world)
	 * @param primeMeridian the prime meridian (defining the origin of longitudes
	 * (longitude = 0).
	 * @param angularUnit the angular unit of the coordinate system.
	 * @param linearUnit the linear unit of the coordinate system.
	 * Can be set to null if the coordinate system is 2D.
	 */
	public IlvGeographicCoordinateSystem(String name,
			IlvHorizontalDatum datum, IlvMeridian primeMeridian,
			IlvAngularUnit angularUnit, IlvLinearUnit linearUnit) {
		// The same null test picks both the unit count and the axis names, so their lengths always
		// satisfy the base constructor's check.
		this(name, primeMeridian, createUnits(angularUnit, linearUnit),
			(linearUnit == null) ? axisNames2D : axisNames3D, datum);
	}

	protected IlvGeographicCoordinateSystem(String name,
			IlvMeridian primeMeridian, IlvUnit[] units,
			String[] axisNames, IlvHorizontalDatum datum) {
		super(name, units, axisNames);
		// The datum and meridian are stored by reference, and copies share them.
		this.datum = datum;
		this.primeMeridian = primeMeridian;
	}

	public IlvGeographicCoordinateSystem(IlvGeographicCoordinateSystem that) {
		super(that);
		this.datum = that.getDatum();
		this.primeMeridian = that.getPrimeMeridian();
	}

	public IlvGeographicCoordinateSystem(IlvInputStream input) throws IlvReadFileException {
		super(input);
		// The read order matches write: base fields, then the datum, then the prime meridian.
		datum = (IlvHorizontalDatum)input.readPersistentObject("datum");
		primeMeridian = (IlvMeridian)input.readPersistentObject("primeMeridian");
	}

	
	public void write(IlvOutputStream output) throws IOException {
		super.write(output);
		output.write("datum", getDatum());
		output.write("primeMeridian", getPrimeMeridian());
	}

	private static IlvUnit[] createUnits(IlvAngularUnit angularUnit,
			IlvLinearUnit linearUnit) {
		// Example: DEGREE and METER give {DEGREE, DEGREE, METER}; DEGREE and null give {DEGREE,
		// DEGREE}.
		IlvUnit[] units = new IlvUnit[(linearUnit == null) ? 2 : 3];
		units[0] = angularUnit;
		units[1] = angularUnit;
		if (linearUnit != null)
			units[2] = linearUnit;
		return units;
	}

	/**
	 * Gets the prime meridian which defines the origin for longitude
	 * (longitude = 0). Usually it is the Greenwich meridian.
	 * @return the prime meridian of the coordinate system.
	 */
	public IlvMeridian getPrimeMeridian() {
		return primeMeridian;
	}

	/**
	 * Gets a the HorizontalDatum of the geographic coordinate system.
	 * The HorizontalDatum allows the definition of the terrestrial ellipsoid and geodetic coordinate system.
	 * @return the HorizontalDatum of the geographic coordinate system.
	 */
	public IlvHorizontalDatum getDatum() {
		return datum;
	}

	/**
	 *
	 * @see IlvCoordinateSystem#copy()
	 */
	public IlvCoordinateSystem copy() {
		return new IlvGeographicCoordinateSystem(this);
	}

	public boolean equals(Object o) {
		if (o instanceof IlvGeographicCoordinateSystem && super.equals(o)) {
			IlvGeographicCoordinateSystem that = (IlvGeographicCoordinateSystem) o;
			// The datum must be non-null on this side. Apart from the base fields, only the datum
			// is compared.
			if (!this.getDatum().equals(that.getDatum()))
				return false;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates a string from the spherical coordinate system.
 	 * @return a string describing the coordinate system.
	 */
	public String toString() {
		return new StringBuffer()
				.append("geographicCS(name=")
				.append(this.getName())
				.append(", PM=")
				.append(getPrimeMeridian())
				.append(", datum=")
				.append(getDatum())
				.append(")")
				.toString();
	}

	/**
	 * Returns a new equivalent linear units.
	 * 
	 * @return A linear unit whose length is the distance along the equator
	 *         covered by one angular unit of this coordinate system.
	 */
	public IlvLinearUnit equivalentLinearUnit() {
		double a = getDatum().getEllipsoid().getA();
		// The cast assumes axis 0 is angular. Example: with a = 6378137 and degrees (about
		// 0.01745329 radians per unit), one unit spans about 111319.5 units of a.
		double scale = ((IlvAngularUnit) getUnit(0)).getRadiansPerUnit();
		return new IlvLinearUnit(a * scale, getUnit(0).getAbbreviation(),
				"Default conversion at equator");
	}
			
}
