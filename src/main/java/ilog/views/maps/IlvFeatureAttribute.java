package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * This class is the base class of the values of the attributes of a
 * {@link ilog.views.maps.IlvMapFeature}
 * (see the <code>ilog.views.maps.attribute</code> package).
 * Attributes are persistent: each subclass writes its value in
 * {@link #write(IlvOutputStream)} after calling <code>super.write</code>,
 * and reads it back in a constructor taking an <code>IlvInputStream</code>.
 * @see ilog.views.maps.IlvFeatureAttributeProperty
 */
public abstract class IlvFeatureAttribute implements IlvPersistentObject {

    /**
     * Constructor.
     */
    public IlvFeatureAttribute() {
    }

    /**
     * Constructs an attribute by reading from an input stream.
     * The base class stores no field, so nothing is read here.
     * @param is The input stream.
     */
    public IlvFeatureAttribute(IlvInputStream is)
	throws IlvReadFileException {
    }

    /**
     * Copy constructor.
     * @param source The attribute to be copied.
     */
    public IlvFeatureAttribute(IlvFeatureAttribute source) {
    }

    /**
     * Writes this attribute to an output stream. The base class stores no
     * field; subclasses call this method first and then write their value.
     * @param os The output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException {
    }

    /**
     * Returns a copy of this attribute.
     */
    public abstract IlvFeatureAttribute copy();
}
