/*
 * Builds a map coordinate system from MID/MIF header values: a coordinate-system type code, a
 * datum code with optional user datum values, a unit name and a positional array of projection
 * parameters. getCSFromMidMIF first resolves the datum, either from an ellipsoid plus shifts or
 * from a datum collection. It then resolves the unit by name and switches on the type code. The
 * result is either a geographic system or a projection filled from the parameters and wrapped in a
 * projected system. The datum and ellipsoid collections are static caches shared by every
 * instance, read from classpath resources on first use under a lock on the class.
 */
package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvAlbersEqualAreaProjection;
import ilog.views.maps.projection.IlvAzimuthalEquidistantProjection;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvCollectionParseException;
import ilog.views.maps.projection.IlvConicProjection;
import ilog.views.maps.projection.IlvCylindricalEqualAreaProjection;
import ilog.views.maps.projection.IlvEckert4Projection;
import ilog.views.maps.projection.IlvEckert6Projection;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEllipsoidCollection;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvLambertAzimuthalEqualAreaProjection;
import ilog.views.maps.projection.IlvLambertConformalConicProjection;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.projection.IlvMillerCylindricalProjection;
import ilog.views.maps.projection.IlvMollweideProjection;
import ilog.views.maps.projection.IlvObliqueMercatorProjection;
import ilog.views.maps.projection.IlvPolyconicProjection;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvRobinsonProjection;
import ilog.views.maps.projection.IlvSinusoidalProjection;
import ilog.views.maps.projection.IlvStereographicProjection;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulate the creation of an IlvCoordinateSystem from MID/MIF parameters
 */
public class IlvMIFCoordinateSystemFactory {

    /**
     * Same as the named variant, with no coordinate system name
     */
    public IlvCoordinateSystem getCSFromMidMIF(int csType,
                                               int datumCode,
                                               double[] datumParams,
                                               String unit,
                                               double[] projectionParams)
            throws IlvBadProjectionParameter {
        // Passing a null name means the geographic case names the result "Earth coordinate", while
        // every projected case hands the null name on to the projected coordinate system
        // unchanged.
        return getCSFromMidMIF(null,
                               csType,
                               datumCode,
                               datumParams,
                               unit,
                               projectionParams);
    }

