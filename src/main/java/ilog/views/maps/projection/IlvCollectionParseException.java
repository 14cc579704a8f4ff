package ilog.views.maps.projection;

/**
 * This exception is thrown when an ellipsoid or datum collection file
 * cannot be parsed.
 */
public class IlvCollectionParseException
    extends Exception
{
    /**
     *  Constructor.
     *  @param message The exception message
     */
    public IlvCollectionParseException(String message) {
        // Checked, so code that reads collection files has to handle it.
        super(message);
    }
}
