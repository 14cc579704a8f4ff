package ilog.views.maps.attribute;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;

import java.io.IOException;

/**
 * This class represents an attribute whose value is a double type.
 */
public class IlvDoubleAttribute extends IlvFeatureAttribute {
    private double value;

    /**
     * Constructor.
     */
    public IlvDoubleAttribute(double value) {
	this.value = value;
    }

    /**
     * Constructs a double attribute by reading from an input stream.
     */
    public IlvDoubleAttribute(IlvInputStream is)
	throws IlvReadFileException {
	// The base class is read first, in the same order as write writes it.
	super(is);
	this.value = is.readDouble("value");
    }

    /**
     * Copy constructor.
     * @param att The attribute to be copied.
     */
    public IlvDoubleAttribute(IlvDoubleAttribute att) {
	super(att);
	this.value = att.value;
    }

    /**
     * Writes this attribute to an output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException {
	// The base class writes first, so that the stream constructor reads in the same order.
	super.write(os);
	os.write("value", this.value);
    }

    /**
     * Returns the value.
     */
    public double getValue() {
	return this.value;
    }

    /**
     * Sets the value.
     */
    public void setValue(double value) {
	this.value = value;
    }

    public String toString() {
	// Large values print in exponent form: 1e7 gives "1.0E7".
	return Double.toString(this.value);
    }

    public IlvFeatureAttribute copy() {
	return new IlvDoubleAttribute(this);
    }

    /**
     * Returns a specific double value of the features.
     */
    public static double DoubleValue(IlvAttributeProperty attProperty,
				     String attName) {
	// The cast throws if the attribute has another type. An absent attribute reads as 0.
	IlvDoubleAttribute d = 
	    (IlvDoubleAttribute)attProperty.getValue(attName);
	// A missing attribute reads as 0, the same as a stored 0.
	if (d == null)
	    return 0;
	return d.getValue();
    }

}
