package ilog.views.maps.attribute;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;

import java.io.IOException;

/**
 * This class represents an attribute whose value is an integer type.
 */
public class IlvIntegerAttribute extends IlvFeatureAttribute {
    private int value;

    /**
     * Constructor.
     */
    public IlvIntegerAttribute(int value) {
	this.value = value;
    }

    /**
     * Constructs an integer attribute by reading from an input stream.
     */
    public IlvIntegerAttribute(IlvInputStream is)
	throws IlvReadFileException {
	super(is);
	this.value = is.readInt("value");
    }

    /**
     * Copy constructor.
     * @param att The attribute to be copied.
     */
    public IlvIntegerAttribute(IlvIntegerAttribute att) {
	super(att);
	this.value = att.value;
    }

    /**
     * Writes this attribute to an output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException {
	super.write(os);
	os.write("value", this.value);
    }

    /**
     * Returns the value.
     */
    public int getValue() {
	return this.value;
    }

    /**
     * Sets the value.
     */
    public void setValue(int value) {
	this.value = value;
    }

    public String toString() {
	return Integer.toString(this.value);
    }

    public IlvFeatureAttribute copy() {
	return new IlvIntegerAttribute(this);
    }

    /**
     * Returns a specific int value of the features.
     */
    public static int IntValue(IlvAttributeProperty attProperty,
			       String attName) {
	// The cast throws if the attribute has another type. An absent attribute reads as 0, so it
	// can't be told apart from a stored 0.
	IlvIntegerAttribute integer = 
	    (IlvIntegerAttribute)attProperty.getValue(attName);
	if (integer == null)
	    return 0;
	return integer.getValue();
    }

}
