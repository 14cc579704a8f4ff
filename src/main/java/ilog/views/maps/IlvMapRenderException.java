package ilog.views.maps;

/**
 * This exception is thrown by an {@link IlvFeatureRenderer} when it cannot
 * build a graphic object for a feature, for example when the geometry of the
 * feature is not of a type that the renderer handles.
 * @see IlvFeatureRenderer#makeGraphic
 */
public class IlvMapRenderException extends Exception
{
    /**
     * Constructor.
     * @param message The exception message.
     */
    public IlvMapRenderException(String message) {
        // The message is the only detail kept; no cause is chained.
        super(message);
    }
}
