package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Instances of this class contain real data associated to the attributes of a {@link ilog.views.maps.IlvAttributeInfoProperty}.
 * The attributes values are verified against the {@link ilog.views.maps.IlvAttributeInfoProperty}
 * when they are set.
 * @see IlvAttributeInfoProperty
 */
public class IlvAttributeProperty extends IlvNamedProperty
{
    /**
     * Name for the name property.
     */
    public static final String NAME = "__IlvAttributeProperty";

   
    /**
     * Returns a new instance of this class.
     * @param info The {@link IlvAttributeInfoProperty} associated to the row data.
     * @param values The row data.
     * @see IlvAttributeInfoProperty
     */
    public IlvAttributeProperty(IlvAttributeInfoProperty info,
                                Object[] values)
    {
        // Every attribute property carries the same name, NAME.
        super(NAME);
        this.info   = info;
        // The values array is stored as passed. If the check below fails, the constructor throws
        // and no instance is returned.
        this.values = values;

        try{
            info.checkValues(values);
        }
        catch (IllegalArgumentException e) {
            // The rethrown exception carries only the message of the original one.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Copy constructor.
     */
    public IlvAttributeProperty(IlvAttributeProperty source)
    {
        super(source);
        this.info   = source.info;
        // The values array is copied so setValue on the copy leaves the source alone. The info and
        // the value objects themselves are shared.
        int n       = source.values.length;
        this.values = new Object[n];
        System.arraycopy(source.values, 0, this.values, 0, n);
        persistent   = source.persistent;
    }


    /**
     * Constructor that is called when the object is read from an {@link ilog.views.io.IlvInputStream}.
     * @see ilog.views.io.IlvInputStream#readPersistentObject
     */
    public IlvAttributeProperty(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        // The info must be read first, because it gives the attribute count, names and classes
        // that drive the rest of the read.
        info = (IlvAttributeInfoProperty)
            input.readPersistentObject("info");
        String[] arr;
        try
        {
            // Two stored forms are accepted: a single "values" string array, or one entry per
            // attribute. Any failure to read "values" selects the per-attribute form.
            arr = input.readStringArray("values");
        }
        catch(IlvReadFileException ex)
        {
            arr = null;
        }
        if (arr != null)
        {
            setValuesFromStrings(arr);
            return;
        }

        int max = info.getAttributesCount();

        values  = new Object[max];

        Object o[] = new Object[1];
        Class c[];

        for (int i = 0; i < max; ++i)
        {
            Class classVal = info.getAttributeClass(i);
            // IlvPersistentObject classes are built by their IlvInputStream constructor from the
            // same stream. Other classes are built from a string stored under the attribute's
            // name, where "__IlvNull__" means null.
            if ((persistentObjectClass == null ? (persistentObjectClass =
                            IlvAttributeProperty.loadClass("ilog.views.io.IlvPersistentObject")) : persistentObjectClass).isAssignableFrom(classVal))
            {
                o[0] = input;
                c = streamArgTypes;
            }
            else
            {
                String prop = input.readString(info.getAttributeName(i));
                if (prop.equals("__IlvNull__"))
                {
                    values[i] = null;
                    continue;
                }
                o[0] = prop;
                c = stringArgTypes;
            }
            Constructor cons = null;
            try
            {
                // Lookup failures are swallowed here; a missing constructor is reported just
                // below.
                cons = classVal.getConstructor(c);
            }
            catch(Throwable e) { }
            if (cons == null)
                throw new IlvReadFileException("Could not find a constructor " +
                                               "with " + c[0]  + " for class " +
                                               classVal.getName());
            try {
                values[i] = cons.newInstance(o);
            } catch(Throwable e) {
            	// A failure whose cause message contains "Double expected" leaves the value null
            	// and reading moves on. Any other failure reads the attribute's string entry, and
            	// only "__IlvNull__" is accepted there.
            	if (e.getCause().getMessage().indexOf("Double expected") == -1) {
                    String prop = input.readString(info.getAttributeName(i));
                    if (prop.equals("__IlvNull__"))
                    {
                        values[i] = null;
                        continue;
                    }
                    else {
                        throw new IlvReadFileException("Could not construct value " + i +
                                                       " of the IlvAttributeProperty");
                    }
            	} else {
            		// fail silently
	                    continue;
            	}
            }

        }

    }
    
    /**
     * Rebuilds values from the "values" array form. "__IlvNull__" yields null without consulting
     * the nullable flag. Every other entry goes through the class's String constructor; for
     * example, "42" with Integer gives 42. Results are not passed through checkValues.
     */
    private void setValuesFromStrings(String[] arr)
        throws IlvReadFileException
    {
        if(arr.length != info.getAttributesCount())
            throw new IlvReadFileException("Bad number of attributes");
        
        values = new Object[info.getAttributesCount()];
        Class[] argTypes = new Class[]{
            stringClass == null ? (stringClass = IlvAttributeProperty.loadClass("java.lang.String")) : stringClass};
        
        for(int i=0; i<values.length; i++)
        {
           if(arr[i].equals("__IlvNull__"))
           {
               values[i] = null;
               continue;
           }

           final Class classVal = info.getAttributeClass(i);
           Constructor cons = null;
           try{
               cons = classVal.getConstructor(argTypes);
           }
           catch(Throwable e) { }
           if(cons == null)
               throw new IlvReadFileException("Could not find a constructor " +
               "with java.lang.String for class " + classVal.getName());
           
           Object[] val = new Object[]{arr[i]};
           try{
               values[i] = cons.newInstance(val);
           }catch(Throwable t){
               throw new IlvReadFileException("Could not construct value " + i +
               " of the IlvAttributeProperty");
           }
        }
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
        // The info is written first, since the reader needs it before any value. Only the
        // per-attribute form is written, never the "values" array.
        super.write(output);
        output.write("info", info);

        int max = values.length;
        for(int i = 0; i < max; ++i)
        {
            Class classVal = info.getAttributeClass(i);
            if ((persistentObjectClass == null ? (persistentObjectClass =
                IlvAttributeProperty.loadClass("ilog.views.io.IlvPersistentObject")) : persistentObjectClass).isAssignableFrom(classVal))
            {
                // A persistent-object value writes its own fields with no key of its own. A null
                // one is written as the marker under the attribute name instead.
                if(values[i] != null)
                    ((IlvPersistentObject)values[i]).write(output);
                else
                    output.write(info.getAttributeName(i), "__IlvNull__");
            }
            else if(values[i] != null)
                output.write(info.getAttributeName(i), values[i].toString());
            else 
                output.write(info.getAttributeName(i), "__IlvNull__");
        }
    }

    /**
     *  Returns the {@link ilog.views.maps.IlvAttributeInfoProperty} associated to the row data.
     */
    public IlvAttributeInfoProperty getInfo()
    {
        return info;
    }

    /**
     * Returns the value of the <i>i</i>-th attribute.
     * @param i The index of the attribute.
     */
    public Object getValue(int i)
    {
        return values[i];
    }

    /**
     * Returns the value for an attribute.
     * @param attributeName The name of the attribute.
     * @return The value associated to the attribute.
     * @exception IllegalArgumentException Thrown if there is no attribute named <CODE>attributeName</CODE>.
     */
    public Object getValue(String attributeName)
    {
        int max = info.getAttributesCount();
        for (int i=0; i<max; ++i)
            if (attributeName.equals(info.getAttributeName(i)))
                return values[i];
        throw new IllegalArgumentException(attributeName +
                                       " is not an attribute of this object");
    }


    /**
     * Sets a value for an attribute.
     * @param n The index of the value to set.
     * @param value The new value
     * @exception IllegalArgumentException Thrown if the index is out of range or
     * if the value type is invalid.
     */
    public void setValue(int n, Object value)
    {
        // These are the same checks checkValues applies, done for a single index.
        if (n < 0 || n >= info.getAttributesCount())
            throw new IllegalArgumentException("attribute index out of range");
        else if (value == null)
        {
            if (!info.isNullable(n))
                throw new IllegalArgumentException("Value " + n + " is not nullable");
        }
        else 
        {
            Class type = info.getAttributeClass(n);
            if (!type.isAssignableFrom(value.getClass()))
                throw new IllegalArgumentException("Bad value type. " + type + " expected.");
        }
        values[n] = value;
    }

    /**
     * Sets a value for an attribute.
     * @param attributeName The attribute name.
     * @param value The new value for the attribute.
     * @exception IllegalArgumentException Thrown if there is no attribute named <CODE>attributeName</CODE>,
     * or if the new value has not a valid type.
     */
    public void setValue(String attributeName, Object value)
    {
        int max = info.getAttributesCount();
        // The first attribute with a matching name is the one set.
        for (int i=0; i<max; ++i)
        {
            if (attributeName.equals(info.getAttributeName(i)))
            {
                setValue(i, value);
                return;
            }
        }
        throw new IllegalArgumentException(attributeName +
                                       " is not an attribute of this object");
    }

    /**
     * Set a value <b>without doing any checking</b> with the class of the attribute.
     * Users should take care of type checking themselves.
     * @param row The index of the attribute, starting from zero.
     * @param value The new value.
     */
    public void unsafeSetValue(int row, Object value) {
        // No range, null or type check is made; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        values[row] = value;
    }

    @Override
    public IlvNamedProperty copy()
    {
        return new IlvAttributeProperty(this);
    }

    /**
     * Sets whether the values of this {@link ilog.views.maps.IlvAttributeProperty} instance 
     * must be saved in a map.
     * @param flag If true, the values of the attributes will be saved in a map.
     * @see #isPersistent
     */
    public void setPersistent(boolean flag)
    {
        persistent = flag;
    }

    /**
     * Tells whether the values of this {@link ilog.views.maps.IlvAttributeProperty} instance 
     * must be saved in a map.
     * @see #setPersistent
     */
    @Override
    public boolean isPersistent()
    {
        return persistent;
    }

    private IlvAttributeInfoProperty info;
    private Object[] values;
    private boolean  persistent = true;

    /**
     * Constructor signatures for the two per-attribute read paths, resolved once at class
     * initialization.
     */
    private static final Class[] streamArgTypes = {
        IlvAttributeProperty.inputStreamClass  == null ? (IlvAttributeProperty.inputStreamClass  = IlvAttributeProperty.loadClass("ilog.views.io.IlvInputStream")) : IlvAttributeProperty.inputStreamClass};

    private static final Class[] stringArgTypes = {
        IlvAttributeProperty.stringClass == null ? (IlvAttributeProperty.stringClass = IlvAttributeProperty.loadClass("java.lang.String")) : IlvAttributeProperty.stringClass};
    
    static Class inputStreamClass;
    static Class stringClass;
    static Class persistentObjectClass;

    static Class loadClass(String name)
    {
       
            try
            {
                return Class.forName(name);
            }
            catch(ClassNotFoundException x)
            {
                // A missing class surfaces as NoClassDefFoundError, with the
                // ClassNotFoundException as its cause.
                throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(x);
            }
        
    }
}
