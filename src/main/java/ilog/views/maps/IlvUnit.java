package ilog.views.maps;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The abstract representation of a unit.
 * <p> A unit is defined by two elements:
 * <ul>
 *   <li>A physical magnitude.
 *   <li>A coefficient.
 * </ul>
 *
 */
public abstract class IlvUnit
	implements IlvPersistentObject
{
    private String name;
    private String abbreviation;

    private static _UnitCollection unitCollection = null;

    /**
     * Constructor.
     * @param name The unit name.
     * @param abbreviation The unit short name.
     */
    protected IlvUnit(String name, String abbreviation) {
	this.name = name;
	this.abbreviation = abbreviation;
    }

    /**
     * Copy constructor.
     * @param unit The unit to copy.
     */
    protected IlvUnit(IlvUnit unit) {
	this.name = unit.getName();
	this.abbreviation = unit.getAbbreviation();
    }


    /**
     * Constructs a unit by reading from an input stream.
     */
    protected IlvUnit(IlvInputStream is)
	throws IlvReadFileException
    {
	// Either field may be absent from the stream; a missing field leaves it null instead of
	// failing the read.
	name = null;
	abbreviation = null;

	try {
	    name = is.readString("name");
	} catch (IlvFieldNotFoundException e1) {
	}
	try {
	    abbreviation = is.readString("abbreviation");
	} catch (IlvFieldNotFoundException e1) {
	}
    }


    /**
     * Writes this unit to an output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException
    {
	// Null fields are skipped, so a unit written here and read back by the stream constructor
	// keeps its nulls.
	if (getName()!=null)
	    os.write("name", getName());
	if (getAbbreviation()!=null)
	    os.write("abbreviation", getAbbreviation());
    }


    /**
     * Returns the name of this unit.
     */
    public String getName() {
	return name;
    }


    /**
     * Returns the abbreviation of this unit.
     */
    public String getAbbreviation() {
	return abbreviation;
    }


    /**
     * Returns a short string representation of this unit. By default this method
     * returns the unit abbreviation.
     */
    public String toString() {
	// Never returns null, even when the unit has no abbreviation.
	if (getAbbreviation() == null)
	    return "";
	else
	    return getAbbreviation();
    }


    /**
     * Converts a value expressed with this unit, into a value expressed in
     * kernel terms (that is, the same terms, but always in the same order of
     * magnitude).
     * <p> For example: Inches are converted into meters.
     * @param value A value expressed with this unit.
     * @return A value expressed in kernel terms.
     */
    public abstract double toKernel(double value);


    /**
     * Converts a value expressed in kernel terms into a value expressed with
     * this unit.
     * @param value A value expressed in kernel terms.
     * @return A value expressed with this unit.
     */
    public abstract double fromKernel(double value);


    /**
     * Returns <code>true</code> if two units are equivalent.
     * @param unit A unit.
     * @return <code>true</code> if this unit is equivalent to the unit.
     */
    public abstract boolean equivalent(IlvUnit unit);

    /**
     * Returns <code>true</code> if the object is an instance of
     * IlvUnit with the same attributes.
     * @param obj The object to be compared.
     */
    public boolean equals(Object obj) {
	// Two units are equal only when equivalent() holds and the names and abbreviations both match.
	// Two null names count as matching, as do two null abbreviations.
	if (!(obj instanceof IlvUnit))
	    return false;
	IlvUnit unit = (IlvUnit)obj;
	if (equivalent(unit)) {
	    boolean bname = false;
	    if (unit.getName() == null && getName() == null)
		bname = true;
	    else if (unit.getName() != null && getName() != null &&
		     unit.getName().equals(getName()))
		bname = true;
	    if (!bname)
		return false;
	    boolean bunit = false;
	    if (unit.getAbbreviation()==null && getAbbreviation() == null)
		bunit = true;
	    else if (unit.getAbbreviation() != null && getAbbreviation() != null
		     && unit.getAbbreviation().equals(getAbbreviation()))
		bunit = true;
	    if (!bunit)
		return false;
	    return true;
	}
	return false;
    }


    /**
     * Returns a registered unit.
     * @param abbreviation Unit abbreviation.
     * @return The registered unit for this abbreviation or <code>null</code>.
     */
    public static IlvUnit GetRegisteredUnit(String abbreviation) {
	return getRegistry().getUnit(abbreviation);
    }


    /**
     * Returns an enumeration of the registered units.
     * @return An enumeration on the registered units.
     */
    public static Enumeration GetRegisteredUnits() {
	return getRegistry().getUnits();
    }

    /**
     * The registry is built lazily on first use. Building it runs initUnits, which adds every
     * predefined unit.
     */
    private static _UnitCollection getRegistry() {
	_UnitCollection collection;
	Class class1;
	// The class object found here is used as the lock, so the check and the creation of the
	// collection happen atomically.
	if(unitClass == null)
	    class1 = unitClass = classForName("ilog.views.maps.IlvUnit");
	else
	    class1 = unitClass;
	// Without this block, two threads could each build a separate collection.
	synchronized(class1) {
	    if(unitCollection == null)
		unitCollection = new _UnitCollection();
	    collection = unitCollection;
	}
	return collection;
    }

    static Class unitClass;

    /**
     * A missing class is turned into an unchecked error, with the ClassNotFoundException kept as
     * its cause.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    NoClassDefFoundError error = new NoClassDefFoundError();
	    error.initCause(e);
	    throw error;
	}
    }

}
