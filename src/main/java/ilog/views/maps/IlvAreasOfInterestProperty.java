package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * Local property to store areas of interest.
 *
 */
public class IlvAreasOfInterestProperty extends IlvNamedProperty {

    private static final long serialVersionUID = 2884399820920981073L;

    // /////////////////////////////////////////////////
    // Members
    // /////////////////////////////////////////////////

    public static final String NAME = "__IlvAreasOfInterest";

    private IlvAreaOfInterestVector areasOfInterest;

    // /////////////////////////////////////////////////
    // Constructors / Accessors
    // /////////////////////////////////////////////////

    /**
     * @param vector
     *            The default areas of interest.
     */
    public IlvAreasOfInterestProperty(IlvAreaOfInterestVector vector) {
        super(NAME);
        // Holds a copy, so later changes to the given vector do not reach the property.
        areasOfInterest = vector.copy();
    }

    /**
     * @param prop
     *            Copy constructor.
     */
    public IlvAreasOfInterestProperty(IlvAreasOfInterestProperty prop) {
        super(prop);
        // The source property must hold a vector, or this throws NullPointerException.
        areasOfInterest = prop.getAreasOfInterest().copy();
    }

    /**
     * @param is
     *            the input stream
     * @exception IlvReadFileException
     *                Thrown if a read error occur.
     */
    public IlvAreasOfInterestProperty(IlvInputStream is)
        throws IlvReadFileException {
        super(is);
        // The key must match the one used in write.
        areasOfInterest = (IlvAreaOfInterestVector) is.readPersistentObject("AreasOfInterest");
    }

    /**
     * Writes an <tt>IlvAreasOfInterestProperty</tt> to the output stream.
     * The <tt>os</tt> argument represents the output stream to which you are writing data.
     * <p>This method does not need to be called explicitly. It is invoked when an <tt>IlvAreasOfInterestProperty</tt> is written to a stream, in which case the essential properties of the object are automatically written in the <tt>.ivj</tt> or <tt>.ivp</tt> files.
     *
     * @param os
     *          The stream to which you write the data.
     * @exception IOException
     *              Thrown if a write error occurs.
     */
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("AreasOfInterest", areasOfInterest);
    }

    /**
     * Returns a copy of the current <tt>IlvAreasOfInterestProperty</tt>.
     *
     * @return The copy of the current <tt>IlvAreasOfInterestProperty</tt>.
     */
    public IlvNamedProperty copy() {
        return new IlvAreasOfInterestProperty(this);
    }

    /**
     * Returns <tt>true</tt> to indicate that this property is persistent.
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the IlvAreaOfInterestVector held by this property.
     * @return An IlvAreaOfInterestVector.
     */
    public IlvAreaOfInterestVector getAreasOfInterest() {
        return areasOfInterest;
    }

    /**
     * Returns the IlvAreaOfInterestVector associated with an input manager. If such a property is yet not set, a new one is
     * created.
     * @return An IlvAreaOfInterestVector from the give manager.
     */
    public static IlvAreaOfInterestVector GetAreasOfInterest(IlvManager manager) {
        // Lazily attaches an empty vector the first time, so the result is never null for a
        // manager without one.
        IlvAreasOfInterestProperty p = (IlvAreasOfInterestProperty) manager
                .getNamedProperty(NAME);
        if (p == null) {
            p = new IlvAreasOfInterestProperty(new IlvAreaOfInterestVector());
            manager.setNamedProperty(p);
        }
        // Returns the held vector itself, not a copy, so additions to it are stored with the
        // manager.
        return p.getAreasOfInterest();
    }

}
