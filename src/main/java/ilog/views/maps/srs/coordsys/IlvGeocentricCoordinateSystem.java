package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;

import java.io.IOException;

/**
 * This class represents a geocentric coordinate system.
 * A geocentric coordinate system is a geodetic coordinate system that
 * uses a three-dimensional cartesian coordinate system aligned with the
 * poles and equator of a reference ellipsoid. Therefore it not only relies on the ellipsoid
 * but also on the way it is positioned in space relative to the center of the earth.
 * It is cartesian with linear units, so the base unit must be linear and no direction is provided.
 * A HorizontalDatum defines the terrestrial ellipsoid and geodetic coordinate system.
 */

public class IlvGeocentricCoordinateSystem extends IlvCoordinateSystem {

	private IlvHorizontalDatum datum;
	/**
	 * Must stay declared above KERNEL: static fields initialize in source order, so otherwise
	 * KERNEL would receive a null axis-name array. Every instance shares this array, so it must
	 * not be modified.
	 */
	private static final String[] cartesianAxisNames = { "X", "Y", "Z" };

	/**
	 * A kernel coordinate system.
	 * This coordinate system has a name, the units are METER, and the datum
	 * is WGS84.
	 */
	public static final IlvGeocentricCoordinateSystem KERNEL = new IlvGeocentricCoordinateSystem(
			"Geocentric coordinate system", IlvLinearUnit.METER,
			IlvHorizontalShiftDatum.WGS84);

	/**
	 *
	 * @param name the name of the coordinate system
	 * @param linearUnit the unit of the coordinate axes
	 * @param datum the geodetic datum
	 */
	public IlvGeocentricCoordinateSystem(String name,
			IlvLinearUnit linearUnit, IlvHorizontalDatum datum) {
		super(name,
				IlvCoordSysUtil.createUnitArray(3, linearUnit),
				cartesianAxisNames);
		// The datum is kept by reference, and copies share it.
		this.datum = datum;
	}

	public IlvGeocentricCoordinateSystem(IlvGeocentricCoordinateSystem that) {
		super(that);
		this.datum = that.getHorizontalDatum();
	}

	public IlvGeocentricCoordinateSystem(IlvInputStream input) throws IlvReadFileException {
		super(input);
		// Read after the base fields, in the same order write uses.
		datum = (IlvHorizontalDatum)input.readPersistentObject("datum");
	}
	
	public void write(IlvOutputStream output) throws IOException {
		super.write(output);
		output.write("datum", datum);
	}

	public IlvCoordinateSystem copy() {
		return new IlvGeocentricCoordinateSystem(this);
	}

	public IlvLinearUnit getLinearUnit() {
		// The cast relies on axis 0 holding a linear unit, as the public constructor supplies.
		return (IlvLinearUnit)getUnit(0);
	}

	/**
	 * The geodetic datum defining the ellipsoid and the Greenwich meridian.
	 * @return the HorizontalDatum of the geocentric coordinate system.
	 */
	public IlvHorizontalDatum getHorizontalDatum() {
		return datum;
	}

	public String toString() {
		return new StringBuffer()
		.append("IlvGeocentricCoordinateSystem (unit=")
		.append(getLinearUnit().getAbbreviation())
		.append(", datum=")
		.append(datum)
		.append(")")
		.toString();
	}

	public boolean equals(Object o) {
		// Beyond the type check, only the base fields (name, units and axis names) are compared.
		return o instanceof IlvGeocentricCoordinateSystem && super.equals(o);
	}
}
