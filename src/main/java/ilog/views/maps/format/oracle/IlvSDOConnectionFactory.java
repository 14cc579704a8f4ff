package ilog.views.maps.format.oracle;

/**
 * Makes the database connection of an {@link IlvSDOConnection} that has
 * none yet.
 * @see IlvSDOConnection#SetConnectionFactory(IlvSDOConnectionFactory)
 */
public interface IlvSDOConnectionFactory {

    /**
     * Makes the connection specified in parameter, from its URL, user and
     * password or from parameters the factory asks for.
     * @param connection the connection parameters.
     */
    public void makeConnection(IlvSDOConnection connection);
}
