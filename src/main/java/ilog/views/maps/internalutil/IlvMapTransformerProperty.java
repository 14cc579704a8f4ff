package ilog.views.maps.internalutil;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * An IlvNamedProperty that stores an IlvTransformer.
 */
public class IlvMapTransformerProperty extends IlvNamedProperty {

    /**
     * Key under which the property is stored on a manager and found by GetTransformer.
     */
    public static final String NAME = "__IlvMapTransformerProperty";

    private static final String TRANSFORMER_FIELD = "transformer";

    private IlvTransformer transformer;

    /**
     * Constructor.
     * @param transformer The transformer to store in the property. This 
     * transformer is duplicated.
     */
    public IlvMapTransformerProperty(IlvTransformer transformer) {
	super(NAME);
	if (transformer == null) {
	    this.transformer = null;
	} else {
	    // Copied so later changes to the caller's transformer do not alter the stored one.
	    this.transformer = new IlvTransformer(transformer);
	}
    }

    /**
     * Constructor used for reading a stream.
     * @param in The input stream from which the named property 
     * will be read.
     * @exception IlvReadFileException
     */
    public IlvMapTransformerProperty(IlvInputStream in) 
	throws IlvReadFileException {
	super(in);
	// A missing or unreadable field leaves the transformer null instead of failing the whole read.
	try {
	    transformer = in.readTransformer(TRANSFORMER_FIELD);
	} catch (IlvFieldNotFoundException exc) {
	    transformer = null;
	} catch (IlvReadFileException exc) {
	    transformer = null;
	}
    }

    /**
     * Copy constructor.
     * @param property The named property to duplicate. This property 
     * should be of the IlvMapTransformerProperty class.
     */
    public IlvMapTransformerProperty(IlvMapTransformerProperty property) 
    {
	super(property);
	// property must not be null. Its transformer is copied, not shared.
	IlvTransformer t = property.getTransformer();
	if (t == null) {
	    transformer = null;
	} else {
	    transformer = new IlvTransformer(t);
	}
    }

    /**
     * Saves this named property to a stream.
     * @param out The stream to which this named property will be saved.
     * @exception java.io.IOException
     */
    public void write(IlvOutputStream out) 
	throws java.io.IOException
    {
	super.write(out);
	// The field name must match the one the stream constructor reads.
	out.write(TRANSFORMER_FIELD, transformer);
    }

    /**
     * Returns the IlvTransformer in this property.
     * @return the IlvTransformer in this property.
     */
    public IlvTransformer getTransformer() {
	return transformer;
    }

    /**
     * Creates a copy of this named property.
     * @return A copy of this named property.
     */
    public IlvNamedProperty copy() {
	return new IlvMapTransformerProperty(this);
    }

    /**
     * Returns <code>true</code> if this named property can be persisted.
     * @return <code>true</code> if this named property can be persisted
     */
    public boolean isPersistent() {
	return true;
    }

    /**
     * Returns the name of this named property.
     * @return The name of this named property.
     */
    public static String GetName() {
	return NAME;
    }

    /**
     * Returns the IlvTransformer stored in the property of the manager. 
     * Null is returned if there is no transformer in the property.
     * @param manager The manager from which the property is retrieved.
     * @return The transformer stored in the property of the manager.
     * <code>null</code> if no transformer could be found in the property
     */
    static public IlvTransformer GetTransformer(IlvManager manager) 
    {
	// Throws ClassCastException if a property of another class is registered under NAME.
	IlvMapTransformerProperty prop = (IlvMapTransformerProperty)
	    manager.getNamedProperty(NAME);
	if (prop == null) {
	    return null;
	}
	return prop.getTransformer();
    }

}
