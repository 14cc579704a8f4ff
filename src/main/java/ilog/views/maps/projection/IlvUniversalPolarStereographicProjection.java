package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements an ellipsoidal stereographic projection centered on
 * the poles with a scale factor of 0.994 at the center (North or South Pole)
 * and an offset of 2000000, 2000000.
 */
public class IlvUniversalPolarStereographicProjection
    extends IlvStereographicProjection
{
    /**
     * North or south UPS pole. updateCoefficients reads this flag, so every constructor assigns it
     * before calling that method.
     */
    private boolean south = false;

    /**
     * Creates an IlvUniversalPolarStereographicProjection.
     */
    public IlvUniversalPolarStereographicProjection() {
        // WGS84 ellipsoid: semi-major axis 6378137 m and flattening 1/298.257223563.
        setEllipsoid(new IlvEllipsoid(6378137,
                                      IlvEllipsoid.
                                      ESFromFlattening(1.0 / 298.257223563)));
        updateCoefficients();
    }

    /**
     * Creates an IlvUniversalPolarStereographicProjection
     * @param south Set to true for the south hemisphere..
     */
    public IlvUniversalPolarStereographicProjection(boolean south) {
        setEllipsoid(new IlvEllipsoid(6378137,
                                      IlvEllipsoid.
                                      ESFromFlattening(1.0 / 298.257223563)));
        // The flag must be set before updateCoefficients, which picks the pole from it.
        this.south = south;
        updateCoefficients();
    }

    /**
     * Creates an IlvUniversalPolarStereographicProjection by reading its state
     * from an input stream.
     * @param input The input stream
     * @throws IlvReadFileException When reading the projection fails
     */
    public IlvUniversalPolarStereographicProjection(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        // The flag is read after the base state is restored. updateCoefficients then replaces any
        // stored center, scale and offset with the fixed UPS values.
        south = input.readBoolean("south");
        updateCoefficients();
    }

    IlvUniversalPolarStereographicProjection(Properties parameters)
        throws IlvBadProjectionParameter
    {
        super(parameters);
        // Only the presence of the "+south" key counts. Its value is ignored.
        south = parameters.containsKey("+south");
        updateCoefficients();
    }

    /**
     * Creates an IlvUniversalPolarStereographicProjection by copying
     * <CODE>p</CODE>.
     */
    public IlvUniversalPolarStereographicProjection
        (IlvUniversalPolarStereographicProjection p)
    {
        super(p);
        south = p.south;
        updateCoefficients();
    }

    /**
     * Copies this projection.
     */
    public IlvProjection copy() {
        return new IlvUniversalPolarStereographicProjection(this);
    }

    /**
     * Illegal for Universal Polar Stereographic.
     */
    @Override
    public void setLLCenter(double lambda0, double phi0) {
        // Illegal
    }

    /**
     * Sets the north or south UPS system.
     */
    public void setSouth(boolean southFlag) {
        south = southFlag;
        updateCoefficients();
    }

    /**
     * Returns true for south UPS.
     */
    public final boolean isSouth() {
        return south;
    }

    /**
     * Reapplies the fixed UPS parameters for the current pole. It calls super.setLLCenter and
     * super.setScaleFactor directly because the overrides in this class ignore all calls.
     */
    private void updateCoefficients() {
        // Longitude 0 with latitude -PI/2 for south or +PI/2 for north.
        super.setLLCenter(0, south ? - Math.PI / 2 : Math.PI / 2);
        super.setScaleFactor(0.994);
        setXYOffset(new IlvCoordinate(2000000, 2000000));
        /* Update the latitude of true scale */
        if (south) {
            setLatitudeOfTrueScale(- Math.PI / 2);
        } else {
            setLatitudeOfTrueScale(+Math.PI / 2);
        }
    }

    /**
     * Illegal for Universal Polar Stereographic.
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
        // The flag is written after the base state, in the order the stream constructor reads it
        // back.
        output.write("south", south);
    }

    /**
     * @return A String representing this projection as a set of Proj4
     * parameters.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("+proj=ups");
        if (south) {
            // Matches the "+south" key tested by the Properties constructor.
            result.append(" +south");
        }
        addDescription(result);
        return result.toString();
    }

}
