package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * The legacy representation of a linear unit, as older streams hold it.
 * It is read from those streams and turned into an <code>IlvLinearUnit</code>.
 * @see IlvLinearUnit
 */
public class IlvUnitConverter
	implements IlvPersistentObject
{
    /**
     * The number of meters in one unit, for example 0.3048 for a foot.
     */
    private double toMeters;
    private String unit;
    private String description;

    /**
     * Constructs a unit converter by reading from an input stream.
     */
    public IlvUnitConverter(IlvInputStream is)
	throws IlvReadFileException
    {
	// The field names and order match write below. Both must change together, or the streams that
	// hold this class no longer read.
	toMeters = is.readDouble("toMeters");
	unit = is.readString("unit");
	description = is.readString("description");
    }

    /**
     * Writes this unit converter to an output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException
    {
	os.write("toMeters", toMeters);
	os.write("unit", unit);
	os.write("description", description);
    }

    /**
     * Returns the number of meters in one unit.
     */
    public double getToMeters() {
	return toMeters;
    }

    /**
     * Returns the abbreviation of the unit.
     */
    public String getUnit() {
	return unit;
    }

    /**
     * Returns the description of the unit.
     */
    public String getDescription() {
	return description;
    }
}
