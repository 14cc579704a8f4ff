package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements a projection based on the Universal
 * Transverse Mercator (UTM) system.
 * The UTM projection is defined using an ellipsoidal Transverse Mercator
 * projection with a
 * scale factor of 0.9996 at its central meridian, and offsets of 500000
 * and 0 meters for the northern hemisphere or 10000000 for the
 * southern hemisphere.
 *
 * <P> The default ellipsoid is the WGS84 ellipsoid.
 */
public class IlvUniversalTransverseMercatorProjection
    extends IlvTransverseMercatorProjection
{
    /**
     * The easting is always 500000. The northing offset follows this flag, see setSouth.
     */
    private boolean south = false;
    /**
     * Always kept in 1..60, and 1-based. setZone rejects anything else before assigning.
     */
    private int zone;

    /**
     * Creates an IlvUniversalTransverseMercatorProjection.
     * The south flag is false, the UTM zone is 30.
     */
    public IlvUniversalTransverseMercatorProjection() {
        setEllipsoid(new IlvEllipsoid(6378137,
                                      IlvEllipsoid.
                                      ESFromFlattening(1.0 / 298.257223563)));
        // setSouth also installs the easting and northing offsets, so it runs before the zone is
        // set.
        setSouth(false);
        try {
            // Zone 30 is inside 1..60, so the exception cannot be thrown here.
            setZone(30);
        } catch (IlvBadProjectionParameter e) {
            // won't happen.
        }
    }

    /**
     * Creates an IlvUniversalTransverseMercatorProjection whose UTM
     * zone is <CODE>zone</CODE>. The south parameter of this projection
     * is false.
     * @throws IlvBadProjectionParameter An exception is raised if the zone
     * parameter is not an int between 1 and 60.
     * @param zone A value representing the UTM zone
     */
    public IlvUniversalTransverseMercatorProjection(int zone)
        throws IlvBadProjectionParameter
    {
        setEllipsoid(new IlvEllipsoid(6378137,
                                      IlvEllipsoid.
                                      ESFromFlattening(1.0 / 298.257223563)));
        setSouth(false);
        setZone(zone);
    }

    /**
     * Creates an IlvUniversalTransverseMercatorProjection whose UTM
     * is the one that includes longitude <CODE>lambda0</CODE>
     * (in radians). The south parameter of this projection is false.
     * @param lambda0 Arbitrary longitude
     */
    public IlvUniversalTransverseMercatorProjection(double lambda0) {
        setEllipsoid(new IlvEllipsoid(6378137,
                                      IlvEllipsoid.
                                      ESFromFlattening(1.0 / 298.257223563)));
        setSouth(false);
        // phi0 is ignored. The override snaps the central meridian to the center of the 6-degree
        // zone containing lambda0.
        setLLCenter(lambda0, 0.0);
    }

    /**
     * Creates an IlvUniversalTransverseMercatorProjection by reading
     * its state from an input stream.
     * @param input The input stream
     * @throws IlvReadFileException When reading the projection fails
     */
    public IlvUniversalTransverseMercatorProjection(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        // Called after super(input) so the offsets always match the south flag, whatever the base
        // stream held.
        setSouth(input.readBoolean("south"));
        try {
            setZone(input.readInt("zone"));
        } catch (IlvBadProjectionParameter e) {
            // An out-of-range stored zone is reported as a read failure.
            throw new
                IlvReadFileException("Unexpected zone for the " +
                                     "IlvUniversalTransverseMercatorProjection");
        }
    }

    IlvUniversalTransverseMercatorProjection(Properties parameters)
        throws IlvBadProjectionParameter
    {
        super(parameters);
        setSouth(parameters.containsKey("+south"));
        String z = parameters.getProperty("+zone");
        if (z != null) {
            // The value is parsed as a double and truncated, so "31.7" gives zone 31. Values
            // outside 1..60 throw.
            setZone((int) IlvStringProjectionFactory.parseDouble(z));
        } else {
            /* We need to initialize the projection with a valid zone value.
               Default it to the zone of the central meridian.
             */
            setLLCenter(getCentralMeridian(), 0);
        }
    }

    /**
     * Creates an IlvUniversalTransverseMercatorProjection by copying
     * <CODE>p</CODE>.
     */
    public
    IlvUniversalTransverseMercatorProjection
        (IlvUniversalTransverseMercatorProjection p)
    {
        super(p);
        setSouth(p.south);
        try {
            setZone(p.zone);
        } catch (IlvBadProjectionParameter e) {
            // won't happen.
        }
    }

    /**
     * Copies this projection.
     */
    public IlvProjection copy() {
        return new IlvUniversalTransverseMercatorProjection(this);
    }

    /**
     * Sets the state of the south parameter.
     */
    public void setSouth(boolean southFlag) {
        this.south = southFlag;
        // A south projection gets a northing offset of 10000000 m. The easting is 500000 m in both
        // hemispheres.
        double v = south ? 10000000.0 : 0.0;
        setXYOffset(new IlvCoordinate(500000.0, v));
    }

    /**
     * Returns true if the south parameter is true.
     */
    public final boolean isSouth() {
        return south;
    }

    /**
     * Set the zone of the UTM.
     * @param zone A value representing the UTM zone
     * @throws IlvBadProjectionParameter if the zone parameter is
     * not an int between 1 and 60.
     */
    public void setZone(int zone)
        throws IlvBadProjectionParameter
    {
        // The check runs before any assignment, so a rejected zone leaves the projection
        // unchanged.
        if ((zone < 1) || (zone > 60)) {
            throw new IlvBadProjectionParameter("invalid UTM zone number");
        }
        this.zone = zone;
        // Zero-based from here for the meridian formula. The field keeps the 1-based value.
        --zone;
        /* Update central meridian */
        super.setLLCenter
            (((zone + 0.5) * Math.PI / 30.0) - Math.PI, 0);
        // Calls the superclass method because this class's setScaleFactor ignores calls.
        super.setScaleFactor(0.9996);
    }

    /**
     * Sets the zone to be the one that includes lambda0.
     */
    @Override
    public void setLLCenter(double lambda0, double phi0) {
        // Each zone is 6 degrees (PI/30) wide, counted from -PI. A longitude of 3 degrees gives
        // floor((PI + 0.0524) * 30 / PI) = 30, which is zone 31.
        int zone =
            (int) Math.floor((adjustLongitude(lambda0) + Math.PI) * 30.0
                             / Math.PI);
        // Clamping to 0..59 keeps zone + 1 inside 1..60, so setZone below cannot throw.
        if (zone < 0) {
            zone = 0;
        } else if (zone >= 60) {
            zone = 59;
        }
        try {
            setZone(zone + 1);
        } catch (IlvBadProjectionParameter e) {
            // won't happen.
        }
    }

    /**
     * Gets the zone.
     */
    public int getZone() {
        return zone;
    }

    /**
     * Illegal for Universal Transverse Mercator.
     */
    @Override
    public void setScaleFactor(double k) {
        // Illegal
    }

    /**
     * Writes this projection to an IlvOutputStream.
     * @param output The output stream
     * @throws IOException When writing this projection to output fails.
     */
    @Override
    public void write(IlvOutputStream output)
        throws IOException
    {
        super.write(output);
        output.write("south", south);
        // Zone is written after south, in the order the stream constructor reads them.
        output.write("zone", zone);
    }

    /**
     * @return A String representing this projection as a set of Proj4
     * parameters.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("+proj=utm");
        if (south) {
            result.append(" +south");
        }
        addDescription(result);
        return result.toString();
    }

}
