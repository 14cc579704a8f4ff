package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * The <code>IlvFeatureAttributeProperty</code> class is a named property that holds the
 * attributes of a map object.
 * @see ilog.views.maps.IlvAttributeProperty
 */
public class IlvFeatureAttributeProperty
		extends IlvAttributeProperty {

	/**
	 * Constructs a <code>IlvFeatureAttributeProperty</code> with the given
	 * attribute info property and array of attributes.
	 * @param info The <code>IlvAttributeInfoProperty</code> object that describes the
	 * attributes.
	 * @param attributes The array of attributes.
	 */
	public IlvFeatureAttributeProperty(IlvAttributeInfoProperty info,
			IlvFeatureAttribute[] attributes) {
		super(info, attributes);
	}

	/**
	 * Copy constructor.
	 * @param source The source <code>IlvFeatureAttributeProperty</code> object
	 * that is copied.
	 */
	public IlvFeatureAttributeProperty(IlvFeatureAttributeProperty source) {
		super(source);
		// Rebuilds each non-null attribute from its copy so the new property does not share
		// attribute objects with the source; slots that are null stay null.
		int l = getInfo().getAttributesCount();
		for (int i = 0; i < l; i++) {
			IlvFeatureAttribute attr = getAttribute(i);
			if (attr != null) {
				// The unchecked setter is used because each copy has the same type as the value
				// the source already accepted at that index.
				unsafeSetValue(i, attr.copy());
			}
		}
	}

	/**
	 * Read-file constructor.
	 * @param input The file the object is read from.
	 * @exception ilog.views.io.IlvReadFileException An I/O exception.
	 */
	public IlvFeatureAttributeProperty(IlvInputStream input)
			throws IlvReadFileException {
		super(input);
	}

	/**
	 * Returns the attribute at the specified index, as described by the
	 * <code>IlvAttributeInfoProperty</code> object.
	 * @param index The index of the attribute.
	 * @return The attribute at that index.
	 */
	public IlvFeatureAttribute getAttribute(int index) {
		// The cast assumes every stored value is an IlvFeatureAttribute; any other value type in
		// the slot throws ClassCastException.
		return (IlvFeatureAttribute) getValue(index);
	}

	/**
	 * Returns the attribute that matches the specified name, as described by
	 * the <code>IlvAttributeInfoProperty</code> object.
	 * @param name The name of the attribute.
	 * @return The attribute that corresponds to the name.
	 */
	public IlvFeatureAttribute getAttribute(String name) {
		return (IlvFeatureAttribute) getValue(name);
	}

	/**
	 * Sets the attribute at the specified index and verifies if the given value can
	 * be put at that index.
	 * @param index The index.
	 * @param attribute The attribute to set.
	 */
	public void setAttribute(int index, IlvFeatureAttribute attribute) {
		setValue(index, attribute);
	}

	/**
	 * Unsafely sets the attribute at the specified index.
	 * @param index The index at which the value is set.
	 * @param attribute The attribute to set.
	 */
	public void unsafeSetAttribute(int index, IlvFeatureAttribute attribute) {
		// Unlike setAttribute, this skips the check that the value fits the attribute at that
		// index.
		unsafeSetValue(index, attribute);
	}

	/**
	 * Sets the attribute value for the attribute that matches the specified
	 * name, verifying whether the given value can be put into that attribute.
	 * @param name The name of the attribute for which the value is set.
	 * @param attribute The value to set.
	 */
	public void setAttribute(String name, IlvFeatureAttribute attribute) {
		setValue(name, attribute);
	}

	@Override
	public IlvNamedProperty copy() {
		return new IlvFeatureAttributeProperty(this);
	}

}
