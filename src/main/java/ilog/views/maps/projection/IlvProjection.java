/*
 * Converts between geographic coordinates (longitude in x, latitude in y, radians) and projected
 * planar coordinates in a chosen linear unit, leaving the map formulas to subclasses. forward
 * checks and normalizes the input, hands unit-radius values to sForward or eForward depending on
 * whether the ellipsoid is a sphere, then scales by the semi-major axis, adds false easting and
 * northing in meters and converts to the unit. inverse runs the same steps in reverse through
 * sInverse or eInverse. Settings come from one of four constructors (defaults, copy, +key
 * properties, or a persisted stream), and write stores them under the field names the stream
 * constructor reads back. The IlvPoint overloads share a single scratch coordinate and are
 * synchronized on the instance.
 */
package ilog.views.maps.projection;

import ilog.jlm.Jlm;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.IlvUnitConverter;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class IlvProjection implements Serializable, IlvPersistentObject
{
    private static String copyright = "Copyright  1990-2001 by Example Vendor.All Rights Reserved.DECOMPILATION OR ALTERATION OF THE PRESENT CODE IS ILLEGAL. Example Vendor is the author of and owns this byte-code. Its source code is a trade secret of Example Vendor. Contact info@vendor.example for more details.";
    /**
     * π/2; forward uses it as the latitude limit and the pole value, and inverse uses it to spot
     * pole latitudes.
     */
    static final double HALF_PI = 1.5707963267948966;
    static final double QUARTER_PI = 0.7853981633974483;
    /**
     * Values for the property code that subclasses pass to the constructors and that getProperty
     * returns.
     */
    public static final int NONE = 0;
    public static final int CONFORMAL = 1;
    public static final int EQUAL_AREA = 2;
    /**
     * Static, so once any constructor has registered the maps module with Jlm, later constructions
     * skip the call.
     */
    private static boolean moduleRegistered;
    /**
     * Allowed latitude overshoot past a pole, in radians; forward snaps latitudes within it to
     * the pole.
     */
    private static final double tolerance = 1.0E-7;
    /**
     * When true and the ellipsoid is not a sphere, forward and inverse rescale the tangent of the
     * latitude.
     */
    private boolean geocentric;
    // reused by the IlvPoint overloads of forward and inverse
    private IlvCoordinate scratch;
    /**
     * Its isSphere result chooses between the s- and e- formula methods, and its getA scales the
     * results. setEllipsoid refuses non-spheres unless ellipsoidEnabled is set.
     */
    private IlvEllipsoid ellipsoid;
    /**
     * Stored negated, so the default false means adjustLongitude is applied. The +over key and the
     * persisted "over" field set it to true.
     */
    private boolean longitudeReductionDisabled;
    private int property;
    private IlvHorizontalDatum datum;
    /**
     * Output unit of forward and input unit of inverse; values pass through meters between the
     * formulas and this unit.
     */
    private IlvLinearUnit unit;
    /**
     * Central meridian and parallel are in radians. False easting and northing are in meters,
     * because they are added before the conversion to the unit.
     */
    private double centralMeridian;
    private double centralParallel;
    private double falseEasting;
    private double falseNorthing;
    private boolean ellipsoidEnabled;
    private boolean inverseEnabled;
    /**
     * Lazily resolved by loadClass on the first registration and cached in this field.
     */
    static Class mapsProductClass;

    /**
     * Subclasses pass only their capabilities. Everything else starts at its default: a sphere,
     * meters, center (0,0), no offsets, longitude reduction on.
     */
    protected IlvProjection(final boolean ellipsoidEnabled, final boolean inverseEnabled, final int property) {
        this.geocentric = false;
        this.scratch = new IlvCoordinate();
        this.ellipsoid = IlvEllipsoid.SPHERE;
        this.longitudeReductionDisabled = false;
        this.datum = null;
        this.unit = IlvLinearUnit.METER;
        this.centralMeridian = 0.0;
        this.centralParallel = 0.0;
        this.falseEasting = 0.0;
        this.falseNorthing = 0.0;
        this.ellipsoidEnabled = ellipsoidEnabled;
        this.inverseEnabled = inverseEnabled;
        this.property = property;
        if (!IlvProjection.moduleRegistered) {
            // Resolves and caches the product class on first use, then registers the maps module
            // with Jlm. The same block ends each constructor.
            Jlm.addPropertyChangeListener("Module-Maps", (IlvProjection.mapsProductClass == null) ? (IlvProjection.mapsProductClass = loadClass("ilog.views.maps.IlvMapsProduct")) : IlvProjection.mapsProductClass, IlvMapsProduct.getReleaseDate());
            IlvProjection.moduleRegistered = true;
        }
    }

    /**
     * Copies every setting. Ellipsoid, unit and datum references are shared with the source, not
     * duplicated. The unit goes through setUnit, so a subclass override of setUnit runs.
     */
    protected IlvProjection(final IlvProjection ilvProjection) {
        this.geocentric = false;
        this.scratch = new IlvCoordinate();
        this.ellipsoid = IlvEllipsoid.SPHERE;
        this.longitudeReductionDisabled = false;
        this.datum = null;
        this.unit = IlvLinearUnit.METER;
        this.centralMeridian = 0.0;
        this.centralParallel = 0.0;
        this.falseEasting = 0.0;
        this.falseNorthing = 0.0;
        this.ellipsoidEnabled = ilvProjection.ellipsoidEnabled;
        this.inverseEnabled = ilvProjection.inverseEnabled;
        this.property = ilvProjection.property;
        this.geocentric = ilvProjection.geocentric;
        this.ellipsoid = ilvProjection.ellipsoid;
        this.longitudeReductionDisabled = ilvProjection.longitudeReductionDisabled;
        this.setUnit(ilvProjection.unit);
        this.centralMeridian = ilvProjection.centralMeridian;
        this.centralParallel = ilvProjection.centralParallel;
        this.falseNorthing = ilvProjection.falseNorthing;
        this.falseEasting = ilvProjection.falseEasting;
        this.datum = ilvProjection.datum;
        if (!IlvProjection.moduleRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps", (IlvProjection.mapsProductClass == null) ? (IlvProjection.mapsProductClass = loadClass("ilog.views.maps.IlvMapsProduct")) : IlvProjection.mapsProductClass, IlvMapsProduct.getReleaseDate());
            IlvProjection.moduleRegistered = true;
        }
    }

    public abstract IlvProjection copy();

    /**
     * Builds from +key options. +geoc and +over act by presence alone. +lon_0 and +lat_0 are DMS
     * strings turned into radians, and +x_0 and +y_0 are plain numbers in meters. Absent keys keep
     * the defaults. An unknown +units or a malformed +to_meter raises IlvBadProjectionParameter
     * from parseUnit.
     */
    IlvProjection(final boolean ellipsoidEnabled, final boolean inverseEnabled, final int property, final Properties properties) throws IlvBadProjectionParameter {
        this.geocentric = false;
        this.scratch = new IlvCoordinate();
        this.ellipsoid = IlvEllipsoid.SPHERE;
        this.longitudeReductionDisabled = false;
        this.datum = null;
        this.unit = IlvLinearUnit.METER;
        this.centralMeridian = 0.0;
        this.centralParallel = 0.0;
        this.falseEasting = 0.0;
        this.falseNorthing = 0.0;
        this.ellipsoidEnabled = ellipsoidEnabled;
        this.inverseEnabled = inverseEnabled;
        this.property = property;
        if (properties.containsKey("+geoc")) {
            this.setGeocentric(true);
        }
        if (properties.containsKey("+over")) {
            this.setUsingLongitudeReduction(false);
        }
        final String lonValue = properties.getProperty("+lon_0");
        if (lonValue != null) {
            this.centralMeridian = IlvProjectionUtil.DMSToRadian(lonValue);
        }
        final String latValue = properties.getProperty("+lat_0");
        if (latValue != null) {
            this.centralParallel = IlvProjectionUtil.DMSToRadian(latValue);
        }
        final String xValue = properties.getProperty("+x_0");
        if (xValue != null) {
            this.falseEasting = IlvStringProjectionFactory.parseDouble(xValue);
        }
        final String yValue = properties.getProperty("+y_0");
        if (yValue != null) {
            this.falseNorthing = IlvStringProjectionFactory.parseDouble(yValue);
        }
        final IlvLinearUnit parsedUnit = parseUnit(properties);
        if (parsedUnit != null) {
            this.unit = parsedUnit;
        }
        // A null result means the properties name no ellipsoid, so the sphere default stays.
        final IlvEllipsoid parsedEllipsoid = IlvEllipsoid.createFromProperties(properties);
        if (parsedEllipsoid != null) {
            this.ellipsoid = parsedEllipsoid;
        }
        if (!IlvProjection.moduleRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps", (IlvProjection.mapsProductClass == null) ? (IlvProjection.mapsProductClass = loadClass("ilog.views.maps.IlvMapsProduct")) : IlvProjection.mapsProductClass, IlvMapsProduct.getReleaseDate());
            IlvProjection.moduleRegistered = true;
        }
    }

    /**
     * Reads the fields write emits, by name. A "unit" field is required unless a "converter" is
     * present; a missing "datum" falls back to null.
     */
    protected IlvProjection(final IlvInputStream ilvInputStream) throws IlvReadFileException {
        this.geocentric = false;
        this.scratch = new IlvCoordinate();
        this.ellipsoid = IlvEllipsoid.SPHERE;
        this.longitudeReductionDisabled = false;
        this.datum = null;
        this.unit = IlvLinearUnit.METER;
        this.centralMeridian = 0.0;
        this.centralParallel = 0.0;
        this.falseEasting = 0.0;
        this.falseNorthing = 0.0;
        this.ellipsoidEnabled = ilvInputStream.readBoolean("ellipsoidEnabled");
        this.inverseEnabled = ilvInputStream.readBoolean("inverseEnabled");
        this.property = ilvInputStream.readInt("property");
        this.geocentric = ilvInputStream.readBoolean("geoc");
        this.ellipsoid = (IlvEllipsoid)ilvInputStream.readPersistentObject("ellipsoid");
        this.longitudeReductionDisabled = ilvInputStream.readBoolean("over");
        IlvUnitConverter ilvUnitConverter = null;
        IlvLinearUnit unit = null;
        try {
            // A "converter" object is rebuilt as an IlvLinearUnit from its meters factor, unit and
            // description. If a "unit" field also exists, the read below replaces it.
            ilvUnitConverter = (IlvUnitConverter)ilvInputStream.readPersistentObject("converter");
            unit = new IlvLinearUnit(ilvUnitConverter.getToMeters(), ilvUnitConverter.getUnit(), ilvUnitConverter.getDescription());
        }
        catch (IlvFieldNotFoundException ex) {}
        try {
            unit = (IlvLinearUnit)ilvInputStream.readPersistentObject("unit");
        }
        catch (IlvFieldNotFoundException ex) {}
        // Fails only when neither field was found. Without this check the projection would
        // silently keep meters.
        if (ilvUnitConverter == null && unit == null) {
            throw new IlvReadFileException("No unit field");
        }
        if (unit != null) {
            this.setUnit(unit);
        }
        this.centralMeridian = ilvInputStream.readDouble("centralMeridian");
        this.centralParallel = ilvInputStream.readDouble("centralParallel");
        this.falseNorthing = ilvInputStream.readDouble("falseNorthing");
        this.falseEasting = ilvInputStream.readDouble("falseEasting");
        try {
            this.datum = (IlvHorizontalDatum)ilvInputStream.readPersistentObject("datum");
        }
        catch (IlvFieldNotFoundException ex) {
            this.datum = null;
        }
        if (!IlvProjection.moduleRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps", (IlvProjection.mapsProductClass == null) ? (IlvProjection.mapsProductClass = loadClass("ilog.views.maps.IlvMapsProduct")) : IlvProjection.mapsProductClass, IlvMapsProduct.getReleaseDate());
            IlvProjection.moduleRegistered = true;
        }
    }

    /**
     * Copies the float point into the shared scratch coordinate, projects in double precision and
     * writes the result back cast to float. The method is synchronized because every call on this
     * instance uses the same scratch object.
     */
    public synchronized void forward(final IlvPoint ilvPoint) throws IlvToleranceConditionException, IlvUnsupportedProjectionFeature {
        this.scratch.x = ilvPoint.x;
        this.scratch.y = ilvPoint.y;
        this.forward(this.scratch);
        ilvPoint.x = (float)this.scratch.x;
        ilvPoint.y = (float)this.scratch.y;
    }

    /**
     * Works in place: x is longitude and y is latitude in radians on entry, and projected x and y
     * in the projection's unit on exit.
     */
    public void forward(final IlvCoordinate ilvCoordinate) throws IlvToleranceConditionException, IlvUnsupportedProjectionFeature {
        double y = ilvCoordinate.y;
        final double x = ilvCoordinate.x;
        // How far |lat| goes past π/2. For lat 1.5707964 it is about 7.3e-8, which is within
        // tolerance, so the latitude is snapped to π/2. For 1.5708 it is about 3.7e-6, and the
        // call throws.
        final double poleExcess = Math.abs(y) - HALF_PI;
        // Longitude is limited to ±10 radians, wider than ±π because wrapping comes later. x = 12
        // throws.
        if (poleExcess > tolerance || Math.abs(x) > 10.0) {
            throw new IlvToleranceConditionException("latitude or longitude exceeded limits");
        }
        // Latitudes within tolerance of either pole, on either side of it, become exactly ±π/2, so
        // the formulas see an exact pole.
        if (Math.abs(poleExcess) <= tolerance) {
            y = ((y < 0.0) ? -HALF_PI : HALF_PI);
        }
        // Only for non-spherical ellipsoids: latitude becomes atan(getInvOneMinusEccSq() ·
        // tan(lat)). On a sphere the step is skipped.
        if (this.geocentric && !this.ellipsoid.isSphere()) {
            y = Math.atan(this.ellipsoid.getInvOneMinusEccSq() * Math.tan(y));
        }
        // Longitude is taken relative to the central meridian and then wrapped. For x = 3.0 and a
        // central meridian of -0.5 this gives 3.5, which reduces to 3.5 - 2π ≈ -2.783.
        double longitude = x - this.centralMeridian;
        if (this.isUsingLongitudeReduction()) {
            longitude = this.adjustLongitude(longitude);
        }
        // The formula methods read the normalized longitude from x and latitude from y, and write
        // unit-radius results back into the same coordinate.
        ilvCoordinate.y = y;
        ilvCoordinate.x = longitude;
        if (this.ellipsoid.isSphere()) {
            this.sForward(ilvCoordinate);
        }
        else {
            this.eForward(ilvCoordinate);
        }
        // Order matters: scale by the semi-major axis first, then add the offsets in meters, then
        // convert to the target unit.
        ilvCoordinate.x = ilvCoordinate.x * this.ellipsoid.getA() + this.falseEasting;
        ilvCoordinate.y = ilvCoordinate.y * this.ellipsoid.getA() + this.falseNorthing;
        ilvCoordinate.x = this.unit.fromMeters(ilvCoordinate.x);
        ilvCoordinate.y = this.unit.fromMeters(ilvCoordinate.y);
    }

    /**
     * Same scratch round trip as the IlvPoint forward: double precision inside, float on return.
     */
    public synchronized void inverse(final IlvPoint ilvPoint) throws IlvUnsupportedProjectionFeature, IlvToleranceConditionException {
        this.scratch.x = ilvPoint.x;
        this.scratch.y = ilvPoint.y;
        this.inverse(this.scratch);
        ilvPoint.x = (float)this.scratch.x;
        ilvPoint.y = (float)this.scratch.y;
    }

    /**
     * The mouse pixel position is mapped through the view's transformer when the event came from
     * an IlvManagerView. Its y then goes through invertY before the inverse projection. The
     * returned point holds longitude and latitude in radians.
     */
    public synchronized IlvPoint inverse(final MouseEvent mouseEvent) throws IlvToleranceConditionException, IlvUnsupportedProjectionFeature {
        final IlvPoint ilvPoint = new IlvPoint(mouseEvent.getX(), mouseEvent.getY());
        if (mouseEvent.getComponent() instanceof IlvManagerView) {
            ((IlvManagerView)mouseEvent.getComponent()).getTransformer().inverse(ilvPoint);
        }
        IlvProjectionUtil.invertY(ilvPoint);
        this.inverse(ilvPoint);
        return ilvPoint;
    }

    /**
     * Undoes forward's last steps first: unit to meters, offsets removed, divided by the
     * semi-major axis, giving unit-radius values for sInverse or eInverse.
     */
    public void inverse(final IlvCoordinate ilvCoordinate) throws IlvUnsupportedProjectionFeature, IlvToleranceConditionException {
        ilvCoordinate.x = (this.unit.toMeters(ilvCoordinate.x) - this.falseEasting) / this.getEllipsoid().getA();
        ilvCoordinate.y = (this.unit.toMeters(ilvCoordinate.y) - this.falseNorthing) / this.getEllipsoid().getA();
        if (this.ellipsoid.isSphere()) {
            this.sInverse(ilvCoordinate);
        }
        else {
            this.eInverse(ilvCoordinate);
        }
        // A longitude over 2000 radians from the subclass formula counts as a failure. This also
        // bounds the wrapping loop below to about 320 passes.
        if (Math.abs(ilvCoordinate.x) > 2000.0) {
            throw new IlvToleranceConditionException();
        }
        // Adds back the central meridian before wrapping, mirroring forward's subtraction.
        ilvCoordinate.x += this.centralMeridian;
        if (this.isUsingLongitudeReduction()) {
            ilvCoordinate.x = this.adjustLongitude(ilvCoordinate.x);
        }
        // Multiplies tan(lat) by 1 - getES(). The step is skipped within 1e-12 of a pole, where
        // the tangent is unbounded.
        if (this.geocentric && !this.ellipsoid.isSphere() && Math.abs(Math.abs(ilvCoordinate.y) - HALF_PI) > 1.0E-12) {
            ilvCoordinate.y = Math.atan((1.0 - this.ellipsoid.getES()) * Math.tan(ilvCoordinate.y));
        }
    }

    /**
     * The only formula every subclass must supply. The other three throw
     * IlvUnsupportedProjectionFeature unless overridden.
     */
    protected abstract void sForward(final IlvCoordinate p0) throws IlvToleranceConditionException;

    /**
     * Called by forward only when the ellipsoid is not a sphere.
     */
    protected void eForward(final IlvCoordinate ilvCoordinate) throws IlvToleranceConditionException, IlvUnsupportedProjectionFeature {
        throw new IlvUnsupportedProjectionFeature();
    }

    /**
     * Called by inverse for spherical ellipsoids; without an override every inverse on a sphere
     * throws.
     */
    protected void sInverse(final IlvCoordinate ilvCoordinate) throws IlvUnsupportedProjectionFeature, IlvToleranceConditionException {
        throw new IlvUnsupportedProjectionFeature();
    }

    /**
     * Called by inverse only when the ellipsoid is not a sphere.
     */
    protected void eInverse(final IlvCoordinate ilvCoordinate) throws IlvUnsupportedProjectionFeature, IlvToleranceConditionException {
        throw new IlvUnsupportedProjectionFeature();
    }

    /**
     * Throws IllegalArgumentException for a non-sphere when ellipsoidEnabled is false. A null
     * argument fails at the isSphere call.
     */
    public void setEllipsoid(final IlvEllipsoid ellipsoid) {
        if (!ellipsoid.isSphere() && !this.ellipsoidEnabled) {
            throw new IllegalArgumentException("The projection doesn't support non spherical ellipsoids");
        }
        this.ellipsoid = ellipsoid;
    }

    public final IlvEllipsoid getEllipsoid() {
        return this.ellipsoid;
    }

    public final boolean isGeocentric() {
        return this.geocentric;
    }

    public final void setGeocentric(final boolean geocentric) {
        this.geocentric = geocentric;
    }

    /**
     * Both angles are in radians. setCentralMeridian and setCentralParallel route through here, so
     * an override sees every center change.
     */
    public void setLLCenter(final double centralMeridian, final double centralParallel) {
        this.centralMeridian = centralMeridian;
        this.centralParallel = centralParallel;
    }

    public final void setCentralMeridian(final double meridian) {
        this.setLLCenter(meridian, this.centralParallel);
    }

    public final double getCentralMeridian() {
        return this.centralMeridian;
    }

    public final void setCentralParallel(final double parallel) {
        this.setLLCenter(this.centralMeridian, parallel);
    }

    public final double getCentralParallel() {
        return this.centralParallel;
    }

    /**
     * Offsets are in meters, since forward adds them before converting to the unit.
     */
    public final void setXYOffset(final IlvCoordinate ilvCoordinate) {
        this.falseEasting = ilvCoordinate.x;
        this.falseNorthing = ilvCoordinate.y;
    }

    /**
     * Returns a new coordinate each time, so changing it does not affect the projection.
     */
    public final IlvCoordinate getXYOffset() {
        return new IlvCoordinate(this.falseEasting, this.falseNorthing);
    }

    public final void setFalseNorthing(final double falseNorthing) {
        this.falseNorthing = falseNorthing;
    }

    public final double getFalseNorthing() {
        return this.falseNorthing;
    }

    public final void setFalseEasting(final double falseEasting) {
        this.falseEasting = falseEasting;
    }

    public final double getFalseEasting() {
        return this.falseEasting;
    }

    public final boolean isUsingLongitudeReduction() {
        return !this.longitudeReductionDisabled;
    }

    public final void setUsingLongitudeReduction(final boolean using) {
        this.longitudeReductionDisabled = !using;
    }

    /**
     * Wraps into [-π, π] by adding or subtracting 2π until the value fits; exactly ±π is left as
     * is. For example, 7.0 becomes about 0.717. forward and inverse bound the input before
     * calling, so the loop is short.
     */
    protected final double adjustLongitude(double longitude) {
        while (Math.abs(longitude) > 3.141592653589793) {
            longitude += ((longitude < 0.0) ? 6.283185307179586 : -6.283185307179586);
        }
        return longitude;
    }

    public IlvLinearUnit getUnit() {
        return this.unit;
    }

    public void setUnit(final IlvLinearUnit unit) {
        this.unit = unit;
    }

    public final boolean isEllipsoidEnabled() {
        return this.ellipsoidEnabled;
    }

    public final boolean isInverseEnabled() {
        return this.inverseEnabled;
    }

    public int getProperty() {
        return this.property;
    }

    /**
     * Appends the settings in the +key form the properties constructor reads, but only values that
     * differ from the defaults. For example, geocentric with a false easting of 500000 gives "
     * +geoc +x_0=500000.0". The unit is written as +to_meter, and the ellipsoid's own text always
     * comes last.
     */
    protected void addDescription(final StringBuffer sb) {
        if (this.isGeocentric()) {
            sb.append(" +geoc");
        }
        if (!this.isUsingLongitudeReduction()) {
            sb.append(" +over");
        }
        if (this.centralMeridian != 0.0) {
            sb.append(" +lon_0=" + IlvProjectionUtil.RadianToDMS(this.centralMeridian, false));
        }
        if (this.centralParallel != 0.0) {
            sb.append(" +lat_0=" + IlvProjectionUtil.RadianToDMS(this.centralParallel, true));
        }
        if (this.falseEasting != 0.0) {
            sb.append(" +x_0=" + this.falseEasting);
        }
        if (this.falseNorthing != 0.0) {
            sb.append(" +y_0=" + this.falseNorthing);
        }
        if (this.unit.getMetersPerUnit() != 1.0) {
            sb.append(" +to_meter=" + this.unit.getMetersPerUnit());
        }
        sb.append(" " + this.ellipsoid.toString());
    }

    public static IlvProjection GetProjection(final String s) throws IlvBadProjectionParameter {
        return IlvStringProjectionFactory.createProjectionFromString(s);
    }

    /**
     * Writes every field under the name the stream constructor reads. The unit is always written
     * as "unit", and the datum only when it is set, matching the constructor's optional read.
     */
    public void write(final IlvOutputStream ilvOutputStream) throws IOException {
        ilvOutputStream.write("ellipsoidEnabled", this.ellipsoidEnabled);
        ilvOutputStream.write("inverseEnabled", this.inverseEnabled);
        ilvOutputStream.write("property", this.property);
        ilvOutputStream.write("geoc", this.geocentric);
        ilvOutputStream.write("ellipsoid", this.ellipsoid);
        ilvOutputStream.write("over", this.longitudeReductionDisabled);
        ilvOutputStream.write("unit", this.unit);
        ilvOutputStream.write("centralMeridian", this.centralMeridian);
        ilvOutputStream.write("centralParallel", this.centralParallel);
        ilvOutputStream.write("falseNorthing", this.falseNorthing);
        ilvOutputStream.write("falseEasting", this.falseEasting);
        if (this.datum != null) {
            ilvOutputStream.write("datum", this.datum);
        }
    }

    /**
     * +units takes precedence and must name a registered linear unit. Otherwise +to_meter is
     * parsed as a ratio and mapped to a registered unit with exactly the same factor, or else to
     * an anonymous unit. Returns null when neither key is present, which leaves meters.
     */
    private static IlvLinearUnit parseUnit(final Properties properties) throws IlvBadProjectionParameter {
        final String unitsValue = properties.getProperty("+units");
        if (unitsValue != null) {
            final IlvUnit registeredUnit = IlvUnit.GetRegisteredUnit(unitsValue);
            if (registeredUnit == null || !(registeredUnit instanceof IlvLinearUnit)) {
                throw new IlvBadProjectionParameter("unknown unit conversion id");
            }
            return (IlvLinearUnit)registeredUnit;
        }
        else {
            final String toMeterValue = properties.getProperty("+to_meter");
            if (toMeterValue != null) {
                try {
                    final double ratio = parseRatio(toMeterValue);
                    final IlvLinearUnit linearUnit = findLinearUnit(ratio);
                    if (linearUnit != null) {
                        return linearUnit;
                    }
                    return new IlvLinearUnit(ratio, null, null);
                }
                catch (NumberFormatException ex) {
                    throw new IlvBadProjectionParameter(ex.toString());
                }
            }
            return null;
        }
    }

    /**
     * Splits on '/': "0.3048" gives 0.3048, and "12/39.37" gives 12 ÷ 39.37 ≈ 0.3048006. Any third
     * part is ignored. A bad number raises NumberFormatException, which parseUnit turns into
     * IlvBadProjectionParameter.
     */
    private static double parseRatio(final String s) throws NumberFormatException {
        final StringTokenizer stringTokenizer = new StringTokenizer(s, "/");
        double ratio = new Double((String)stringTokenizer.nextElement());
        if (stringTokenizer.hasMoreElements()) {
            ratio /= new Double((String)stringTokenizer.nextElement());
        }
        return ratio;
    }

    /**
     * Exact == comparison with no tolerance, so 0.3048006 does not match a 0.3048 unit. The first
     * match in enumeration order wins; returns null if none matches.
     */
    private static IlvLinearUnit findLinearUnit(final double metersPerUnit) {
        final Enumeration registeredUnits = IlvUnit.GetRegisteredUnits();
        IlvLinearUnit ilvLinearUnit = null;
        while (registeredUnits.hasMoreElements()) {
            final IlvUnit ilvUnit = (IlvUnit)registeredUnits.nextElement();
            if (ilvUnit instanceof IlvLinearUnit) {
                final IlvLinearUnit candidate = (IlvLinearUnit)ilvUnit;
                if (candidate.getMetersPerUnit() == metersPerUnit) {
                    ilvLinearUnit = candidate;
                    break;
                }
            }
        }
        return ilvLinearUnit;
    }

    public IlvHorizontalDatum getDatum() {
        return this.datum;
    }

    public void setDatum(final IlvHorizontalDatum datum) {
        this.datum = datum;
    }

    /**
     * Projections are equal when their toString texts match. Any other object falls back to Object
     * identity and so is never equal.
     */
    public boolean equals(final Object o) {
        if (o instanceof IlvProjection) {
            return this.toString().equals(o.toString());
        }
        return super.equals(o);
    }

    /**
     * Turns ClassNotFoundException into a NoClassDefFoundError that keeps the cause, so callers
     * need no checked handling.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }

    static {
        IlvProjection.moduleRegistered = false;
    }
}
