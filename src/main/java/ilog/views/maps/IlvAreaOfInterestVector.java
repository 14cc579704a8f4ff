package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

import javax.swing.DefaultListModel;

/**
 * A persistent list of <tt>IlvAreaOfInterest</tt> objects.
 *
 */

public class IlvAreaOfInterestVector extends DefaultListModel
    implements IlvPersistentObject {

    private static final long serialVersionUID = -3682358732455448481L;

    /**
     *
     * Creates an empty vector.
     *
     */
    public IlvAreaOfInterestVector() {
    }

    /**
     * Writes an <tt>IlvAreaOfInterestVector</tt> to the output stream. The <tt>os</tt> argument represents the output stream to which you are
     * writing data.
     * <p>
     * This method does not need to be called explicitly. It is invoked when an <tt>IlvAreaOfInterestVector</tt> is written to a stream, in
     * which case the essential properties of the object are automatically written in the <tt>.ivj</tt> or <tt>.ivp</tt> files.
     *
     * @param os
     *          The stream to which you write the data.
     * @exception IOException
     *              Thrown if a write error occurs.
     */
    public void write(IlvOutputStream os) throws IOException {
        // Every element must be an IlvAreaOfInterest, or getArea throws ClassCastException.
        IlvAreaOfInterest[] locations = new IlvAreaOfInterest[getSize()];
        for (int i = 0; i < locations.length; ++i) {
            locations[i] = getArea(i);
        }
        os.write("storedLocations", locations);
    }

    /**
     * Returns a copy of the current <tt>IlvAreaOfInterestVector</tt>.
     *
     * @return The copy of the current <tt>IlvAreaOfInterestVector</tt>.
     */
    public IlvAreaOfInterestVector copy() {
        return new IlvAreaOfInterestVector(this);
    }

    /**
     * Copy constructor. Constructs a clone of the specified <tt>IlvAreaOfInterestVector</tt> object.
     */
    public IlvAreaOfInterestVector(IlvAreaOfInterestVector original) {
        // Sizes first so that set can fill each index; each area is copied, which drops its image.
        this.setSize(original.size());
        for (int i = 0; i < original.size(); ++i)
            set(i, original.getArea(i).copy());
    }

    /**
     * Return IlvAreaOfInterest
     *
     * @return IlvAreaOfInterest
     */

    public IlvAreaOfInterest getArea(int index) {
        return (IlvAreaOfInterest) get(index);
    }

    /**
     * Constructs an <tt>IlvAreaOfInterestVector</tt> previously written to an output stream.
     *
     * @param is
     *            The stream that you read from.
     * @exception IlvReadFileException
     *                Thrown if a read error occur.
     */
    public IlvAreaOfInterestVector(IlvInputStream is)
        throws IlvReadFileException {
        // Elements are added in stored order; they are not type-checked here.
        IlvPersistentObject[] obj = is.readPersistentObjects("storedLocations");
        for (int i = 0; i < obj.length; i++) {
            add(i, obj[i]);
        }
    }

}
