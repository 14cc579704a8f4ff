/*
 * Stand-in for the JSF framework's IlvResourceUtil: resolves a resource named by a JSF page (a
 * path in the web application, or an absolute URL) to an absolute URL. It holds only the members
 * the maps library calls.
 */
package ilog.views.faces.internalutil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.faces.context.FacesContext;

public class IlvResourceUtil {

    private IlvResourceUtil() {
    }

    /**
     * The absolute URL of the resource: the path as is when it is already a URL, else the web
     * application's resource at that path; null when there is no such resource.
     */
    public static String getAbsoluteURL(String path) {
        try {
            return new URL(path).toExternalForm();
        } catch (MalformedURLException e) {
            // a path in the web application
        }
        FacesContext context = FacesContext.getCurrentInstance();
        if (context == null)
            return null;
        try {
            URL url = context.getExternalContext().getResource(path.startsWith("/") ? path : "/" + path);
            return url == null ? null : url.toExternalForm();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
