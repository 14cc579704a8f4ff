/*
 * Stand-in for the JSF framework's IlvDHTMLUtil: the name of the client proxy (a JavaScript
 * variable) of a component, made from its client id. It holds only the members the maps library
 * calls.
 */
package ilog.views.faces.dhtml.renderkit;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvDHTMLUtil {

    private IlvDHTMLUtil() {
    }

    public static String getJSRef(UIComponent component) {
        return component.getClientId(FacesContext.getCurrentInstance()).replaceAll("[^A-Za-z0-9_]", "_");
    }
}
