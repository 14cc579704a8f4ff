package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * A named property that contains {@link ilog.views.maps.IlvDisplayPreferences
 * IlvDisplayPreferences} information.
 * @see ilog.views.maps.IlvDisplayPreferences
 */
public class IlvDisplayPreferencesProperty extends IlvNamedProperty {

	private static final long serialVersionUID = 3904699571285891484L;
	/** The name of this IlvNamedProperty. */
	public static final String NAME = "__IlvDisplayPreferencesProperty"; //$NON-NLS-1$

	private transient IlvDisplayPreferences displayPreferences;

	/**
	 * Creates a display preferences property with the given display
	 * preferences. The source display preferences are copied.
	 * @param displayPreferences The display preferences
	 */
	public IlvDisplayPreferencesProperty(
			IlvDisplayPreferences displayPreferences) {
		super(NAME);
		// The given preferences are copied, so later changes to the caller's object do not reach
		// this property.
		this.displayPreferences = displayPreferences.copy();
	}

	/**
	 * Copy constructor.
	 * @param source The source property.
	 */
	public IlvDisplayPreferencesProperty(IlvDisplayPreferencesProperty source) {
		super(source);
		this.displayPreferences = source.getDisplayPreferences().copy();
	}

	/**
	 * Read-file constructor.
	 * @param input The file the object is read from.
	 * @exception ilog.views.io.IlvReadFileException An I/O exception.
	 */
	public IlvDisplayPreferencesProperty(IlvInputStream input)
			throws IlvReadFileException {
		super(input);
		// The preferences are restored from the stream; this transient field is otherwise only set
		// by copying.
		displayPreferences = (IlvDisplayPreferences) input
				.readPersistentObject("DisplayPreferences"); //$NON-NLS-1$
	}

	@Override
	public void write(IlvOutputStream output) throws IOException {
		super.write(output);
		output.write("DisplayPreferences", displayPreferences);
	}

	@Override
	public IlvNamedProperty copy() {
		return new IlvDisplayPreferencesProperty(this);
	}

	/**
	 * Returns true because this property is {@link #isPersistent persistent}.
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}

	/**
	 * Returns the display preferences stored in this property.
	 * @return The display preferences.
	 */
	public IlvDisplayPreferences getDisplayPreferences() {
		return displayPreferences;
	}

	/**
	 * The manager's preferences are created on first request and attached as a named property, so
	 * later calls return that same, changeable instance.
	 */
	public static IlvDisplayPreferences GetDisplayPreferences(
			IlvManager manager) {
		IlvDisplayPreferencesProperty property =
				(IlvDisplayPreferencesProperty) manager
						.getNamedProperty(NAME);
		if (property == null) {
			property = new IlvDisplayPreferencesProperty(
					new IlvDisplayPreferences());
			manager.setNamedProperty(property);
		}
		return property.getDisplayPreferences();
	}

}
