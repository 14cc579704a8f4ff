package ilog.views.maps.projection;

/**
 * This exception is thrown when a projection, an ellipsoid or a
 * formatter is given a parameter it cannot use.
 */
public class IlvBadProjectionParameter
    extends IlvProjectionException
{
    /**
     *  Constructor.
     *  @param message The exception message
     */
    public IlvBadProjectionParameter(String message) {
        // The message is the only state, and it goes to IlvProjectionException.
        super(message);
    }
}
