package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class describes the attributes of an {@link ilog.views.maps.IlvAttributeProperty}.
 * It can be added to an {@link ilog.views.IlvManager}. Then all
 * the {@link ilog.views.maps.IlvAttributeProperty}
 * instances related to this {@link ilog.views.maps.IlvAttributeInfoProperty}
 * must be created in this {@link ilog.views.IlvManager}.
 */
public class IlvAttributeInfoProperty
    extends IlvNamedProperty
{
    /**
     * The name associated to the attribute info property. It can be used to find this
     * property in an {@link ilog.views.IlvManager}.
     */
    public static final String NAME = "__IlvAttributeInfoProperty";

    /**
     * Returns a new instance of this class.
     * @param attributeNames The names of the attributes.
     * @param attributeClasses An array of classes defining the type of each attribute value. Each
     * class should either have a constructor taking a <code>java.lang.String</code>
     * or be a class whose instances implement the {@link ilog.views.io.IlvPersistentObject} interface.
     * @param nullables True if the i-th attribute can take a null value
     */
    public IlvAttributeInfoProperty(String[] attributeNames,
                                    Class[]  attributeClasses,
                                    boolean[] nullables)
    {
        // Every info property carries the same name, NAME, which is how a manager finds it.
        super(NAME);
        // The three arrays are kept as passed, not copied, so later changes by the caller show
        // through.
        this.attributeNames      = attributeNames;
        this.attributeClasses    = attributeClasses;
        this.nullableFlags = nullables;
        // The arrays are parallel: index i in names, classes and nullables describes one
        // attribute, so all lengths must match.
        if (attributeNames.length != attributeClasses.length)
            throw new IllegalArgumentException("classes and names don't have the " +
                                               "same size");
        if (attributeNames.length != nullables.length)
            throw new IllegalArgumentException("nullable and names don't have " +
                                               "the same size");
    }


    /**
     * Copy constructor.
     */
    public IlvAttributeInfoProperty(IlvAttributeInfoProperty source)
    {
        // The copy shares the same three arrays with the source; only the persistent flag is
        // independent.
        super(source);
        attributeNames      = source.attributeNames;
        attributeClasses    = source.attributeClasses;
        persistent           = source.persistent;
        nullableFlags = source.nullableFlags; 
    }


    /**
     * Constructor that is called when the object is read from an {@link ilog.views.io.IlvInputStream}.
     * @see ilog.views.io.IlvInputStream#readPersistentObject
     */
    public IlvAttributeInfoProperty(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        attributeNames = input.readStringArray("attributeNames");
        // Classes are stored by name, so every one must be loadable by Class.forName when reading.
        String[] classNames = input.readStringArray("attributeClasses");
        attributeClasses  = new Class[classNames.length];
        // i is declared outside the loop so the catch can report which class name failed.
        int i = 0;
        try {
            for (i=0; i<classNames.length; ++i)
                attributeClasses[i] = Class.forName(classNames[i]);
        } catch (ClassNotFoundException e) {
            throw new IlvReadFileException("Cannot find class " + classNames[i]);
        }
        // Fields are read in the order write() writes them. The persistent flag is not stored, so
        // a read instance starts out persistent.
        nullableFlags = input.readBooleanArray("nullable");	
    }


    /**
     * The write method is called when an instance of the {@link ilog.views.io.IlvOutputStream}
     * class is asked to save an object. In your subclass, you can call the
     * appropriate methods to write your data.
     * @see ilog.views.io.IlvOutputStream#write
     */
    @Override
    public void write(IlvOutputStream output)
        throws IOException
    {
        super.write(output);
        output.write("attributeNames",   attributeNames);
        // Classes are written as their fully qualified names so the reading constructor can
        // resolve them again.
        String[] classNames = new String[attributeClasses.length];
        for (int i=0; i<attributeClasses.length; ++i)
            classNames[i] = attributeClasses[i].getName();
        output.write("attributeClasses", classNames);
        output.write("nullable", nullableFlags);
    }

    @Override
    public IlvNamedProperty copy()
    {
        return new IlvAttributeInfoProperty(this);
    }

    /**
     * Sets whether each instance of {@link ilog.views.maps.IlvAttributeProperty} 
     * belonging to this {@link ilog.views.maps.IlvAttributeInfoProperty} 
     * must be saved in a map.
     * @param flag If true, the values of the attributes of each {@link ilog.views.maps.IlvAttributeProperty} 
     * will be saved in a map.
     * @see #isPersistent
     */
    public void setPersistent(boolean flag)
    {
        persistent = flag;
    }

    /**
     * Tells whether each instance of {@link ilog.views.maps.IlvAttributeProperty} 
     * belonging to this {@link ilog.views.maps.IlvAttributeInfoProperty} 
     * must be saved in a map.
     * @see #setPersistent
     */
    @Override
    public boolean isPersistent()
    {
        return persistent;
    }

    /**
     * Returns the attributes names. 
     * @see #getAttributesClasses
     * @see #getAttributesCount
     */
    public Enumeration getAttributesNames()
    {
        // The enumeration runs over a fresh Vector, so later changes to the array do not affect
        // it.
        Vector names = new Vector(attributeNames.length);
        for (int i=0; i<attributeNames.length; ++i)
            names.addElement(attributeNames[i]);
        return names.elements();
    }

    /**
     * Returns the name of the <i>i</i>-th attribute.
     * @param i The index of the attribute.
     */
    public String getAttributeName(int i)
    {
        return attributeNames[i];
    }

    /**
     * Returns the classes that define the type of the attributes values.
     * @see #getAttributesNames
     * @see #getAttributesCount
     */
    public Enumeration getAttributesClasses()
    {
        Vector classes = new Vector(attributeClasses.length);
        for (int i=0; i<attributeClasses.length; ++i)
            classes.addElement(attributeClasses[i]);
        return classes.elements();
    }

    /**
     * Returns the class of the <i>i</i>-th attribute
     * @param i The index of the attribute.
     */
    public Class getAttributeClass(int i)
    {
        return attributeClasses[i];
    }

    /**
     * Returns whether the <i>i</i>-th attribute can be null.
     * @param i The index of the attribute
     */
    public boolean isNullable(int i)
    {
        return nullableFlags[i];
    }

    /**
     * Returns the number of attributes.
     */
    public int getAttributesCount()
    {
        // The constructor guarantees this also equals the number of names and nullable flags.
        return attributeClasses.length;
    }


    /**
     * Returns the index of an attribute.
     * @param attributeName The attribute name.
     * @exception IllegalArgumentException Thrown if there is no attribute named <CODE>attributeName</CODE>.
     */
    public int getAttributeIndex(String attributeName)
    {
        // Linear search; if names repeat, the first index wins. A null name throws
        // NullPointerException.
        int max = getAttributesCount();
        for (int i=0; i<max; ++i)
            if (attributeName.equals(getAttributeName(i)))
                return i;
        throw new IllegalArgumentException(attributeName +
                                       " is not an attribute of this object");
    }

    /**
     * Checks if the values can be assigned to the described attributes.
     * @param values The row data.
     * @exception IllegalArgumentException If the values cannot be assigned
     * to the described attributes.
     */
    final void checkValues(Object[] values)
    {
        // A count mismatch is rejected before any value is examined.
        int nvalues = getAttributesCount();
        if (values.length != nvalues)
            throw new IllegalArgumentException("Bad value count");

        Class[] classes = attributeClasses;
        boolean[] nullable = nullableFlags;
        for (int i=0; i<nvalues; ++i)
        {
            Class type = classes[i];
            Object value = values[i];
            // Null is accepted only where the nullable flag is set.
            if (value == null)
            {
                if (!nullable[i])
                    throw new IllegalArgumentException("Value " + i + " is not nullable");
            }
            else if (!type.isAssignableFrom(value.getClass()))
                throw new IllegalArgumentException("Bad type for value " + i + " " +
                                                   type + " expected.");
        }
    }

    private String[]   attributeNames;
    private Class[]    attributeClasses;
    private boolean[] nullableFlags;
    /**
     * New properties are persistent until told otherwise.
     */
    private boolean persistent = true;
}
