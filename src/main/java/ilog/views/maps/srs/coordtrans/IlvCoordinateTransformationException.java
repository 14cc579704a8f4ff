package ilog.views.maps.srs.coordtrans;

/**
 * This exception is thrown when a coordinate transformation fails.
 */
public class IlvCoordinateTransformationException extends Exception
{
    /**
     *  Constructor.
     */
    public IlvCoordinateTransformationException() {
    }

    /**
     *  Constructor.
     *  @param message The exception message
     */
    public IlvCoordinateTransformationException(String message) {
        // The message is kept by Exception and returned by getMessage.
        super(message);
    }
}
