/*
 * Converts longitude/latitude in radians to cylindrical equal-area coordinates and back, with
 * separate spherical (sForward/sInverse) and ellipsoidal (eForward/eInverse) formulas. Every
 * constructor, setLatitudeOfTrueScale and setEllipsoid ends with updateScale, which caches the
 * scale factors from the latitude of true scale and the current ellipsoid. The forward methods
 * stretch x by xScale and divide the y term by xScale, so the product stays constant, and the
 * inverse methods undo both steps. Only the latitude of true scale is persisted; the cached
 * factors are rebuilt after reading or copying.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvCylindricalEqualAreaProjection extends IlvProjection {
    private double latitudeOfTrueScale = 0.0;
    private double xScale = 1.0;
    /**
     * Only updateScale assigns this, and only for a non-spherical ellipsoid: it is q at the pole,
     * which eInverse divides by.
     */
    private double polarAuthalicRatio = 0.0;

    public IlvCylindricalEqualAreaProjection() {
        super(true, true, 2);
        updateScale();
    }

    public IlvCylindricalEqualAreaProjection(double latiudeOfTrueScale) {
        super(true, true, 2);
        this.latitudeOfTrueScale = latiudeOfTrueScale;
        updateScale();
    }

    IlvCylindricalEqualAreaProjection(Properties props)
	throws IlvBadProjectionParameter {
        super(true, true, 2, props);
        // Parsed from degrees-minutes-seconds text into radians; when absent the latitude stays 0,
        // so xScale is 1.
        String value = props.getProperty("+lat_ts");
        if (value != null)
            latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(value);
        updateScale();
    }

    public IlvCylindricalEqualAreaProjection(IlvInputStream is)
	throws IlvReadFileException
    {
        super(is);
        latitudeOfTrueScale =
            is.readDouble("latitudeOfTrueScale");
        updateScale();
    }

    public IlvCylindricalEqualAreaProjection(
        IlvCylindricalEqualAreaProjection other) {
        super(other);
        latitudeOfTrueScale = other.latitudeOfTrueScale;
        updateScale();
    }

    public IlvProjection copy() {
        return new IlvCylindricalEqualAreaProjection(this);
    }

    protected void sForward(IlvCoordinate At) {
        // Sphere: with lat_ts = 60°, xScale = 0.5, so φ = 30° gives y = 0.5/0.5 = 1.0.
        At.x *=xScale;
        At.y = Math.sin(At.y)/xScale ;
    }

    protected void eForward(IlvCoordinate At) {
        At.x *=xScale;
        // Ellipsoid: y is half of q(φ) divided by xScale.
        At.y = 0.5*
            IlvProjectionUtil.computeQ(
                Math.sin(At.y),
                getEllipsoid().getEccentricity(),
                1.0-getEllipsoid().getES())/xScale;
    }

    protected void eInverse(IlvCoordinate At) {
        // 2·y·xScale recovers q, dividing by the polar q gives the sine of the authalic latitude,
        // and authalicSeries turns that latitude back into a geodetic one.
        At.x /= xScale;
        At.y = getEllipsoid().authalicSeries(
            Math.asin((2.0*At.y*xScale)/polarAuthalicRatio));
    }

    protected void sInverse(IlvCoordinate At)
        throws IlvToleranceConditionException {
        // Undoing the division by xScale leaves sin φ in At.y.
        At.y *= xScale;
        double y = Math.abs(At.y);
        // Values up to 1e-10 past ±1 are rounding, so they are clamped to ±π/2; 1.001 lies off the
        // map and throws, and x is then left unscaled.
        if (y-1.0e-10 <= 1) {
            if (y>=1)
                At.y = (At.y < 0.)
                    ? -Math.PI/2
                    : Math.PI/2;
            else
                At.y = Math.asin(At.y);
            At.x /= xScale;
        } else
            throw new IlvToleranceConditionException();
    }

    public void setLatitudeOfTrueScale(double latitudeOfTrueScale) {
        this.latitudeOfTrueScale = latitudeOfTrueScale;
        updateScale();
    }

    public final double getLatitudeOfTrueScale() {
        return this.latitudeOfTrueScale;
    }

    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        super.setEllipsoid(ellipsoid);
        updateScale();
    }

    private void updateScale() {
        // On an ellipsoid this becomes cos(lat_ts)/sqrt(1 − e²·sin²(lat_ts)); lat_ts = 0 gives 1
        // for any ellipsoid.
        this.xScale = Math.cos(this.latitudeOfTrueScale);
        if (getEllipsoid().getES() != 0.0) {
            final double sc = Math.sin(this.latitudeOfTrueScale);
            this.xScale /= Math.sqrt(1. - getEllipsoid().getES() * sc * sc);
            this.polarAuthalicRatio =
                IlvProjectionUtil.computeQ(
                    1.0,
                    getEllipsoid().getEccentricity(),
                    1.0-getEllipsoid().getES());
        }
    }

    public void write(IlvOutputStream os)
        throws IOException {
        super.write(os);
        os.write("latitudeOfTrueScale",
                 latitudeOfTrueScale);
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append("+proj=cea");
        // Omitted at 0 because parsing without +lat_ts yields 0 anyway.
        if (latitudeOfTrueScale != 0.0)
            res.append(" +lat_ts=").
		append(IlvProjectionUtil.RadianToDMS(latitudeOfTrueScale, true));
        super.addDescription(res);
        return res.toString();
    }
}
