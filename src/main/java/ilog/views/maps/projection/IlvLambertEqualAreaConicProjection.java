package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * The IlvLambertEqualAreaConicProjection class implements the Lambert equal
 * area conic projection.
 * <table border=1 cellpadding=5 cellspacing=0>
 * <tr valign=top align=left bgcolor="#CCCCFF">
 * <th scope=row>Projection Properties:</th>
 * <td>Equal Area</td>
 * </tr>
 * <tr valign=top align=left bgcolor="#CCCCFF">
 * <th scope=row>Projection Parameters:</th>
 * <td><li>Secant Latitudes: Two array indices that result in the same projection
 * if they are switched. South: true if the Earth should be
 * flipped around and an Albers projection performed, the
 * normal projection parameters used in the Albers calculations
 * will be flipped to place focus of Lambert on the north.
 * </td>
 * </tr>
 * </table>
 *
 * <p> To create an IlvLambertEqualAreaConicProjection:
 * <pre><code>
 *   IlvLambertEqualAreaConicProjection laEAC =
 *     new IlvLambertEqualAreaConicProjection(latStandard,south);
 *   laEAC.setLLCenter(lngCenter,latCenter);
 * </code></pre>
 */
public class IlvLambertEqualAreaConicProjection
    extends IlvAlbersEqualAreaProjection
{

    /**
     * When true, the second secant latitude is -pi/2, otherwise +pi/2. setSecantLatitudes keeps
     * the two consistent.
     */
    private boolean south = false;

    /**
     * Creates a new IlvLambertEqualAreaConicProjection instance and sets the
     * secant latitudes to (0, PI/2).
     */
    public IlvLambertEqualAreaConicProjection()
    {
        super();
        try {
            // Calls the superclass setter directly, so the pole value is used as given. It matches
            // the default south = false.
            super.setSecantLatitudes(new IlvCoordinate(0,HALF_PI));
        } catch (IlvBadProjectionParameter ex) {
            // Should not happen
        }
    }

    /**
     * Constructs an IlvLambertEqualAreaConicProjection instance.
     * @param sphi0 A latitude where this map has no distortion.
     * @param south bool which reverses the origin about the equator.
     * @throws IlvBadProjectionParameter
     */
    public IlvLambertEqualAreaConicProjection(
        double sphi0,
        boolean south)
        throws IlvBadProjectionParameter
    {
        super(sphi0,poleLatitude(south));
        // Field initializers run after the superclass constructor returns, so the flag is assigned
        // explicitly here.
        this.south = south;
    }

    /**
     * Constructs an IlvLambertEqualAreaConicProjection instance.
     * @param props Properties object that specify the input parameters for an
     * IlvProjection.
     * @throws IlvBadProjectionParameter
     */
    IlvLambertEqualAreaConicProjection(Properties props)
         throws IlvBadProjectionParameter
    {
        super(props);
        // Only the presence of the key matters. Its value is ignored.
        if (props.containsKey("+south")) {
            setSouth(true);
        } else {
            setSouth(false);
        }
    }

    /**
     * Constructor.
     * @param input Input stream from which to read the
     * IlvLambertEqualAreaConicProjection.
     * @throws IlvReadFileException
     */
    public IlvLambertEqualAreaConicProjection(IlvInputStream
                                              input)
        throws IlvReadFileException
    {
        super(input);
        boolean south = input.readBoolean("south");
        try {
            // Reapplies the pole latitude that matches the flag read from the stream.
            setSouth(south);
        } catch (IlvBadProjectionParameter e){
            // Should not happen
        }
    }

    /**
     * Constructor for deep copy.
     * @param p IlvLambertEqualAreaConicProjection to be copied.
     */
    public IlvLambertEqualAreaConicProjection(
        IlvLambertEqualAreaConicProjection p)
    {
        super(p);
        try {
            setSouth(p.south);
        } catch (IlvBadProjectionParameter e) {
            // Should not happen
        }
    }

    /**
     *  Copy the current projection.
     */
    public IlvProjection copy()
    {
        return new IlvLambertEqualAreaConicProjection(this);
    }

    /**
     * Does this IlvLambertEqualAreaConicProjection fold the earth inside out?
     * @return true if this IlvLambertEqualAreaConicProjection fold the earth
     * inside out, false otherwise.
     */
    public boolean isSouth()
    {
        return this.south;
    }

    /**
     * Passes the coordinate to the superclass setter, bypassing the override, so the pole comes
     * from the flag rather than from the incoming y.
     */
    public void setSouth(boolean south)
        throws IlvBadProjectionParameter
    {
        this.south = south;
        IlvCoordinate sl = getSecantLatitudes();
        sl.y = poleLatitude(this.south);
        super.setSecantLatitudes(sl);
    }

    /**
     * Set the secant latitudes for this IlvConicProjection.
     * @param lat A coordinate (x: latitude 1, y: latitude 2), in radians
     */
    public void setSecantLatitudes(IlvCoordinate lat)
        throws IlvBadProjectionParameter
    {
        // A y within 1e-8 of either pole is snapped to it and sets the flag. Any other y is
        // replaced by the pole of the current flag, so the second latitude is always a pole.
        if (Math.abs(lat.y - HALF_PI) < 1.0e-08) {
            lat.y = HALF_PI;
            south = false;

        } else if (Math.abs(lat.y + HALF_PI) < 1.0e-08) {
            lat.y = - HALF_PI;
            south = true;

        } else
            lat.y = poleLatitude(south);

        super.setSecantLatitudes(lat);
    }

    private static double poleLatitude(boolean south)
    {
        double poleLatitude = HALF_PI;
        if (south) poleLatitude = -poleLatitude;
        return poleLatitude;
    }

    /**
     * Writes this IlvLambertEqualAreaConicProjection to the specified
     * output stream.
     * @param out IlvOutputStream to which this
     * IlvLambertEqualAreaConicProjection should be written.
     * @throws IOException
     */
    public void write(IlvOutputStream out)
        throws IOException
    {
        super.write(out);
        // Written after the superclass fields, matching the read order of the stream constructor.
        out.write("south",south);
    }

    /**
     * Returns a String description of this
     * IlvLambertEqualAreaConicProjection in the normative format for
     * Cartographic Reference Systems (CRS).
     * @return A String description of this
     * IlvLambertEqualAreaConicProjection in the normative format for
     * CRS.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("+proj=leac");
        // The same key the Properties constructor checks for.
        if (isSouth()) buffer.append(" +south");

        addDescription(buffer);

        return buffer.toString();
    }
}
