package ilog.views.maps.format.geotiff;

import java.util.HashMap;

/**
 * Maps the GeoTIFF coordinate transformation codes (the values of the
 * ProjCoordTransGeoKey, 3075) to the projection names that
 * {@link ilog.views.maps.srs.wkt.IlvWKTProjectionFactory} knows, and back.
 * Each code has one name, the one returned for it; some names have aliases,
 * accepted when looking up a code.
 */
public class GeotiffProjectionCodeDictionnary {

    /**
     * The GeoTIFF value of a user-defined code, returned for a name that has
     * no transformation code.
     */
    static final int USER_DEFINED = 32767;

    /**
     * codeToName holds one main name per code. nameToCode holds the main names and the aliases,
     * keyed in lower case.
     */
    private static final HashMap codeToName = new HashMap();
    private static final HashMap nameToCode = new HashMap();

    static {
        // The codes of the GeoTIFF specification (CT_TransverseMercator = 1 to
        // CT_TransvMercator_SouthOriented = 27) and CT_CylindricalEqualArea = 28.
        register(1, "Transverse Mercator");
        register(2, "Transverse Mercator Modified Alaska");
        register(3, "Hotine Oblique Mercator");
        register(4, "Oblique Mercator Laborde");
        register(5, "Oblique Mercator Rosenmund");
        register(6, "Oblique Mercator Spherical");
        register(7, "Mercator");
        register(8, "Lambert Conformal Conic");
        register(9, "Lambert Conformal Conic 1SP");
        register(10, "Lambert Azimuthal Equal Area");
        register(11, "Albers Conical Equal Area");
        register(12, "Azimuthal Equidistant");
        register(13, "Equidistant Conic");
        register(14, "Stereographic");
        register(15, "Polar Stereographic");
        register(16, "Oblique Stereographic");
        register(17, "Equirectangular");
        register(18, "Cassini");
        register(19, "Gnomonic");
        register(20, "Miller Cylindrical");
        register(21, "Orthographic");
        register(22, "Polyconic");
        register(23, "Robinson");
        register(24, "Sinusoidal");
        register(25, "Van der Grinten");
        register(26, "New Zealand Map Grid");
        register(27, "Transverse Mercator South Orientated");
        register(28, "Cylindrical Equal Area");
        // Other names of the same projections.
        registerAlias(3, "Oblique Mercator");
        registerAlias(7, "Mercator 1SP");
        registerAlias(8, "Lambert Conformal Conic 2SP");
        registerAlias(11, "Albers Equal Area");
        registerAlias(17, "Equidistant Cylindrical Projection");
        registerAlias(18, "Cassini Soldner");
    }

    /**
     * No instances are made; only the static lookups are used.
     */
    private GeotiffProjectionCodeDictionnary() {
    }

    private static void register(int code, String name) {
        codeToName.put(new Integer(code), name);
        // The main name is also entered as an alias, so each name maps back to its own code.
        registerAlias(code, name);
    }

    /**
     * A name registered twice keeps the code of the last registration.
     */
    private static void registerAlias(int code, String name) {
        nameToCode.put(name.toLowerCase(), new Integer(code));
    }

    /**
     * Returns the projection name of a GeoTIFF coordinate transformation
     * code, or <code>null</code> if the code is unknown.
     * @param code The value of the ProjCoordTransGeoKey.
     */
    public static String getProjectionLiteral(int code) {
        return (String) codeToName.get(new Integer(code));
    }

    /**
     * Returns the GeoTIFF coordinate transformation code of a projection
     * name (the case is ignored), or 32767 (user-defined) if the name has no
     * code.
     * @param name A projection name, as given by
     * {@link ilog.views.maps.srs.wkt.IlvWKTProjectionFactory#wktName}.
     */
    public static int getProjectionId(String name) {
        if (name == null) {
            // A null name gives the user-defined code rather than failing.
            return USER_DEFINED;
        }
        // The lookup is lower-cased like the keys, so "MERCATOR" finds 7.
        Integer code = (Integer) nameToCode.get(name.toLowerCase());
        return code == null ? USER_DEFINED : code.intValue();
    }
}
