package ilog.views.maps;

/**
 * This interface can be implemented by custom altitude data sources. An altitude data source gives altitude for input latitude and
 * longitude.
 *
 */
public interface IlvAltitudeDataSource {

    /**
     * Name of this object, which maybe used in several API for registering, binding a particular instance of this class
     */
    final String NAME = "_IlvAltitudeDataSource";

    /**
     * Returns the altitude at the given longitude and latitude.
     *
     * @param longitude The longitude in degree.
     * @param latitude The latitude in degree.
     * @param depth The depth value of the input point, in 3D paradigm, if 3D is not supported this parameter is ignored.
     * @return The altitude correspondent to the the given longitude and latitude.
     *
     */
    double getAltitude(double longitude, double latitude, double depth);

}
