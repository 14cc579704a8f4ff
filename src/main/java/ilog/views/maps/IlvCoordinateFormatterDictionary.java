package ilog.views.maps;

import ilog.views.maps.projection.IlvEllipsoid;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class creates new coordinate formatters depending on declared names.
 * Several coordinate formatters are known by default. If you want to use
 * another {@link ilog.views.maps.IlvCoordinateFormatter} you should add it
 * to the dictionary with {@link #registerFormatter}.
 * <b>The name is case sensitive </b>
 */
public class IlvCoordinateFormatterDictionary
   implements Serializable
{
    /** @private */
    static final long serialVersionUID = -8247951642080464311L;

    private static final String DECIMAL_FORMATTER_NAME = "Decimal";
    private static final String DMS_FORMATTER_NAME = "DMS";
    private static final String GEOCENTRIC_FORMATTER_NAME = "Geocentric";
    private static final String GEODESIC_FORMATTER_NAME = "Geodesic";
    private static final String UTM_FORMATTER_NAME = "UTM";


    //	Names of known formatters
    private Vector formatterNames;
    // Registered formatter classes by name
    private Hashtable formatterClasses;


    /**
     * Returns a new initialized CoordinateFormatterDictionary.
     */
    public IlvCoordinateFormatterDictionary()
    {
        // getFormatterNames enumerates names in insertion order: the built-ins first, then
        // registered names.
        formatterNames = new Vector();
        formatterClasses = new Hashtable();

        formatterNames.addElement(GEODESIC_FORMATTER_NAME);
        formatterNames.addElement(DECIMAL_FORMATTER_NAME);
        formatterNames.addElement(DMS_FORMATTER_NAME);
        formatterNames.addElement(GEOCENTRIC_FORMATTER_NAME);
        formatterNames.addElement(UTM_FORMATTER_NAME);
    }


    /**
     * Gives a new, uninitialized IlvCoordinateFormatter that matches a given
     * name and ellipsoid.
     * The formatter <b>has not</b> been initialized with a location
     * @return A new coordinate formatter or null if there is no
     * known IlvCoordinateFormatter that matches the name.
     * @param formatterName The name that matches the formatter
     * @param ellipsoid The ellipsoid to use for the coordinate formatter
     * @see #registerFormatter
     */
    public IlvCoordinateFormatter createFormatter(String formatterName,
                                                  IlvEllipsoid ellipsoid)
    {
        // A registered class is tried before the built-ins, so registering a built-in name
        // overrides it. If that class cannot be instantiated, the built-in of the same name is
        // used instead.
        IlvCoordinateFormatter coordinateFormatter =
            newRegisteredFormatter(formatterName);
        // Only names still listed are built, so an unregistered built-in name yields null.
        if (coordinateFormatter == null &&
            formatterNames.contains(formatterName))
        {
            if (formatterName.equals(DMS_FORMATTER_NAME))
            {
                coordinateFormatter = new IlvDMSCoordinateFormatter();
            }
            else if (formatterName.equals(GEOCENTRIC_FORMATTER_NAME))
            {
                coordinateFormatter =
                    new IlvGeocentricCoordinateFormater();
            }
            else if (formatterName.equals(GEODESIC_FORMATTER_NAME))
            {
                coordinateFormatter =
                    new IlvGeodesicCoordinateFormatter();
            }
            else if (formatterName.equals(DECIMAL_FORMATTER_NAME))
            {
                coordinateFormatter =
                    new IlvDecimalCoordinateFormatter();
            }
            else if (formatterName.equals(UTM_FORMATTER_NAME))
            {
                coordinateFormatter = new IlvUTMCoordinateFormatter();
            }
        }
        // Unknown names return null and no ellipsoid is set.
        if (coordinateFormatter != null)
        {
            coordinateFormatter.setEllipsoid(ellipsoid);
        }
        return coordinateFormatter;
    }


    /**
     * Returns the names of all supported coordinate formatters. By default
     * they are "Geodesic", "Geocentric", "DMS", "Decimal" and "UTM".
     * @return An Enumeration of String.
     * @see #registerFormatter
     */
    public Enumeration getFormatterNames()
    {
        return formatterNames.elements();
    }


    /**
     * Records a new IlvCoordinateFormatter in the dictionary
     * that can be created using a registered name.
     * The class is instantiated with its default constructor, and the formatter
     * is then given an ellipsoid by way of a call to setEllipsoid().
     * <b>The name is case sensitive</b> <BR>
     * If the name has already been registered, the new class replaces
     * the previous one.
     * @param formatterName The name to associate to the IlvCoordinateFormatter
     * @param formatterClass The IlvCoordinateFormatter subclass that
     * implements the formatter.
     * @exception IllegalArgumentException if <i>formatterClass</i> is not
     * a subclass of IlvCoordinateFormatter
     * @see #unregisterFormatter
     * @see #getFormatterNames
     */
    public void registerFormatter(String formatterName,
                                  Class formatterClass)
    {
        // The class must implement IlvCoordinateFormatter. The interface's Class object is loaded
        // on first use and cached in a static field.
        if ((coordinateFormatterClass == null ? (coordinateFormatterClass =
                        IlvCoordinateFormatterDictionary.loadClass("ilog.views.maps.IlvCoordinateFormatter")) : coordinateFormatterClass).isAssignableFrom(formatterClass))
        {
            // Re-registering a name keeps one entry in the name list and replaces only the class.
            if (!formatterNames.contains(formatterName))
            {
                formatterNames.addElement(formatterName);
            }
            formatterClasses.put(formatterName, formatterClass);
        }
        else
        {
            throw new IllegalArgumentException("Not a subclass"
                                               + " of ilog.views.maps.formatter.IlvFormatter");
        }
    }


    /**
     * Removes a formatter from the dictionary.
     * @param formatterName The name to associate to the IlvCoordinateFormatter
     * @see #registerFormatter
     * @see #getFormatterNames
     * @return <code>true</code> if the name has been successfully removed
     * or <code>false</code> if it was already not found.
     */
    public boolean unregisterFormatter(String formatterName)
    {
        // The result reflects only the name list; the class entry is removed either way.
        formatterClasses.remove(formatterName);
        return formatterNames.removeElement(formatterName);
    }


    //	Creates an instance of the class registered under the given name, or null.
    private IlvCoordinateFormatter newRegisteredFormatter(String name)
    {
        Class formatterClass = (Class)formatterClasses.get(name);
        if (formatterClass != null)
        {
            try
            {
                // A public no-argument constructor is required. Any failure to find or call it
                // returns null rather than throwing.
                Class params[] = {};
                Constructor cons = formatterClass.getConstructor(params);
                IlvCoordinateFormatter newFormatter = (IlvCoordinateFormatter)
                    cons.newInstance((Object[]) null);
                return newFormatter;
            }
            catch (Exception exc)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    static Class coordinateFormatterClass;

    static Class loadClass(String name)
    {

        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException x)
        {
            // A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException as
            // its cause.
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(x);
        }
    }
}
