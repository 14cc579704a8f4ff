/*
 * Stand-in for the framework's IlvServletUtil: reads request parameters. It holds only the
 * members the maps library calls.
 */
package ilog.views.util.servlet.internal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class IlvServletUtil {

    private IlvServletUtil() {
    }

    /** The parameter as an int; a ServletException when it is missing or not a number. */
    public static int getIntParameter(HttpServletRequest request, String name) throws ServletException {
        String value = request.getParameter(name);
        if (value == null)
            throw new ServletException("missing parameter " + name);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ServletException("parameter " + name + " is not an integer: " + value);
        }
    }
}
