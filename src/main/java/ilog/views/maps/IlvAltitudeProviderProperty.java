package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * The altitude provider property is used to hold an IlvAltitudeProvider for the current map.
 *
 *
 */
public class IlvAltitudeProviderProperty extends IlvNamedProperty {

    private static final long serialVersionUID = 6986562294922312635L;

    /**
     * Default name of this property.
     */
    public static final String NAME = "__IlvAltitudeProviderProperty";

    /**
     * Transient, so Java serialization drops it; it is saved only through write with the
     * "altprovider" key.
     */
    private transient IlvAltitudeProvider altitudeProvider;

    /**
     * Sets the altitude provider to the map.
     *
     * @param altp Altitude provider to set on the map
     */
    public IlvAltitudeProviderProperty(IlvAltitudeProvider altp) {
        super(NAME);
        // Keeps its own copy, so later changes to the caller's provider do not affect the map.
        altitudeProvider = altp.copy();
    }

    /**
     * Copy constructor.
     *
     * @param property is the property to be constructed from
     */
    public IlvAltitudeProviderProperty(IlvAltitudeProviderProperty property) {
        super(property);
        // The source property must hold a provider, or this throws NullPointerException.
        altitudeProvider = property.getAltitudeProvider().copy();
    }

    /**
     * Reading constructor, allowing this object to be persistent
     */
    public IlvAltitudeProviderProperty(IlvInputStream uis)
        throws IlvReadFileException {
        super(uis);
        altitudeProvider = (IlvAltitudeProvider) uis
                .readPersistentObject("altprovider");
    }

    public void write(IlvOutputStream uos) throws IOException {
        super.write(uos);
        uos.write("altprovider", altitudeProvider);
    }

    public IlvNamedProperty copy() {
        return new IlvAltitudeProviderProperty(this);
    }

    public boolean isPersistent() {
        return true;
    }

    /**
     * Gets the copy of the altitude provider that this property holds.
     * @return The IlvAltitudeProvider that this property holds.
     */
    public IlvAltitudeProvider getAltitudeProvider() {
        return altitudeProvider;
    }

    /**
     * Lazily attaches a property with the default provider the first time, so the result is never
     * null for a manager without one.
     */
    public static IlvAltitudeProvider GetAltitudeProvider(IlvManager m) {
        IlvAltitudeProviderProperty prop = (IlvAltitudeProviderProperty) m
                .getNamedProperty(NAME);
        if (prop == null) {
            prop = new IlvAltitudeProviderProperty(
                    new IlvDefaultAltitudeProvider());
            m.setNamedProperty(prop);
        }
        // Returns the held instance rather than a copy, so changes to it affect the map.
        return prop.getAltitudeProvider();
    }

}
