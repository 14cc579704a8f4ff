package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvUnit;

import java.io.IOException;

/**
 * This class describes a coordinate system.
 * A coordinate system is represented by an optional name and a list of coordinate units, one per coordinate axis.
 * Each axis has a name (some GIS use them to identify the axes { EAST+, SOUTH+ etc... }).
 */
public abstract class IlvCoordinateSystem implements IlvPersistentObject {

	/**
	 * Constructs a CoordinateSystem with the specified name, units and axes names.
	 * @param name the coordinate system name (optional: can be null).
	 * @param units the units of the coordinate system.
	 * @param axisNames the axis names of the coordinate system.
	 */
	protected IlvCoordinateSystem(String name,
			IlvUnit[] units, String[] axisNames) {
		super();
		// Every axis needs exactly one unit and one name, because getDimension reads only units
		// while the accessors index both arrays with the same index. A null array throws
		// NullPointerException here.
		if (units.length != axisNames.length)
			throw new IllegalArgumentException("Unit number does not match axis number");
		this.name = name;
		// The arrays are kept by reference, so a caller that later changes them changes this
		// coordinate system.
		this.units = units;
		this.axisNames = axisNames;
	}

	/**
	 * Copy constructor.
	 * @param that the coordinate system to copy.
	 */
	protected IlvCoordinateSystem(IlvCoordinateSystem that) {
		name = that.getName();
		int dim = that.getDimension();
		// Fresh arrays, so the copy shares no array with the source; the unit objects and name
		// strings themselves are shared.
		units = new IlvUnit[dim];
		axisNames = new String[dim];
		for (int i = 0; i < dim; i++) {
			units[i] = that.getUnit(i);
			axisNames[i] = that.getAxisName(i);
		}
	}

	protected IlvCoordinateSystem(IlvInputStream input)
			throws IlvReadFileException {
		name = null;
		try {
			// The name is optional: write omits it when null, and a missing field leaves it null
			// here.
			name = input.readString("name");
		} catch (IlvFieldNotFoundException e) {}
		IlvPersistentObject[] units = input.readPersistentObjects("units");
		this.units = new IlvUnit[units.length];
		for (int i = 0; i < units.length; i++)
			this.units[i] = (IlvUnit)units[i];
		this.axisNames = input.readStringArray("axisNames");
	}
	
	/**
	 * Field keys must match those read by the stream constructor.
	 */
	public void write(IlvOutputStream output) throws IOException {
		if (getName() != null)
			output.write("name", getName());
		output.write("units", units);
		output.write("axisNames", axisNames);
	}

	/**
	 * Duplicates a coordinate system.
	 * @return a copy of this coordinate system.
	 */
	public abstract IlvCoordinateSystem copy();

	/**
	 * The name of the coordinate system (optional).
	 * @return the coordinate system name or <code>null</code>.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The dimension of the coordinate system.
	 * @return the dimension of the coordinate system.
	 */
	public int getDimension() {
		return units.length;
	}

	/**
	 * The measurement unit of an axis.
	 * @param i the axis index from 0 to getDimension() - 1
	 * @return the measure unit of the axis of index <code>i</code>.
	 */
	public IlvUnit getUnit(int i) {
		return units[i];
	}

	/**
	 * Get the name of an axis.
	 * @param i the axis index from 0 to getDimension() - 1
	 * @return the name of the axis of index <code>i</code>.
	 */
	public String getAxisName(int i) {
		return axisNames[i];
	}

	/**
	 * See if this coordinate system is the same as another one.
	 * @param obj the other coordinate system.
	 * @return <code>true</code> if this coordinate system has the same
	 * name, dimension, units and axis names as another coordinate system;
	 * <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof IlvCoordinateSystem) {
			IlvCoordinateSystem that = (IlvCoordinateSystem)obj;
			// Names match only when both are null or both are equal.
			if ((this.getName() == null) == (that.getName() == null)) {
				if (this.getName() != null && !this.getName().equals(that.getName()))
					return false;
				// Dimensions are compared before the loop so that indexing the other system's axes
				// stays in range.
				if (this.getDimension() != that.getDimension())
				    return false;
				int dim = this.getDimension();
				for (int i = 0; i < dim; i++) {
					// A null unit or axis name matches only another null at the same index.
					if (((this.getUnit(i) == null) != (that.getUnit(i) == null)) ||
							(this.getUnit(i) != null && !this.getUnit(i).equals(that.getUnit(i))))
						return false;
					if (((this.getAxisName(i) == null) != (that.getAxisName(i) == null)) ||
							(this.getAxisName(i) != null && !this.getAxisName(i).equals(that.getAxisName(i))))
						return false;
				}
				return true;
			} else
				return false;
		}
		return false;
	}

	/**
	 * Convert a coordinate value into a readable string, listing each axis
	 * name with its value and unit abbreviation (at most three axes).
	 * @param value the vector of value corresponding to a location in the
	 * coordinate system.
	 * @return the string corresponding to the value.
	 */
	public String toString(IlvCoordinate value) {
		// Only the first three axes are printed, using x, y and z of the value. Each unit
		// abbreviation follows its value with no space, and the units of the printed axes must be
		// non-null.
		StringBuffer coord = new StringBuffer();
		int dim = getDimension();		
		if (dim >= 1) {
			coord.append("(");
			coord.append(getAxisName(0));
			coord.append(" = ");
			coord.append(value.x);
			coord.append(getUnit(0).getAbbreviation());
			coord.append(", ");
		}
		if (dim >= 2) {
			coord.append(getAxisName(1));
			coord.append(" = ");
			coord.append(value.y);
			coord.append(getUnit(1).getAbbreviation());
			coord.append(", ");
		}
		if (dim >= 3) {
			coord.append(getAxisName(2));
			coord.append(" = ");
			coord.append(value.z);
			coord.append(getUnit(2).getAbbreviation());
			coord.append(")");
		}
		return coord.toString();
	}
	
	// The name of the coordinate system
	private String name;

	// The measurement units
	private IlvUnit[] units;

	// The name of the axes
	private String[] axisNames;
}
