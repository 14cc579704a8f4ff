package ilog.views.maps.attribute;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;

import java.io.IOException;

/**
 * This class represents an attribute whose value is a boolean type.
 */
public class IlvBooleanAttribute extends IlvFeatureAttribute {
    private Boolean value;

    /**
     * Constructor.
     */
    public IlvBooleanAttribute(Boolean value) {
	// Keeps null as given. After that, isTrue and isFalse throw, and toString returns "FALSE".
	this.value = value;
    }

    /**
     * Constructor.
     */
    public IlvBooleanAttribute(boolean value) {
	setValue(value);
    }

    /**
     * Constructs an IlvBooleanAttribute by reading from an input stream.
     */
    public IlvBooleanAttribute(IlvInputStream is)
	throws IlvReadFileException
    {
	super(is);
	boolean boolValue = is.readBoolean("value");
	// Stores the shared Boolean constants, so the identity test in toString works.
	if (boolValue)
	    value = Boolean.TRUE;
	else
	    value = Boolean.FALSE;
    }

    /**
     * Copy constructor.
     * @param att The attribute to be copied.
     */
    public IlvBooleanAttribute(IlvBooleanAttribute att) {
	super(att);
	this.value = att.value;
    }

    /**
     * Writes this attribute to an output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException
    {
	super.write(os);
	// Calls isTrue, so writing fails when the value is null.
	os.write("value", isTrue());
    }

    /**
     * Return the value.
     */
    public Boolean getValue() {
	return this.value;
    }

    /**
     * Set the value.
     */
    public void setValue(Boolean value) {
	this.value = value;
    }

    /**
     * Set the value from boolean.
     */
    public void setValue(boolean value) {
	if (value)
	    this.value = Boolean.TRUE;
	else
	    this.value = Boolean.FALSE;
    }

    /**
     * Returns <code>true</code> if the value is <code>TRUE</code>.
     */
    public boolean isTrue() {
	// Throws a NullPointerException when the value is null.
	return value.equals(Boolean.TRUE);
    }

    /**
     * Returns <code>true</code> if the value is <code>FALSE</code>.
     */
    public boolean isFalse() {
	return value.equals(Boolean.FALSE);
    }


    public String toString() {
	// This compares by identity. A Boolean that equals TRUE but is a separate object, passed in
	// through the Boolean setter, prints as "FALSE".
	if (value == Boolean.TRUE) 
	    return new String("TRUE");
	else
	    return new String("FALSE");
    }

    public IlvFeatureAttribute copy() {
	return new IlvBooleanAttribute(this);
    }

    /**
     * Returns a specific boolean value of the features.
     */
    public static boolean BooleanValue(IlvAttributeProperty attProperty,
				       String attName) {
	// The cast throws if the attribute has another type. An attribute that is absent counts as
	// false.
	IlvBooleanAttribute bool = 
	    (IlvBooleanAttribute)attProperty.getValue(attName);
	if (bool == null) 
	    return false;
	return bool.isTrue();
    }

}
