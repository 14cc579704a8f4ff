package ilog.views.maps.geometry;

/**
 * Thrown when a raster value is asked for a cell that holds the unknown
 * value, or for a point outside the raster.
 * @see IlvMapRaster#getValue(int, int)
 */
public class IlvMapUnknownValueException
    extends Exception
{
    /**
     * Creates an exception.
     * @param message The detail message.
     */
    public IlvMapUnknownValueException(String message)
    {
	// The message is returned by getMessage().
	super(message);
    }
}
