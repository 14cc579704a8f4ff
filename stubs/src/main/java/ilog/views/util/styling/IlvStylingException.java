/*
 * Stand-in for the graphics framework's IlvStylingException: the unchecked error of style sheet
 * loading and styling. It holds only the members the maps library calls.
 */
package ilog.views.util.styling;

public class IlvStylingException extends RuntimeException {

    public IlvStylingException(String message) {
        super(message);
    }
}
