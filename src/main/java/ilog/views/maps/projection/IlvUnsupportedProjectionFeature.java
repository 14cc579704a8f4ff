package ilog.views.maps.projection;

/**
 * This error is thrown by IlvProjection functions (such as augment for
 * instance) that are either unsupported or not fully implemented
 * (such as geodesic functions).
 */
public class IlvUnsupportedProjectionFeature
    extends IlvProjectionException
{
    /**
     *  Constructor.
     */
    public IlvUnsupportedProjectionFeature() {
    }

    /**
     *  Constructor.
     *  @param message The exception message
     */
    public IlvUnsupportedProjectionFeature(String message) {
        // The message is passed unchanged to IlvProjectionException.
        super(message);
    }
}
