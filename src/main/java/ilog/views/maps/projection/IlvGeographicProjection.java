package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;

import java.util.Properties;

/**
 * <tt>IlvGeographicProjection</tt> handles geographic projections.
 * <p>
 * This class perform no transformation but can be used to convert geographic
 * coordinates to coordinates expressed in some linear unit. This can help with
 * features that are expressed in linear units. For example the
 * {@link ilog.views.maps.feature.IlvScaleBarFeature} measures distances.
 * <p>
 * The generic string representation of this projection is "<code>longlat
 * </code>".
 * 
 * @see IlvProjection
 * @see IlvAllProjections
 */
public class IlvGeographicProjection extends IlvProjection {

    /**
     * Constructs a default geographic projection.
     */
    public IlvGeographicProjection() {
        super(false, true, 0);

        initDefaults();
    }

    IlvGeographicProjection(Properties properties)
            throws IlvBadProjectionParameter {
        super(false, true, 0, properties);

        initDefaults();
    }

    /**
     * Constructor for an IlvGeographicProjection created from an input stream
     * of a map file.
     * 
     * @param desc An input stream corresponding to a map file.
     * @exception IlvReadFileException If an error occurs reading from the input
     *                stream.
     */
    public IlvGeographicProjection(IlvInputStream desc)
            throws IlvReadFileException {
        super(desc);

        initDefaults();
    }

    /**
     * Constructor for an IlvGeographicProjection that is a copy of the
     * argument.
     */
    public IlvGeographicProjection(IlvGeographicProjection p) {
        super(p);

        initDefaults();
    }

    public IlvProjection copy() {
        return new IlvGeographicProjection(this);
    }

    /**
     * Generates geographic to coordinate transformation without spherical
     * projection.
     * 
     * @param result result
     */
    protected void sForward(IlvCoordinate result) {
        // Latitude goes from 90 (North pole) to -90 (South pole)
        if (result.y > Math.PI / 2)
            result.y = Math.PI / 2;
        if (result.y < -Math.PI / 2)
            result.y = -Math.PI / 2;
    }

    /**
     * Generates coordinate to geographic transformation without spherical
     * projection.
     * 
     * @param result result
     */
    protected void sInverse(IlvCoordinate result) {

        // Latitude goes from 90 (North pole) to -90 (South pole)
        if (result.y > Math.PI / 2)
            result.y = Math.PI / 2;
        if (result.y < -Math.PI / 2)
            result.y = -Math.PI / 2;
    }

    /**
     * Forces a sphere and a unit of one degree of arc at the equator, in meters: a·π/180. This
     * replaces any ellipsoid or unit from properties, the stream or a copied projection.
     */
    private void initDefaults() {
        super.setEllipsoid(IlvEllipsoid.SPHERE);
        // Goes through super because the setUnit override here ignores every call.
        super.setUnit(new IlvLinearUnit(getEllipsoid().getA() * Math.PI / 180,
                                        "D", "Degrees to meters (at equator)"));
    }

    /**
     * setUnit does nothing for this projection. The linear unit is always
     * degree.
     */
    public void setUnit(IlvLinearUnit u) {
        // Nothing, unit is always degree
    }

    /**
     * setLLCenter does nothing for this projection.
     */
    public void setLLCenter(double longCenter, double latCenter) {
        // Nothing
    }

    /**
     * Specify the ellipsoid to use. Precision may be increased or decreased
     * according to the precision of the ellispoid. Note that only sphere is
     * meaningfull in geographic projections.
     */
    public void setEllipsoid(IlvEllipsoid e) {
        // Keeps the degree unit tied to the new radius, since an ellipsoid with a different a
        // changes how many meters a degree is.
        super.setEllipsoid(e);
        super.setUnit(new IlvLinearUnit(getEllipsoid().getA() * Math.PI / 180,
                                        "D", "Degrees"));
    }
    
    /** 
     * Return the generic string representation of this projection.
     */
    public String toString() {
        // Properties are not appended, since the center, unit and ellipsoid are fixed here.
        return "+proj=longlat";
    }
}
