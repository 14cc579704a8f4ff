package ilog.views.maps.projection;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.io.Serializable;

/**
 * Describes the datum of a geographical coordinate system.
 * <P>
 * A kernel collection of horizontal datums is available by invoking
 * {@link ilog.views.maps.projection.IlvHorizontalDatumCollection#GetKernelCollection() 
 * IlvHorizontalDatumCollection.GetKernelCollection}.
 * Its datums can be accessed by invoking
 * {@link ilog.views.maps.projection.IlvHorizontalDatumCollection#getDatum(String)}.
 * @see IlvEllipsoid
 */
public abstract class IlvHorizontalDatum
implements Serializable, IlvPersistentObject
{

    private IlvEllipsoid ellipsoid;
    private String name;
    private static IlvHorizontalDatumConverterFactory converterFactory = null;
    
    /**
     * Creates a datum with the specified name and ellipsoid.
     * @param name The name. For example: "WGS84".
     * @param ellipsoid The ellipsoid. 
     * @see IlvEllipsoid#WGS84    
     */
    protected IlvHorizontalDatum(String name, IlvEllipsoid ellipsoid) {
        this.name = name;
        this.ellipsoid = ellipsoid;
    }

    /**
     * Creates a new datum object by reading its data from the specified
     * input stream.
     * @param input The input stream from which the datum is read.                   
     * @throws IlvReadFileException Thrown when something fails while reading
     * from the file. 
     */
    protected IlvHorizontalDatum(IlvInputStream input)
        throws IlvReadFileException {
        // The name is optional in the stream; a missing field gives an empty name so older data
        // still reads.
        ellipsoid = (IlvEllipsoid) input.readPersistentObject("ellipsoid");
        try {
            name = input.readString("name");
        } catch (IlvFieldNotFoundException e) {
            name = "";
        }
    }

    /**
     * Writes the datum to the specified output stream.
     * @param output The output stream to which the datum is
     * written.
     * @throws java.io.IOException Thrown when something fails while writing to
     * the file. 
     */
    public void write(IlvOutputStream output)
        throws IOException {
        output.write("ellipsoid", ellipsoid);
        output.write("name", name);
    }

    /**
     * Returns this datum ellipsoid.
     * @return the ellipsoid.
     */
    public final IlvEllipsoid getEllipsoid() {
        return this.ellipsoid;
    }

    /**
     * return the name of this datum.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Returns <code>true</code> if the specified horizontal datum is 
     * equivalent to this horizontal datum.
     * @param datum the specified datum. 
     * @return <code>true</code> if the specified horizontal datum is 
     * equivalent to this horizontal datum.
     */
    public abstract boolean equivalent(IlvHorizontalDatum datum);

    /**
     * Returns a hash code consistent with {@link #equals(Object)}.
     * @return the hash code of the datum name, or 0 if the name is null.
     */
    public int hashCode() {
        String n = getName();
        return n == null ? 0 : n.hashCode();
    }

    /**
     * Returns <code>true</code> if the specified object is an instance of
     * <code>IlvHorizontalDatum</code> equivalent to this horizontal datum.
     * @param o the specified object. 
     * @return <code>true</code> if the specified datum is a datum
     * equivalent to this object.
     */
    public boolean equals(Object o) {
        // Two datums are equal only when equivalent() holds and their names match, both null
        // counting as matching.
        if (o == this) {
            return true;
        }

        // hashCode depends only on the name, so equal datums hash alike.
        if (o instanceof IlvHorizontalDatum &&
            equivalent((IlvHorizontalDatum) o)) {
            IlvHorizontalDatum geo = (IlvHorizontalDatum) o;
            if ((geo.getName() == null) != (getName() == null)) {
                return false;
            }
            if (geo.getName() == null ||
                geo.getName().equals(getName())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Returns the converter factory.
     * @return the converter factory.
     */
    public static IlvHorizontalDatumConverterFactory GetConverterFactory() {
    	// Lazily creates the default factory on first use; no synchronization, so concurrent first
    	// calls may each build one.
    	if(converterFactory == null)
    		converterFactory = new IlvDefaultDatumConverterFactory();
    	return converterFactory;
    }
    
    /**
     * Set the converter factory.
     * Allow to set a special converter factory.
     * @param factory the converter factory.
     */
    public static void SetConverterFactory(IlvHorizontalDatumConverterFactory factory) {
    	// Passing null makes the next GetConverterFactory call restore the default factory.
    	converterFactory = factory;
    }
    
    public String toString() {
    	return this.getName();
    }
}
