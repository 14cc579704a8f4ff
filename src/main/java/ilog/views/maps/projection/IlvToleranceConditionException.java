package ilog.views.maps.projection;

/**
 * This exception is thrown when a point is out of the domain of a
 * projection, or when a computation does not converge.
 */
public class IlvToleranceConditionException
    extends IlvProjectionException
{
    /**
     *  Constructor.
     */
    public IlvToleranceConditionException() {
    }

    /**
     *  Constructor.
     *  @param message The exception message
     */
    public IlvToleranceConditionException(String message) {
        // The message reaches the superclass, so callers read it back through getMessage.
        super(message);
    }
}
