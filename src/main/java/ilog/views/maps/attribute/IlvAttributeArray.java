package ilog.views.maps.attribute;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureAttribute;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An array of {@link ilog.views.maps.IlvFeatureAttribute}s.
 */
public class IlvAttributeArray extends IlvFeatureAttribute {

    /**
     * Defaults to the base attribute class, which accepts any attribute.
     */
    private Class commonClass = 
	IlvFeatureAttribute.class;
    private Vector attributes = null;
    private static IlvStringAttribute nullAttribute = null;

    /**
     * Constructs an empty array.
     */
    public IlvAttributeArray() {
	// A capacity increment of 0 makes the vector double its size when it grows.
	attributes = new Vector(0, 0);
    }

    /**
     * Constructs an attribute array by reading from an input stream.
     */
    public IlvAttributeArray(IlvInputStream is) 
	throws IlvReadFileException
    {
	super(is);
	String commonClassName = is.readString("commonClassName");
	try {
	    // If the stored class name can't be found, the array falls back to the base class instead
	    // of failing the read.
	    commonClass = Class.forName(commonClassName);
	} catch (ClassNotFoundException ex) {
	    commonClass = IlvFeatureAttribute.class;	
	}
	
	IlvPersistentObject attarray[] = is.readPersistentObjects("array");
	int size = attarray.length;
	attributes = new Vector(size, 0);
	attributes.setSize(size);
	initNullAttribute();
	for (int i=0; i<size; i++) {
	    IlvFeatureAttribute feat = (IlvFeatureAttribute)attarray[i];
	    // A string attribute holding the null marker is read back as a null entry, reversing what
	    // write does.
	    if (feat.getClass() == nullAttribute.getClass() && 
		feat.toString().equals(nullAttribute.toString()))
		attributes.setElementAt(null, i);
	    else
		attributes.setElementAt(feat, i);
	}
    }

    /**
     * Writes this attribute array to an output stream.
     */
    public void write(IlvOutputStream os) 
	throws IOException 
    {
	super.write(os);
	os.write("commonClassName", commonClass.getName());
	initNullAttribute();
	// The enumeration replaces null entries with the marker, because the stream cannot store
	// nulls.
	os.write("array", new AttributeEnumeration());
    }

    /**
     * Copy constructor.
     */
    public IlvAttributeArray(IlvAttributeArray att) {
	super(att);
	this.commonClass = att.commonClass;
	int size = att.getSize();
	attributes = new Vector(size, 0);
	for (int i=0; i<size; i++) {
	    IlvFeatureAttribute feat = att.getAttribute(i);
	    // This copies each entry in depth. A null entry is kept as null.
	    attributes.addElement(feat == null ? null : feat.copy());
	}
    }

    /**
     * Returns the attribute located at the position i in this array.
     */
    public IlvFeatureAttribute getAttribute(int i) {
	return (IlvFeatureAttribute)attributes.elementAt(i);
    }

    /**
     * Sets an attribute in this array.
     * @param i The index of the attribute.
     * @param feat The attribute to be set.
     * @exception IllegalArgumentException if the specified object is
     *            not of the common class.
     */
    public void setAttribute(int i, IlvFeatureAttribute feat) {
	// Null is always accepted. Any other value must be an instance of the common class.
	if (feat != null && !commonClass.isAssignableFrom(feat.getClass())) {
	    throw new IllegalArgumentException("The attribute is not " +
					       "assignable to " +
					       commonClass);
	}
	attributes.setElementAt(feat, i);
    }

    /**
     * Sets an attribute in this array without checking its class with
     * respect to the common class.
     * @param i The index of the attribute.
     * @param feat The attribute to be set.
     */
    public void unsafeSetAttribute(int i, IlvFeatureAttribute feat) {
	attributes.setElementAt(feat, i);
    }

    /**
     * Returns the class that is common to the entries in the array.
     */
    public Class getCommonClass() {
	return commonClass;
    }

    /**
     * Sets the common class of this attribute array.
     */
    public void setCommonClass(Class clazz) {
	// Every non-null entry is checked before anything changes, so a rejected class leaves the
	// array as it was.
	int m = getSize();
	for (int i=0; i<m; i++) {
	    Object att = attributes.elementAt(i);
	    if (att != null && !clazz.isAssignableFrom(att.getClass())) {
		throw 
		    new IllegalArgumentException("Attributes are " +
						 "incompatible with " +
						 clazz);
	    }
	}
	commonClass = clazz;
    }

    /**
     * Returns the number of attributes in the array.
     */
    public int getSize() {
	return attributes.size();
    }

    /**
     * Sets the number of attributes stored in this array.
     */
    public void setSize(int size) {
	// Growing the array fills new slots with null. Shrinking it drops the entries at the end.
	attributes.setSize(size);
    }

    /**
     * Removes all attributes from this array.
     */
    public void removeAll() {
	attributes.setSize(0);
    }

    /**
     * Returns a string representation of this attribute array.
     */
    public synchronized String toString() {
	return "Array of " + commonClass.toString();
    }

    /**
     * Returns a copy of this attribute array.
     */
    public IlvFeatureAttribute copy() {
	return new IlvAttributeArray(this);
    }
    
    /**
     * The marker is created lazily and shared by all arrays. Reading and writing both call this
     * before they use it.
     */
    private static void initNullAttribute() {
	if (nullAttribute == null) {
	    nullAttribute = new IlvStringAttribute();
	    nullAttribute.setString("__IlvNull");
	}
    }
    
    /**
     * Walks the live vector, so changes made during the walk show up in the elements it returns.
     */
    final class AttributeEnumeration implements Enumeration {
	private final IlvAttributeArray owner = IlvAttributeArray.this;
	private int index = 0;
	
	public boolean hasMoreElements() {
	    return index<owner.attributes.size();
	}
	public Object nextElement() throws NoSuchElementException {
	    if (!hasMoreElements()) throw new NoSuchElementException();
	    Object el = owner.attributes.elementAt(index);
	    index++;
	    if (el == null)
		el = nullAttribute;
	    return el;
	}
    }

}
