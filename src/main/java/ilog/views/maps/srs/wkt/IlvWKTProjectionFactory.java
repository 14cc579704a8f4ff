package ilog.views.maps.srs.wkt;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.IlvCassiniProjection;
import ilog.views.maps.projection.IlvConicProjection;
import ilog.views.maps.projection.IlvCylindricalEqualAreaProjection;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEquidistantCylindricalProjection;
import ilog.views.maps.projection.IlvLambertConformalConicProjection;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.projection.IlvObliqueMercatorProjection;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionDictionary;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvStereographicProjection;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A factory to create an {@link IlvProjection} from the projection name
 * associated to a {@link IlvGeographicCoordinateSystem}.
 * <p>
 * The following projections are currently supported:
 * <ul>
 * <li><code>Albers Conical Equal Area</code></li>
 * <li><code>Azimuthal Equidistant</code></li>
 * <li><code>Cassini, Cassini Soldner</code></li>
 * <li><code>Cylindrical Equal Area</code></li>
 * <li><code>Eckert IV</code></li>
 * <li><code>Equirectangular</code></li>
 * <li><code>French Lambert</code></li>
 * <li><code>Gnomonic</code></li>
 * <li><code>Lambert Azimuthal Equal Area</code></li>
 * <li><code>Lambert Conformal Conic 1SP, 2SP</code></li>
 * <li><code>Lambert Equal Area Conic</code></li>
 * <li><code>Mercator, Mercator 1SP</code></li>
 * <li><code>Miller Cylindrical</code></li>
 * <li><code>Mollweide</code></li>
 * <li><code>Oblique Stereographic</code></li>
 * <li><code>Orthographic</code></li>
 * <li><code>Oblique Mercator, Hotine Oblique Mercator</code></li>
 * <li><code>Polar Stereographic</code></li>
 * <li><code>Polyconic</code></li>
 * <li><code>Robinson</code></li>
 * <li><code>Sinusoidal</code></li>
 * <li><code>Stereographic</code></li>
 * <li><code>Transverse Mercator</code></li>
 * <li><code>Universal Polar Stereographic</code></li>
 * <li><code>Universal Transverse Mercator</code></li>
 * <li><code>Wagner IV</code></li>
 * </ul>
 * <p>
 * In order to create a projection from its name and a coordinate system,
 * use the method {@link #fromName}.
 * <br>For example, to create a projection in feet:
 * <code>
 * <pre>IlvWKTProjectionFactory f = new IlvWKTProjectionFactory();
 * IlvProjection p = f.fromName("Mercator", csys, IlvLinearUnit.FOOT, new Properties());
 * </pre>
 * </code>
 * <p>
 * In order to generate a Well-Known Text string corresponding to a projection,
 * use {@link #toWKT}. For example:
 * <code>
 * <pre>IlvWKTProjectionFactory f = new IlvWKTProjectionFactory();
 * String s = f.toWKT(someProjection, true);
 * </pre>
 * </code>
 *
 * {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem}
 * {@link ilog.views.maps.projection.IlvProjection}
 */
public class IlvWKTProjectionFactory {

    static IlvProjectionDictionary projectionDictionary = null;

    static Class albersEqualAreaClass;
    static Class azimuthalEquidistantClass;
    static Class cassiniClass;
    static Class cylindricalEqualAreaClass;
    static Class eckert4Class;
    static Class eckert6Class;
    static Class equidistantCylindricalClass;
    static Class lambertAzimuthalEqualAreaClass;
    static Class lambertConformalConicClass;
    static Class lambertEqualAreaConicClass;
    static Class mercatorClass;
    static Class millerCylindricalClass;
    static Class mollweideClass;
    static Class obliqueMercatorClass;
    static Class orthographicClass;
    static Class polyconicClass;
    static Class robinsonClass;
    static Class sinusoidalClass;
    static Class stereographicClass;
    static Class transverseMercatorClass;
    static Class universalPolarStereographicClass;
    static Class universalTransverseMercatorClass;
    static Class wagner4Class;
    static Class frenchLambertClass;
    static Class gnomonicClass;

    /**
     * Creates a factory to convert between WKT projections and instances of
     * {@link IlvProjection}.
     */
    public IlvWKTProjectionFactory() {
        // The dictionary is shared by every instance and built lazily by the first constructor
        // call. The check and the initialisation are not synchronized.
        if (projectionDictionary == null) {
            initDictionary();
        }
    }

    /**
     * Creates an {@link IlvProjection} from a projection name, a coordinate
     * system a linear unit and a properties list.
     *
     * @param name
     *            The projection name.
     * @param csys
     *            The geographic coordinate system.
     * @param linearUnit
     *            The linear unit.
     * @param properties
     *            The projection parameter list, typically: standard parallels,
     *            scale factor, central meridian, latitude of origin,
     *            azimuth, etc.
     * @return An {@link IlvProjection} representing the corresponding projection.
     * @throws IlvProjectionException
     */
    public IlvProjection fromName(String name,
                                  IlvGeographicCoordinateSystem csys,
                                  IlvLinearUnit linearUnit,
                                  Properties properties)
        throws IlvProjectionException
    {
        // Set only by the south-orientated Transverse Mercator alias. It is used in the last step,
        // where the false offsets are negated.
        boolean southOrientated = false;
        IlvProjection proj;
        // work on a copy so that the caller's properties are left untouched
        Hashtable params = new Hashtable(properties);
        // Angular parameters are read in the unit of the coordinate system's first axis. The cast
        // assumes that axis has an angular unit.
        IlvAngularUnit unit = (IlvAngularUnit) csys.getUnit(0);
        proj = projectionDictionary.getProjection(name);
        // Names missing from the dictionary are resolved here. Several aliases create the base
        // projection class and rewrite name to its canonical form so the parameter handling below
        // matches them. When nothing matches, proj stays null and the method fails further down.
        if (proj == null) {
            // Gall is built as a cylindrical equal-area projection with its true-scale latitude
            // fixed at 45 degrees. The value is converted from degrees, not from the coordinate
            // system's unit.
            if (name.equalsIgnoreCase("Gall")) {
                proj = new IlvCylindricalEqualAreaProjection();
                ((IlvCylindricalEqualAreaProjection)proj).setLatitudeOfTrueScale
                    (IlvAngularUnit.DEGREE.toKernel(45));
            } else
            if (name.equalsIgnoreCase("Lambert Conformal Conic (Belgium 1972)") ||
                name.equalsIgnoreCase("Lambert Conformal Conic 2SP Belgium"))
            {
                    proj = IlvLambertConformalConicProjection.BELGIUM();
            } else
            if (name.equalsIgnoreCase("Transverse Mercator Finnish KKJ")) {
                proj = new IlvTransverseMercatorProjection();
                name = "Transverse Mercator";
            } else
            if (name.equalsIgnoreCase("Transverse Mercator South Orientated")) {
                proj = new IlvTransverseMercatorProjection();
                name = "Transverse Mercator";
                southOrientated = true;
            } else
            if (name.equalsIgnoreCase("Lambert Conformal Conic 1SP")) {
                proj = new IlvLambertConformalConicProjection();
            } else
            if (name.equalsIgnoreCase("Lambert Conformal Conic 2SP")) {
                proj = new IlvLambertConformalConicProjection();
            } else
            if (name.equalsIgnoreCase("Mercator 1SP"))  {
                proj = new IlvMercatorProjection();
                name = "Mercator";
            } else
            if (name.equalsIgnoreCase("Cassini Soldner")) {
                proj = new IlvCassiniProjection();
                name = "Cassini";
            } else
            if (name.equalsIgnoreCase("Hotine Oblique Mercator")) {
                proj = new IlvObliqueMercatorProjection();
                name = "Oblique Mercator";
            } else
            if (name.equalsIgnoreCase("Polar Stereographic")) {
                proj = new IlvStereographicProjection();
                name = "Stereographic";
            } else
            if (name.equalsIgnoreCase("Oblique Stereographic")) {
                proj = new IlvStereographicProjection();
                name = "Stereographic";
            }
        }
        // Second pass: the name may have been rewritten to a canonical alias above, so "Mercator
        // 1SP" is handled here as "Mercator". Each branch removes the keys it uses, so the generic
        // steps below do not apply them a second time.
        if (name.equalsIgnoreCase("Cylindrical Equal Area")) {
            if (params.get("standard_parallel_1") != null) {
                String val = (String)params.get("standard_parallel_1");
                ((IlvCylindricalEqualAreaProjection)proj).setLatitudeOfTrueScale
                    (unit.toKernel(Double.parseDouble(val)));
                params.remove("standard_parallel_1");
            }
        } else
        if (name.equalsIgnoreCase("Equirectangular")) {
            if (params.get("standard_parallel_1") != null) {
                String val = (String)params.get("standard_parallel_1");
                ((IlvEquidistantCylindricalProjection)proj).setLatitudeOfTrueScale
                    (unit.toKernel(Double.parseDouble(val)));
                params.remove("standard_parallel_1");
            }
        } else
        if (name.equalsIgnoreCase("Mercator")) {
            if (params.get("standard_parallel_1") != null) {
                String val = (String)params.get("standard_parallel_1");
                ((IlvMercatorProjection)proj).setLatitudeOfTrueScale
                    (unit.toKernel(Double.parseDouble(val)));
                params.remove("standard_parallel_1");
            }
        } else
        if (name.equalsIgnoreCase("Stereographic")) {
            if (params.get("scale_factor") != null) {
                String val = (String)params.get("scale_factor");
                ((IlvStereographicProjection)proj).setScaleFactor(Double.parseDouble(val));
                params.remove("scale_factor");
            }
        } else
        if (name.equalsIgnoreCase("Transverse Mercator")) {
            if (params.get("scale_factor") != null) {
                String val = (String)params.get("scale_factor");
                ((IlvTransverseMercatorProjection)proj).setScaleFactor(Double.parseDouble(val));
                params.remove("scale_factor");
            }
        } else
        if (name.equalsIgnoreCase("Oblique Mercator")) {
            // Defaults for keys absent from the parameters: a center at longitude 0 and latitude
            // 0, an azimuth of 45 and a scale factor of 1. When the azimuth key is present it is
            // converted with the angular unit. The 45 default is used as it stands, without
            // conversion.
            double clat = 0, clon = 0, scf = 1.0, azim = 45.;
            if (params.get("latitude_of_center") != null) {
                clat = unit.toKernel(Double.parseDouble((String)params.get("latitude_of_center")));
                params.remove("latitude_of_center");
            }
            if (params.get("longitude_of_center") != null) {
                clon = unit.toKernel(Double.parseDouble((String)params.get("longitude_of_center")));
                params.remove("longitude_of_center");
            }
            if (params.get("azimuth") != null) {
                azim = unit.toKernel(Double.parseDouble((String)params.get("azimuth")));
                params.remove("azimuth");
            }
            if (params.get("scale_factor") != null) {
                scf = Double.parseDouble((String)params.get("scale_factor"));
                params.remove("scale_factor");
            }
            ((IlvObliqueMercatorProjection)proj).setProjectionCenter
                (new IlvCoordinate(clon, clat), azim);
            ((IlvObliqueMercatorProjection)proj).setScaleFactor(scf);
        } else
        if (name.equalsIgnoreCase("Lambert Conformal Conic 1SP")) {
            // With one standard parallel, both secant latitudes are set to the latitude of origin,
            // giving a tangent cone. The key is also applied as the central parallel here and then
            // removed, so the generic step below does not apply it a second time.
            if (params.get("latitude_of_origin") != null) {
                String val = (String)params.get("latitude_of_origin");
                ((IlvLambertConformalConicProjection)proj).setSecantLatitude1
                    (unit.toKernel(Double.parseDouble(val)));
                ((IlvLambertConformalConicProjection)proj).setSecantLatitude2
                    (unit.toKernel(Double.parseDouble(val)));
                proj.setCentralParallel(unit.toKernel(Double.parseDouble(val)));
                params.remove("latitude_of_origin");
            }
        } else
        if (name.equalsIgnoreCase("Lambert Conformal Conic 2SP")) {
            if (params.get("standard_parallel_1") != null) {
                String val = (String)params.get("standard_parallel_1");
                ((IlvLambertConformalConicProjection)proj).setSecantLatitude1
                    (unit.toKernel(Double.parseDouble(val)));
                params.remove("standard_parallel_1");
            }
            if (params.get("standard_parallel_2") != null) {
                String val = (String)params.get("standard_parallel_2");
                ((IlvLambertConformalConicProjection)proj).setSecantLatitude2
                    (unit.toKernel(Double.parseDouble(val)));
                params.remove("standard_parallel_2");
            }
        }
        // An unrecognised name is reported with an unchecked IllegalArgumentException, not with
        // IlvProjectionException.
        if (proj == null) {
            throw new IllegalArgumentException("Unknown projection " + name);
        }
        if (proj != null) {
            // An ellipsoid from the datum is used as is only when the projection accepts one.
            // Otherwise its sphere equivalent is used, so spherical projections still take the
            // datum's size.
            if ((csys.getDatum() != null) && (csys.getDatum().getEllipsoid() != null)) {
                if (proj.isEllipsoidEnabled()) {
                    proj.setEllipsoid(csys.getDatum().getEllipsoid());
                } else {
                    proj.setEllipsoid(csys.getDatum().getEllipsoid().getASphere());
                }
                proj.setDatum(csys.getDatum());
            } else {
                // Without a datum ellipsoid, the default is WGS84 for ellipsoid-capable
                // projections and a sphere for the others.
                if (proj.isEllipsoidEnabled()) {
                    proj.setEllipsoid(IlvEllipsoid.WGS84);
                } else {
                    proj.setEllipsoid(IlvEllipsoid.SPHERE);
                }
                // the null pointer is normal here
                proj.setDatum(null);
            }
            // Generic parameters still in the copy are applied after the projection-specific ones.
            // Angles are converted with the coordinate system's angular unit, and false offsets
            // with the linear unit the caller passes.
            if (params.get("central_meridian") != null) {
                proj.setCentralMeridian(unit.toKernel
                                        (Double.parseDouble((String)params.get("central_meridian"))));
                params.remove("central_meridian");
            }
            if (params.get("latitude_of_origin") != null) {
                proj.setCentralParallel
                    (unit.toKernel
                        (Double.parseDouble((String)params.get("latitude_of_origin"))));
                params.remove("latitude_of_origin");
            }
            if (params.get("false_easting") != null) {
                proj.setFalseEasting(linearUnit.toKernel
                                     (Double.parseDouble((String)params.get("false_easting"))));
                params.remove("false_easting");
            }
            if (params.get("false_northing") != null) {
                proj.setFalseNorthing(linearUnit.toKernel
                                      (Double.parseDouble((String)params.get("false_northing"))));
                params.remove("false_northing");
            }
            // The current secant latitudes are the fallback, so giving only one standard parallel
            // keeps the other. The setter is called only when at least one parallel key was
            // present.
            if (proj instanceof IlvConicProjection)
            {
                // conic projections
                IlvConicProjection p = (IlvConicProjection)proj;
                double sp1 = p.getSecantLatitude1();
                boolean spDef = false;
                if (params.get("standard_parallel_1") != null) {
                    sp1 = unit.toKernel
                        (Double.parseDouble((String)params.get("standard_parallel_1")));
                    params.remove("standard_parallel_1");
                    spDef = true;
                }
                double sp2 = p.getSecantLatitude2();
                if (params.get("standard_parallel_2") != null) {
                    sp2 = unit.toKernel
                        (Double.parseDouble((String)params.get("standard_parallel_2")));
                    params.remove("standard_parallel_2");
                    spDef = true;
                }
                if (spDef) {
                    ((IlvConicProjection)proj).setSecantLatitudes
                        (new IlvCoordinate(sp1, sp2));
                }
            }
            // A south-orientated grid is modelled by negating both false offsets once the ordinary
            // parameters are applied. This must stay after the false_easting and false_northing
            // steps, or the parsed values would overwrite the negated ones.
            if (name.equalsIgnoreCase("Transverse Mercator") && southOrientated) {
                proj.setFalseEasting(-proj.getFalseEasting());
                proj.setFalseNorthing(-proj.getFalseNorthing());
            }
        }
        return proj;
    }

    /**
     * Method used to convert an {@link IlvProjection} to WKT. This implementation
     * uses the default linear unit metres and the default angular unit degrees to interpret
     * the projection characteristics (central meridian, origin, scales).
     *
     * @param proj The projection.
     * @param params The parameters of the projection, will be set after the call.
     * @return the WKT name of the projection, null if it cannot be changed
     * to WKT (unsupported projection).
     */
    public String wktName(IlvProjection proj, Properties params) {
        // Defaults: metres for linear values and degrees for angles.
        return wktName(proj, params, IlvLinearUnit.METER, IlvAngularUnit.DEGREE);
    }

    /**
     * Method used to convert an {@link IlvProjection} to WKT using linear &amp;
     * angular units
     * @param proj The projection.
     * @param params The parameters of the projection, will be set after the call.
     * @param lu The linear unit to interpret the projection characteristics
     *        (false easting, false northing...)
     * @param au The angular unit to interpret the projection characteristics
     *        (central meridian, origin, scales).
     * @return the WKT name of the projection, null if it cannot be changed
     * to WKT (unsupported projection).
     */
    public String wktName(IlvProjection proj,
                          Properties params,
                          IlvLinearUnit lu,
                          IlvAngularUnit au) {
        String wktname = null;
        Class cls = proj.getClass();
        // Each class is resolved by name on first use and cached in its static field. Matching
        // uses exact class equality, so a subclass of a listed projection is not matched and gives
        // null.
        if (cls == (albersEqualAreaClass == null ?
                    albersEqualAreaClass = classForName("ilog.views.maps.projection.IlvAlbersEqualAreaProjection")
                    :albersEqualAreaClass)) {
            wktname = "Albers Conical Equal Area";
        } else
        if (cls == (azimuthalEquidistantClass == null ?
                    azimuthalEquidistantClass = classForName("ilog.views.maps.projection.IlvAzimuthalEquidistantProjection")
                    :azimuthalEquidistantClass)) {
            wktname = "Azimuthal Equidistant";
        } else
        if (cls == (cassiniClass == null ?
                    cassiniClass = classForName("ilog.views.maps.projection.IlvCassiniProjection")
                    :cassiniClass)) {
            wktname = "Cassini";
        } else
        if (cls == (cylindricalEqualAreaClass == null ?
                    cylindricalEqualAreaClass = classForName("ilog.views.maps.projection.IlvCylindricalEqualAreaProjection")
                    :cylindricalEqualAreaClass)) {
            wktname = "Cylindrical Equal Area";
            params.setProperty("standard_parallel_1",
                               String.valueOf(au.fromKernel
                                        (((IlvCylindricalEqualAreaProjection)proj).getLatitudeOfTrueScale())));
        } else
        if (cls == (eckert4Class == null ?
                    eckert4Class = classForName("ilog.views.maps.projection.IlvEckert4Projection")
                    :eckert4Class)) {
            wktname = "Eckert IV";
        } else
        if (cls == (eckert6Class == null ?
                    eckert6Class = classForName("ilog.views.maps.projection.IlvEckert6Projection")
                    :eckert6Class)) {
            wktname = "Eckert VI";
        } else
        if (cls == (equidistantCylindricalClass == null ?
                    equidistantCylindricalClass = classForName("ilog.views.maps.projection.IlvEquidistantCylindricalProjection")
                    :equidistantCylindricalClass)) {
            wktname = "Equirectangular";
            params.setProperty("standard_parallel_1",
                               String.valueOf(au.fromKernel
                                        (((IlvEquidistantCylindricalProjection)proj).getLatitudeOfTrueScale())));
        } else
        if (cls == (frenchLambertClass == null ?
                    frenchLambertClass = classForName("ilog.views.maps.projection.IlvFrenchLambertProjection")
                    :frenchLambertClass)) {
            wktname = "French Lambert";
        } else
        if (cls == (gnomonicClass == null ?
                    gnomonicClass = classForName("ilog.views.maps.projection.IlvGnomonicProjection")
                    :gnomonicClass)) {
            wktname = "Gnomonic";
        } else
        if (cls == (lambertAzimuthalEqualAreaClass == null ?
                    lambertAzimuthalEqualAreaClass = classForName("ilog.views.maps.projection.IlvLambertAzimuthalEqualAreaProjection")
                    :lambertAzimuthalEqualAreaClass)) {
            wktname = "Lambert Azimuthal Equal Area";
        } else
        if (cls == (lambertConformalConicClass == null ?
                    lambertConformalConicClass = classForName("ilog.views.maps.projection.IlvLambertConformalConicProjection")
                    :lambertConformalConicClass)) {
            wktname = "Lambert Conformal Conic";
        } else
        if (cls == (lambertEqualAreaConicClass == null ?
                    lambertEqualAreaConicClass = classForName("ilog.views.maps.projection.IlvLambertEqualAreaConicProjection")
                    :lambertEqualAreaConicClass)) {
            wktname = "Lambert Equal Area Conic";
        } else
        if (cls == (mercatorClass == null ?
                    mercatorClass = classForName("ilog.views.maps.projection.IlvMercatorProjection")
                    :mercatorClass)) {
            wktname = "Mercator";
            params.setProperty("standard_parallel_1",
                               String.valueOf(au.fromKernel
                                        (((IlvMercatorProjection)proj).getLatitudeOfTrueScale())));
        } else
        if (cls == (millerCylindricalClass == null ?
                    millerCylindricalClass = classForName("ilog.views.maps.projection.IlvMillerCylindricalProjection")
                    :millerCylindricalClass)) {
            wktname = "Miller Cylindrical";
        } else
        if (cls == (mollweideClass == null ?
                    mollweideClass = classForName("ilog.views.maps.projection.IlvMollweideProjection")
                    :mollweideClass)) {
            wktname = "Mollweide";
        } else
        if (cls == (obliqueMercatorClass == null ?
                    obliqueMercatorClass = classForName("ilog.views.maps.projection.IlvObliqueMercatorProjection")
                    :obliqueMercatorClass)) {
            wktname = "Hotine Oblique Mercator";
        } else
        if (cls == (orthographicClass == null ?
                    orthographicClass = classForName("ilog.views.maps.projection.IlvOrthographicProjection")
                    :orthographicClass)) {
            wktname = "Orthographic";
        } else
        if (cls == (polyconicClass == null ?
                    polyconicClass = classForName("ilog.views.maps.projection.IlvPolyconicProjection")
                    :polyconicClass)) {
            wktname = "Polyconic";
        } else
        if (cls == (robinsonClass == null ?
                    robinsonClass = classForName("ilog.views.maps.projection.IlvRobinsonProjection")
                    :robinsonClass)) {
            wktname = "Robinson";
        } else
        if (cls == (sinusoidalClass == null ?
                    sinusoidalClass = classForName("ilog.views.maps.projection.IlvSinusoidalProjection")
                    :sinusoidalClass)) {
            wktname = "Sinusoidal";
        } else
        if (cls == (stereographicClass == null ?
                    stereographicClass = classForName("ilog.views.maps.projection.IlvStereographicProjection")
                    :stereographicClass)) {
            wktname = "Stereographic";
            params.setProperty("scale_factor",
                               String.valueOf(((IlvStereographicProjection)proj).getScaleFactor()));
        } else
        if (cls == (transverseMercatorClass == null ?
                    transverseMercatorClass = classForName("ilog.views.maps.projection.IlvTransverseMercatorProjection")
                    :transverseMercatorClass)) {
            wktname = "Transverse Mercator";
            params.setProperty("scale_factor",
                               String.valueOf(((IlvTransverseMercatorProjection)proj).getScaleFactor()));
        } else
        if (cls == (universalPolarStereographicClass == null ?
                    universalPolarStereographicClass = classForName("ilog.views.maps.projection.IlvUniversalPolarStereographicProjection")
                    :universalPolarStereographicClass)) {
            wktname = "Universal Polar Stereographic";
        } else
        if (cls == (universalTransverseMercatorClass == null ?
                    universalTransverseMercatorClass = classForName("ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection")
                    :universalTransverseMercatorClass)) {
            wktname = "Universal Transverse Mercator";
        } else
        if (cls == (wagner4Class == null ?
                    wagner4Class = classForName("ilog.views.maps.projection.IlvWagner4Projection")
                    :wagner4Class)) {
            wktname = "Wagner IV";
        }
        // Generic parameters are written only when they are non-zero, so zero values are left out
        // of the output. An unsupported projection adds nothing to params.
        if (wktname != null) {
            if (proj.getCentralMeridian() != 0) {
                params.setProperty("central_meridian",
                                   String.valueOf(au.fromKernel(proj.getCentralMeridian())));
            }
            if (proj.getCentralParallel() != 0) {
                params.setProperty("latitude_of_origin",
                                   String.valueOf(au.fromKernel(proj.getCentralParallel())));
            }
            if (proj.getFalseEasting() != 0) {
                params.setProperty("false_easting",
                                   String.valueOf(lu.fromKernel(proj.getFalseEasting())));
            }
            if (proj.getFalseNorthing() != 0) {
                params.setProperty("false_northing",
                                   String.valueOf(lu.fromKernel(proj.getFalseNorthing())));
            }
            // Conic projections always write both standard parallels. They overwrite any
            // standard_parallel_1 written above.
            if (proj instanceof IlvConicProjection) {
                IlvCoordinate lat = ((IlvConicProjection)proj).getSecantLatitudes();
                params.setProperty("standard_parallel_1",
                                   String.valueOf(au.fromKernel(lat.x)));
                params.setProperty("standard_parallel_2",
                                   String.valueOf(au.fromKernel(lat.y)));
            }
            if (proj instanceof IlvObliqueMercatorProjection) {
                IlvObliqueMercatorProjection p = (IlvObliqueMercatorProjection)proj;
                // For the azimuthal definition, the center keys take the place of central_meridian
                // and latitude_of_origin, so those two are removed again. The scale factor is
                // written in both cases.
                if (p.isUsingAzimuthalDefinition() ) {
                    params.setProperty("azimuth",
                                       String.valueOf(au.fromKernel(p.getAzimuth())));
                    params.setProperty("latitude_of_center",
                                       String.valueOf(au.fromKernel(((IlvProjection)p).getCentralParallel())));
                    params.setProperty("longitude_of_center",
                                       String.valueOf(au.fromKernel(p.getAzimuthalMeridian())));
                    params.remove("central_meridian");
                    params.remove("latitude_of_origin");
                } 
                params.setProperty("scale_factor",
                                   String.valueOf(p.getScaleFactor()));
            }

        }
        return wktname;
    }

    /**
     * Method used to convert an {@link IlvProjection} to WKT.
     * This implementation uses the default linear unit meters and the default angular
     * unit degrees to interpret the projection characteristics (central meridian,
     * origin, scales).
     *
     * @param proj The projection.
     * @param writeParams When true, the corresponding paramaters of the WKT are generated
     * (central meridian, origin, scales)
     * @return the WKT representation, null if it cannot be changed to WKT (unsupported
     * projection).
     */
    public String toWKT(IlvProjection proj, boolean writeParams) {
        // Defaults: metres for linear values and degrees for angles.
        return toWKT(proj, writeParams, IlvLinearUnit.METER, IlvAngularUnit.DEGREE);
    }

    /**
     * Method used to convert an {@link IlvProjection} to WKT using linear &amp; angular units.
     * @param proj The projection.
     * @param writeParams When true, the corresponding paramaters of the WKT are generated
     * (central meridian, origin, scales)
     * @param lu The linear unit to interpret the projection characteristics
     *        (false easting, false northing...)
     * @param au The angular unit to interpret the projection characteristics
     *        (central meridian, origin, scales).
     * @return the WKT representation, null if it cannot be changed to WKT (unsupported
     * projection).
     */
    public String toWKT(IlvProjection proj, boolean writeParams,
                        IlvLinearUnit lu, IlvAngularUnit au) {
        Properties params = new Properties();
        // Output has the form PROJECTION["name"], followed by ", PARAMETER[...]" for each
        // parameter when writeParams is true.
        StringBuffer sb = new StringBuffer("PROJECTION[\"");
        String wktname = wktName(proj, params, lu, au);
        if (wktname == null) {
            return null;
        } else {
            sb.append(wktname);
            sb.append("\"]");
            if (writeParams) {
                // Properties gives no order guarantee, so the order of PARAMETER entries can vary
                // between calls.
                for (Enumeration e = params.propertyNames(); e.hasMoreElements();) {
                    String k = (String)e.nextElement();
                    sb.append(", ").append(formatParameter(k, params.getProperty(k)));
                }
            }
            return sb.toString();
        }
    }

    final String formatParameter(String k, String v) {
        // The value is written without quotes, so it must already be a numeric string. For
        // example, ("scale_factor", "0.9996") gives PARAMETER["scale_factor", 0.9996].
        return "PARAMETER[\"" + k + "\", " + v + "]";
    }

    /**
     * Only these two names are resolved through the dictionary. All other names in fromName go
     * through the alias chain.
     */
    static void initDictionary() {
        projectionDictionary = new IlvProjectionDictionary();
        projectionDictionary.registerProjection(
                                                "Albers Conical Equal Area",
                                                albersEqualAreaClass == null ?
                                                albersEqualAreaClass = classForName("ilog.views.maps.projection.IlvAlbersEqualAreaProjection")
                                                :albersEqualAreaClass);
        projectionDictionary.registerProjection(
                                                "Equirectangular",
                                                equidistantCylindricalClass == null ?
                                                equidistantCylindricalClass = classForName("ilog.views.maps.projection.IlvEquidistantCylindricalProjection")
                                                :equidistantCylindricalClass);
    }

    /**
     * A missing class becomes a NoClassDefFoundError, with the ClassNotFoundException as its
     * cause, so the failure is unchecked.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
