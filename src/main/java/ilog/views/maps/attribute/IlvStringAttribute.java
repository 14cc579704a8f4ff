package ilog.views.maps.attribute;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;

import java.io.IOException;

/**
 * This class represents an attribute whose value is a String.
 */
public class IlvStringAttribute extends IlvFeatureAttribute {
    private String string;
    private char[] chars;

    /**
     * Constructor.
     */
    public IlvStringAttribute() {
	setString(null); 
    }

    /**
     * Constructor.
     */
    public IlvStringAttribute(String string) {
	setString(string); 
    }

    /**
     * Copy constructor.
     */
    public IlvStringAttribute(IlvStringAttribute att) {
	super(att);
	setString(att.getString()); 
    }

    /**
     * Constructs a string attribute by reading from an input stream.
     */
    public IlvStringAttribute(IlvInputStream is)
	throws IlvReadFileException {
	super(is);
	setString(is.readString("value"));
    }

    /**
     * Writes this attribute to an output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException {
	super.write(os);
	os.write("value", toString());
    }


    /**
     * Sets the string attribute from a char table.
     */
    public void setChars(char[] chars) {
	// Only one of string and chars is set at a time. Setting one clears the other.
	this.chars = chars;
	string = null;
    }

    /**
     * Sets the string attribute.
     */
    public void setString(String string) {
	this.string = string;
	chars = null;
    }

    /**
     * Returns the string attribute.
     */
    public String getString() {
	// A stored string takes precedence. Otherwise the chars are read up to the first '\0'. For
	// example, {'a','b','\0','c'} gives "ab".
	if (string != null)
	    return string;
	else if (chars != null) {
	    // without a terminating '\0' the whole table is used
	    int nullIndex=chars.length;
	    for (int i=0; i<chars.length; i++) {
		if (chars[i] == '\0') {
		    nullIndex=i;
		    break;
		}
	    }
	    // Copies the chars each time it is called, so later changes to the table show up.
	    return new String(chars, 0, nullIndex);
	} else 
	    return "__ null __";
    }

    /**
     * Returns a string representation of this attribute.
     */
    public String toString() {
	String str = getString();
	if (str == null)
	    return "__ null __";
	return str;
    }

    /**
     * Returns a copy of this attribute.
     */
    public IlvFeatureAttribute copy() {
	return new IlvStringAttribute(this);
    }


    /**
     * Returns a specific string value of the features.
     */
    public static String StringValue(IlvAttributeProperty attProperty,
				     String attName) {
	// The cast throws if the attribute has another type. An absent attribute gives null, while an
	// unset one gives the marker text.
	IlvStringAttribute str = 
	    (IlvStringAttribute)attProperty.getValue(attName);
	if (str == null)
	    return null;
	return str.getString();
    }

}
