package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;

import java.io.IOException;

/**
 * This class can be implemented by custom altitude providers.
 *
 */
public abstract class IlvAltitudeProvider implements IlvPersistentObject {

    /**
     * Returns the altitude at the given longitude and latitude in geographic CS.
     *
     * @param manager
     *            The current map manager.
     * @param lon
     *            The longitude in degrees.
     * @param lat
     *            The latitude in degrees.
     * @param elevation
     *            The input altitude of the point, some projections can consider this parameter if the altitude is needed.
     * @return The altitude of the given point, in the same unit as the input elevation.
     */
    public abstract double getAltitude(IlvManager manager,
                                       double lon,
                                       double lat,
                                       double elevation);

    /**
     * This method should return a copy of the current ilog.views.maps.IlvAltitudeProvider.
     *
     * @return the copy of this IlvAltitudeProvider.
     */
    public abstract IlvAltitudeProvider copy();

    /**
     * Writes the object to the output stream.
     *
     * @param os
     *            The stream to which you write the data.
     * @throws IOException
     *             Thrown if a write error occurs.
     */
    public abstract void write(IlvOutputStream os) throws IOException;

}
