/*
 * Maps projection names to new projection instances. The constructor seeds an ordered list of
 * built-in names. getProjection first tries a class registered under the name through its public
 * no-argument constructor, then falls back to the fixed chain of built-in classes.
 * registerProjection adds a name and class, and unregisterProjection removes both. Because the
 * name list also gates the built-in chain, a removed built-in name can no longer be created.
 */
package ilog.views.maps.projection;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IlvProjectionDictionary implements Serializable
{
    /**
     * Name-to-Class table; registerProjection admits only subclasses of IlvProjection.
     */
    private Hashtable registeredClasses;
    /**
     * Ordered names: built-ins first, then registered additions. getProjection refuses any name
     * not in it.
     */
    private Vector projectionNames;
    static Class projectionBaseClass;

    public IlvProjectionDictionary() {
        this.registeredClasses = new Hashtable();
        this.projectionNames = new Vector();
        this.projectionNames.addElement("Albers Equal Area");
        this.projectionNames.addElement("Azimuthal Equidistant");
        this.projectionNames.addElement("Cassini");
        this.projectionNames.addElement("Cylindrical Equal Area");
        this.projectionNames.addElement("Eckert IV");
        this.projectionNames.addElement("Eckert VI");
        this.projectionNames.addElement("Equidistant Cylindrical Projection");
        this.projectionNames.addElement("French Lambert");
        this.projectionNames.addElement("Geographic");
        this.projectionNames.addElement("Gnomonic");
        this.projectionNames.addElement("Lambert Azimuthal Equal Area");
        this.projectionNames.addElement("Lambert Conformal Conic");
        this.projectionNames.addElement("Lambert Equal Area Conic");
        this.projectionNames.addElement("Mercator");
        this.projectionNames.addElement("Miller Cylindrical");
        this.projectionNames.addElement("Mollweide");
        this.projectionNames.addElement("Oblique Mercator");
        this.projectionNames.addElement("Orthographic");
        this.projectionNames.addElement("Polyconic");
        this.projectionNames.addElement("Robinson");
        this.projectionNames.addElement("Sinusoidal");
        this.projectionNames.addElement("Stereographic");
        this.projectionNames.addElement("Transverse Mercator");
        this.projectionNames.addElement("Universal Polar Stereographic");
        this.projectionNames.addElement("Universal Transverse Mercator");
        this.projectionNames.addElement("Wagner IV");
    }

    /**
     * A registered class wins over a built-in of the same name. If it fails to instantiate, the
     * built-in under that name is used if still listed, and no error is raised. A null name throws
     * NullPointerException from the Hashtable lookup.
     */
    public IlvProjection getProjection(final String s) {
        final IlvProjection registered = this.instantiateRegistered(s);
        if (registered != null) {
            return registered;
        }
        // Unlisted names stop here, so unregistered built-ins cannot be reached.
        if (!this.projectionNames.contains(s)) {
            return null;
        }
        if (s.equals("Albers Equal Area")) {
            return new IlvAlbersEqualAreaProjection();
        }
        if (s.equals("Azimuthal Equidistant")) {
            return new IlvAzimuthalEquidistantProjection();
        }
        if (s.equals("Cassini")) {
            return new IlvCassiniProjection();
        }
        if (s.equals("Cylindrical Equal Area")) {
            return new IlvCylindricalEqualAreaProjection();
        }
        if (s.equals("Eckert IV")) {
            return new IlvEckert4Projection();
        }
        if (s.equals("Eckert VI")) {
            return new IlvEckert6Projection();
        }
        if (s.equals("Equidistant Cylindrical Projection")) {
            return new IlvEquidistantCylindricalProjection();
        }
        if (s.equals("French Lambert")) {
            return new IlvFrenchLambertProjection();
        }
        if (s.equals("Geographic")) {
            return new IlvGeographicProjection();
        }
        if (s.equals("Gnomonic")) {
            return new IlvGnomonicProjection();
        }
        if (s.equals("Lambert Azimuthal Equal Area")) {
            return new IlvLambertAzimuthalEqualAreaProjection();
        }
        if (s.equals("Lambert Conformal Conic")) {
            return new IlvLambertConformalConicProjection();
        }
        if (s.equals("Lambert Equal Area Conic")) {
            return new IlvLambertEqualAreaConicProjection();
        }
        if (s.equals("Mercator")) {
            return new IlvMercatorProjection();
        }
        if (s.equals("Miller Cylindrical")) {
            return new IlvMillerCylindricalProjection();
        }
        if (s.equals("Mollweide")) {
            return new IlvMollweideProjection();
        }
        if (s.equals("Oblique Mercator")) {
            return new IlvObliqueMercatorProjection();
        }
        if (s.equals("Orthographic")) {
            return new IlvOrthographicProjection();
        }
        if (s.equals("Polyconic")) {
            return new IlvPolyconicProjection();
        }
        if (s.equals("Robinson")) {
            return new IlvRobinsonProjection();
        }
        if (s.equals("Sinusoidal")) {
            return new IlvSinusoidalProjection();
        }
        if (s.equals("Stereographic")) {
            return new IlvStereographicProjection();
        }
        if (s.equals("Transverse Mercator")) {
            return new IlvTransverseMercatorProjection();
        }
        if (s.equals("Universal Polar Stereographic")) {
            return new IlvUniversalPolarStereographicProjection();
        }
        if (s.equals("Universal Transverse Mercator")) {
            return new IlvUniversalTransverseMercatorProjection();
        }
        if (s.equals("Wagner IV")) {
            return new IlvWagner4Projection();
        }
        // A listed name that is neither built in nor creatable, such as a registered class whose
        // construction failed, yields null.
        return null;
    }

    /**
     * Needs a public no-argument constructor. Any failure, such as no such constructor, an
     * abstract class or a throwing constructor, returns null.
     */
    private IlvProjection instantiateRegistered(final String s) {
        final Class clazz = (Class)this.registeredClasses.get(s);
        if (clazz != null) {
            try {
                return (IlvProjection)clazz.getConstructor((Class[])null).newInstance((Object[])null);
            }
            catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public Enumeration getProjectionNames() {
        return this.projectionNames.elements();
    }

    /**
     * Walks up from the class's parent, so only proper subclasses of IlvProjection at any depth
     * pass; IlvProjection itself and interfaces are rejected. A name is listed once, and
     * registering it again replaces the class. The constructor is not checked here; a missing one
     * only shows as null from getProjection.
     */
    public void registerProjection(final String s, final Class clazz) {
        for (Class superclass = clazz.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
            if (superclass.equals((IlvProjectionDictionary.projectionBaseClass == null) ? (IlvProjectionDictionary.projectionBaseClass = loadClass("ilog.views.maps.projection.IlvProjection")) : IlvProjectionDictionary.projectionBaseClass)) {
                if (!this.projectionNames.contains(s)) {
                    this.projectionNames.addElement(s);
                }
                this.registeredClasses.put(s, clazz);
                return;
            }
        }
        throw new IllegalArgumentException("Not a subclass of ilog.views.maps.projection.IlvProjection");
    }

    /**
     * Returns true only if the name was in the list; any registered class is removed either way.
     */
    public boolean unregisterProjection(final String s) {
        this.registeredClasses.remove(s);
        return this.projectionNames.removeElement(s);
    }

    /**
     * Same wrapping of ClassNotFoundException as in IlvProjection.loadClass.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
}
