package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;

import java.io.IOException;

/**
 * This class describes a meridian.
 * It defines a longitude offset (positive if Eastward, negative if Westward) from the Greenwich Meridian,
 * expressed in any IlvAngularUnit.
 */

public class IlvMeridian implements IlvPersistentObject {

	/**
	 *
	 * @param name the name of the prime meridian
	 * @param longitude the longitude offset from the Greenwich meridian
	 * @param unit the angular unit of the prime meridian
	 */
	public IlvMeridian(String name, double longitude, IlvAngularUnit unit) {
		this.name = name;
		// Positive longitude is east of Greenwich and negative is west, in the given unit.
		this.longitude = longitude;
		this.unit = unit;
	}
	
	public IlvMeridian(IlvInputStream input) throws IlvReadFileException {
		name = null;
		try {
			// The name is optional: write omits it when null, and a missing field leaves it null
			// here.
			name = input.readString("name");
		} catch (IlvFieldNotFoundException e) {}
		longitude = input.readDouble("longitude");
		// The key "angularUnit" must match the one used by write.
		unit = (IlvAngularUnit)input.readPersistentObject("angularUnit");
	}
	
	public void write(IlvOutputStream output) throws IOException {
		if (getName() != null)
			output.write("name", getName());
		output.write("longitude", getLongitude());
		output.write("angularUnit", getUnit());
	}

	/**
	 * the name of the prime meridian
	 * @return the prime meridian name
	 */
	public String getName() {
		return name;
	}

	/**
	 * The longitude offset from the Greenwich meridian in the unit associated
	 * to this meridian.
	 * @return the longitude offset from the Greenwich meridian.
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * The unit used for longitude.
	 * @return the unit used for longitude.
	 */
	public IlvAngularUnit getUnit() {
		return unit;
	}

	public String toString() {
		// Falls back to the unit's name when it has no abbreviation; the unit itself must be
		// non-null.
		return  "IlvMeridian(name=" +
			(getName() != null ? "\"" + getName() + "\"" : "null") + ", " +
			"longitude=" + getLongitude() + " " + ((getUnit().getAbbreviation() != null) ? getUnit().getAbbreviation() : getUnit().getName()) + ")";
	}

	private String name;
	private double longitude;
	private IlvAngularUnit unit;

	/**
	 * The Greenwich Meridian in degrees.
	 */
	public static final IlvMeridian GREENWICH = new IlvMeridian("Greenwich", 0.0, IlvAngularUnit.DEGREE);

   /**
    * The Paris Meridian in degrees.
    */
   public static final IlvMeridian PARIS     = new IlvMeridian("Paris",     2.33722917, IlvAngularUnit.DEGREE);
}