    /**
     * Returns null for any type code without a case (for example 6, 18 or 26) and throws
     * IlvBadProjectionParameter when the unit kind does not match the system kind. The meaning of
     * each projectionParams slot depends on csType, so the same array position can be a latitude
     * in one case and a false easting in another.
     */
    public IlvCoordinateSystem getCSFromMidMIF(String    name,
                                               int       csType,
                                               int       datumCode,
                                               double[] datumParams,
                                               String    unit,
                                               double[] projectionParams)
            throws IlvBadProjectionParameter {
        // Every optional parameter read below is guarded by this count, so a null or short array
        // leaves the remaining projection settings at the projection's own defaults instead of
        // failing.
        int projParamsCount = 0;
        if (projectionParams != null) {
            projParamsCount = projectionParams.length;
        }

        IlvHorizontalDatum datum = null;

        // Codes 999 and 9999 take the datum from datumParams, which must then hold at least four
        // values: the ellipsoid code followed by the dx, dy and dz shifts. For example, {0, -87,
        // -98, -121} gives ellipsoid code 0 with shifts -87, -98 and -121, and any further entries
        // are ignored here.
        if (datumCode == 999 || datumCode == 9999) {
            // user defined datum: ellipsoid code followed by the shifts
            int       ellipsoidCode  = (int) datumParams[0];
            double    dx = datumParams[1];
            double    dy = datumParams[2];
            double    dz = datumParams[3];
            // The ellipsoid code is looked up in the MID/MIF ellipsoid collection, which is loaded
            // on this first use if needed.
            IlvEllipsoid ellipsoid  = getEllipsoid(ellipsoidCode);
            datum = new IlvHorizontalShiftDatum(null,
                                                null,
                                                ellipsoid,
                                                dx, dy, dz);
        } else {
            // predefined MID/MIF datum
            datum = getDatum(datumCode);
        }

        // kUnit stays null when no unit name is given; later code treats null as "use the
        // default", which is degrees for geographic systems and unconverted values for projected
        // offsets.
        IlvUnit kUnit = null;
        if (unit != null) {
            kUnit = IlvUnit.GetRegisteredUnit(unit);
        }
        IlvProjection projection = null;
        IlvCoordinateSystem result = null;
        // Each projection case first applies projectionParams[0] as the central meridian, then
        // reads later slots in a case-specific order. Angles are always read as degrees and
        // converted with DEGREE.toKernel, while false easting and northing go through kUnit when
        // one is set.
        switch (csType) {
        case 1 : // geographic coordinate system
            // A geographic system accepts only an angular unit or none; a linear unit such as
            // metres is rejected before anything is built.
            if (kUnit != null && ! (kUnit instanceof IlvAngularUnit)) {
                throw new IlvBadProjectionParameter(
                          "Trying to use a linear unit with geographic coordinate system");
            }
            if (name == null) {
                name = "Earth coordinate";
            }
            // Both the prime meridian and the geographic system's extra last argument are fixed,
            // so only the name, datum and angular unit vary with the input.
            result = new IlvGeographicCoordinateSystem(name,
                                    datum == null ? IlvHorizontalShiftDatum.WGS84 : datum,
                                    IlvMeridian.GREENWICH,
                                    kUnit != null
                                        ? (IlvAngularUnit) kUnit
                                        : IlvAngularUnit.DEGREE,
                                    null);
            break;
        case 2 : // cylindrical equal area projection
            projection = new IlvCylindricalEqualAreaProjection();
            applyCentralMeridian(projection, projectionParams);
            // For type 2 the second slot is the latitude of true scale, for example 30 giving
            // DEGREE.toKernel(30); without it the projection keeps its default.
            if (projParamsCount > 1) {
                IlvCylindricalEqualAreaProjection proj =
                    (IlvCylindricalEqualAreaProjection) projection;
                proj.setLatitudeOfTrueScale(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            break;
        // Slot layout for the conic cases 3, 9 and 19 is [central meridian, central parallel,
        // secant latitude 1, secant latitude 2, false easting, false northing]. With four values
        // both secant latitudes are set but easting and northing keep their defaults.
        case 3 : // Lambert Conformal Conic
            projection = new IlvLambertConformalConicProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                IlvConicProjection proj =
                    (IlvConicProjection) projection;
                proj.setSecantLatitude1(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[2]));
            }
            if (projParamsCount > 3) {
                IlvConicProjection proj =
                    (IlvConicProjection) projection;
                proj.setSecantLatitude2(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[3]));
            }
            if (projParamsCount > 4) {
                // With a unit named, the offset is converted from that unit to kernel units; with
                // none, the raw number is used as is.
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            if (projParamsCount > 5) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[5])
                        : projectionParams[5]);
            }
            break;
        case 4 : // Lambert Azimuthal Equal Area
            projection = new IlvLambertAzimuthalEqualAreaProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            break;
        case 5 : // Azimuthal Equidistant
            projection = new IlvAzimuthalEquidistantProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            break;
        // Oblique Mercator type 7 reuses slots 0 and 1 twice: as central meridian and parallel,
        // and again as the projection center coordinate. Slot 2 is a further angle in degrees
        // passed with that center, slot 3 an unconverted scale factor, and slots 4 and 5 the false
        // easting and northing.
        case 7 : // Oblique Mercator
            projection = new IlvObliqueMercatorProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                // The center is only built when a third value exists, because setProjectionCenter
                // needs the slot 2 angle alongside it.
                IlvCoordinate proj_center =
                    new IlvCoordinate(
                        IlvAngularUnit.DEGREE.toKernel(
                            projectionParams[0]),
                        IlvAngularUnit.DEGREE.toKernel(
                            projectionParams[1]));
                IlvObliqueMercatorProjection proj =
                    (IlvObliqueMercatorProjection) projection;
                proj.setProjectionCenter(proj_center,
                    IlvAngularUnit.DEGREE.toKernel(
                        projectionParams[2]));
            }
            if (projParamsCount > 3) {
                IlvObliqueMercatorProjection proj =
                    (IlvObliqueMercatorProjection) projection;
                // The scale factor is a plain ratio, so unlike the angles and offsets it is passed
                // through without any unit conversion.
                proj.setScaleFactor(projectionParams[3]);
            }
            if (projParamsCount > 4) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            if (projParamsCount > 5) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[5])
                        : projectionParams[5]);
            }
            break;
        // Layout for types 8, 20 and 24 is [central meridian, central parallel, scale factor,
        // false easting, false northing], so the offsets sit one slot earlier than in the conic
        // cases.
        case 8 : // Transverse Mercator
            projection = new IlvTransverseMercatorProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                IlvTransverseMercatorProjection proj =
                        (IlvTransverseMercatorProjection) projection;
                proj.setScaleFactor(projectionParams[2]);
            }
            if (projParamsCount > 3) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[3])
                        : projectionParams[3]);
            }
            if (projParamsCount > 4) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            break;
        // Albers equal area reads its parameters in exactly the same slots as the Lambert
        // conformal conic case.
        case 9 : // Albers Equal Area
            projection = new IlvAlbersEqualAreaProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                IlvConicProjection proj =
                    (IlvConicProjection) projection;
                proj.setSecantLatitude1(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[2]));
            }
            if (projParamsCount > 3) {
                IlvConicProjection proj =
                    (IlvConicProjection) projection;
                proj.setSecantLatitude2(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[3]));
            }
            if (projParamsCount > 4) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            if (projParamsCount > 5) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[5])
                        : projectionParams[5]);
            }
            break;
        // Types 10 through 16 take only the central meridian from slot 0; any further values in
        // the array are ignored.
        case 10 : // Mercator
            projection = new IlvMercatorProjection();
            applyCentralMeridian(projection, projectionParams);
            break;
        case 11 : // Miller Cylindrical
            projection = new IlvMillerCylindricalProjection();
            applyCentralMeridian(projection, projectionParams);
            break;
        case 12 : // Robinson
            projection = new IlvRobinsonProjection();
            applyCentralMeridian(projection, projectionParams);
            break;
        case 13 : // Mollweide
            projection = new IlvMollweideProjection();
            applyCentralMeridian(projection, projectionParams);
            break;
        case 14 : // Eckert Projection 4
            projection = new IlvEckert4Projection();
            applyCentralMeridian(projection, projectionParams);
            break;
        case 15 : // Eckert Projection 6
            projection = new IlvEckert6Projection();
            applyCentralMeridian(projection, projectionParams);
            break;
        case 16 : // sinusoidal  projection
            projection = new IlvSinusoidalProjection();
            applyCentralMeridian(projection, projectionParams);
            break;
        // Type 17 fixes the latitude of true scale at 45 degrees rather than reading it from the
        // parameters, and uses only slot 0 afterwards.
        case 17 : // cylindrical equal area projection of latitude + - 45 deg
            projection = new IlvCylindricalEqualAreaProjection();
            ((IlvCylindricalEqualAreaProjection)projection).setLatitudeOfTrueScale(IlvAngularUnit.DEGREE.toKernel(45));
            applyCentralMeridian(projection, projectionParams);
            break;
        case 19 : // Lambert Conformal Conic (Belgium)
            // The Belgian preset supplies starting values, and each parameter present in the array
            // overrides the matching preset setting, so a one-element array changes only the
            // central meridian.
            projection = IlvLambertConformalConicProjection.BELGIUM();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                IlvConicProjection proj =
                    (IlvConicProjection) projection;
                proj.setSecantLatitude1(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[2]));
            }
            if (projParamsCount > 3) {
                IlvConicProjection proj =
                    (IlvConicProjection) projection;
                proj.setSecantLatitude2(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[3]));
            }
            if (projParamsCount > 4) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            if (projParamsCount > 5) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[5])
                        : projectionParams[5]);
            }
            break;
        case 20 : // Stereographic
            projection = new IlvStereographicProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                IlvStereographicProjection proj =
                        (IlvStereographicProjection) projection;
                proj.setScaleFactor(projectionParams[2]);
            }
            if (projParamsCount > 3) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[3])
                        : projectionParams[3]);
            }
            if (projParamsCount > 4) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            break;
        // Type 24 is handled exactly like type 8, with the same slot layout and conversions.
        case 24 : // Transverse Mercator
            projection = new IlvTransverseMercatorProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                IlvTransverseMercatorProjection proj =
                        (IlvTransverseMercatorProjection) projection;
                proj.setScaleFactor(projectionParams[2]);
            }
            if (projParamsCount > 3) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[3])
                        : projectionParams[3]);
            }
            if (projParamsCount > 4) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[4])
                        : projectionParams[4]);
            }
            break;
        // Type 25 sets no projection center or scale factor; false easting and northing are read
        // from slots 2 and 3 instead of 4 and 5.
        case 25 : // Oblique Mercator
            projection = new IlvObliqueMercatorProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[2])
                        : projectionParams[2]);
            }
            if (projParamsCount > 3) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[3])
                        : projectionParams[3]);
            }
            break;
        // Polyconic uses the same short layout as type 25: central meridian, central parallel,
        // false easting, false northing.
        case 27 : // Polyconic
            projection = new IlvPolyconicProjection();
            applyCentralMeridian(projection, projectionParams);
            if (projParamsCount > 1) {
                projection.setCentralParallel(
                    IlvAngularUnit.DEGREE.toKernel(projectionParams[1]));
            }
            if (projParamsCount > 2) {
                projection.setFalseEasting(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[2])
                        : projectionParams[2]);
            }
            if (projParamsCount > 3) {
                projection.setFalseNorthing(
                    kUnit != null
                        ? kUnit.toKernel(projectionParams[3])
                        : projectionParams[3]);
            }
            break;
        // Unknown type codes return null after the datum has already been resolved, so a bad datum
        // code or a missing resource can still raise an exception before this point.
        default:
            // unknown coordinate system
            return null;
        }
        // Only projection cases reach this block with a non-null projection; the geographic case
        // has already set result, and it is returned untouched.
        if (result == null && projection != null) {
            // A projected system accepts only a linear unit or none, mirroring the angular-only
            // rule of the geographic case.
            if (kUnit != null && ! (kUnit instanceof IlvLinearUnit)) {
                throw new IlvBadProjectionParameter(
                          "Trying to use an angular unit with projected coordinate system");
            }
            if (kUnit != null) {
                if (kUnit instanceof IlvLinearUnit) {
                    projection.setUnit((IlvLinearUnit) kUnit);
                }
                // The projected system is built on a geographic base in radians with the resolved
                // datum, or WGS84 when none was found, and names its axes "X" and "Y". The same
                // unit is given to both the projection and the projected system.
                result = new IlvProjectedCoordinateSystem(name,
                        new IlvGeographicCoordinateSystem("Earth coordinate",
                                                          datum == null ? IlvHorizontalShiftDatum.WGS84 : datum,
                                                          IlvMeridian.GREENWICH,
                                                          IlvAngularUnit.RADIAN,
                                                          null),
                                                          projection,
                                                          (IlvLinearUnit) kUnit,
                                                          "X", "Y");
            } else {
                // Without a unit, only the name and projection are supplied, and the constructor's
                // own defaults cover everything else.
                result = new IlvProjectedCoordinateSystem(name,
                                                          projection);
            }
        }
        return result;
    }

    /**
     * Retrieve an horizontal datum by its MID/MIF datum code
     * @param code the MID/MIF datum code
     * @return the horizontal datum
     */
    public IlvHorizontalDatum getDatum(int code) {
        // The integer code is turned into its decimal string as the lookup key, so code 33 is
        // looked up as "33". The first call loads the whole collection, and a missing or
        // unparsable resource surfaces as a RuntimeException.
        return loadDatumCollection().getDatum(String.valueOf(code));
    }

    /**
     * Loading and returning both happen under the class lock, the same lock getEllipsoid uses, so
     * the two caches are never filled concurrently.
     */
    private static IlvHorizontalDatumCollection loadDatumCollection() {
        synchronized(IlvMIFCoordinateSystemFactory.class) {
            try {
                // The null test sits inside the lock, so threads racing on the first call parse
                // the resource only once and later calls just return the cached collection.
                if (datumCollection == null) {
                    // The resource name is relative, so it is looked up in the same package as
                    // this class; a null stream is turned into an IOException so both failure
                    // kinds leave through the catch blocks below.
                    InputStream input =
                        IlvMIFCoordinateSystemFactory.class.getResourceAsStream("datums_midmif.xml");
                    if (input == null) {
                        throw new IOException(
                            IlvMIFCoordinateSystemFactory.class +
                            ".getResourceAsStream(" + "datums_midmif.xml" +
                            ") returns null");
                    }
                    // Datums are resolved against the kernel ellipsoid collection, not the MID/MIF
                    // ellipsoid collection that getEllipsoid reads for user-defined datums.
                    datumCollection = new IlvHorizontalDatumCollection(
                        input, IlvEllipsoidCollection.GetKernelCollection());
                    input.close();
                }
            }
            catch (IOException e) {
                // Both checked failures are rethrown unchecked with only the original message
                // kept, so callers of getDatum need no throws clause; datumCollection stays null
                // and the next call tries again.
                throw new RuntimeException(
                    "Cannot read mid/mif datum collection : " +
                    e.getMessage());
            }
            catch (IlvCollectionParseException e) {
                throw new RuntimeException(
                    "Cannot get a mid/mif datum collection : " +
                    e.getMessage());
            }
            return datumCollection;
        }
    }

    /**
     * Uses slot 0 as the central meridian in degrees, for example 3 becoming DEGREE.toKernel(3). A
     * null or empty array leaves the projection's default meridian in place, which is why every
     * projection case can call this unconditionally.
     */
    private static void applyCentralMeridian(IlvProjection projection,
                                            double[] projectionParams) {
        if (projectionParams != null && projectionParams.length > 0) {
            projection.setCentralMeridian(
                IlvAngularUnit.DEGREE.toKernel(projectionParams[0]));
        }
    }

    /**
     * Static caches shared by all factory instances; each stays null until its first successful
     * load and is only written while holding the class lock.
     */
    private static IlvHorizontalDatumCollection datumCollection = null;
    private static IlvEllipsoidCollection       ellipsoidCollection = null;

    /**
     * Retrieve an ellipsoid by its MID/MIF code from the MID/MIF
     * ellipsoid collection
     */
    private IlvEllipsoid getEllipsoid(int code) {
        // Follows the same lazy, lock-guarded loading pattern as loadDatumCollection, except that
        // the ellipsoids are parsed on their own without a reference collection.
        synchronized(IlvMIFCoordinateSystemFactory.class) {
            if (ellipsoidCollection == null) {
                try {
                    InputStream input =
                        IlvMIFCoordinateSystemFactory.class.getResourceAsStream("ellipsoids_midmif.xml");
                    if (input == null) {
                        throw new IOException(
                            IlvMIFCoordinateSystemFactory.class +
                            ".getResourceAsStream(" + "ellipsoids_midmif.xml" +
                            ") returns null");
                    }
                    ellipsoidCollection = new IlvEllipsoidCollection(input);
                    input.close();
                }
                catch (IOException e) {
                    throw new RuntimeException(
                        "Cannot read mid/mif ellipsoid collection : " +
                        e.getMessage());
                }
                catch (IlvCollectionParseException e) {
                    throw new RuntimeException(
                        "Cannot get a mid/mif ellipsoid collection : " +
                        e.getMessage());
                }
            }
        }
        // The lookup runs after the lock is released; the collection is only assigned once, after
        // parsing completes, and the key is the decimal string of the code, as with datums.
        return ellipsoidCollection.getEllipsoid(String.valueOf(code));
    }

}
