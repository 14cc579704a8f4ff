package ilog.views.maps.beans.editor;

/**
 * This interface allows an application to transform an
 * integer color interval limit into a string value,
 * and to transform a string value into an integer color interval limit.
 * It is added to the <code>IlvIntervalColorModel</code>  
 * to customize the display and access to its color interval limits.
 */
public interface IlvColorIntervalLimitFormat {

    /**
     * Formats an integer color interval limit.
     * @param index The index of the color for which the interval limit must be
     * formatted.
     * @return The formatted string value that represents the interval limit.
     */
    public String format(int index);

    /**
     * Parses a string color interval limit.
     * @param value The string value that represents the interval limit.
     * @return The index of the color for which the interval limit must be
     * parsed.
     */
    public int parse(String value);

    /**
     * Tests whether if the color interval limits of the
     * <code>IlvIntervalColorModel</code>  model can be changed.
     * @return <code>true</code> if the transformer
     * allows to change the color interval limits of the model.
     */
    public boolean allowLimitChange();
}
