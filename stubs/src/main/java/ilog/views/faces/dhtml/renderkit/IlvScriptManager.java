/*
 * Stand-in for the JSF framework's IlvScriptManager: writes the script elements that load the
 * client scripts of a page, each script once per page. It holds only the members the maps
 * library calls.
 */
package ilog.views.faces.dhtml.renderkit;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;

public class IlvScriptManager {

    private static final String LOADED_KEY = IlvScriptManager.class.getName() + ".loaded";

    /**
     * Writes a script element for the path of a script in the web application, unless the page
     * already has one.
     */
    public void addScript(Writer out, String path) {
        FacesContext context = FacesContext.getCurrentInstance();
        Map request = context.getExternalContext().getRequestMap();
        Set loaded = (Set) request.get(LOADED_KEY);
        if (loaded == null) {
            loaded = new HashSet();
            request.put(LOADED_KEY, loaded);
        }
        if (!loaded.add(path))
            return;
        try {
            out.write("<script type=\"text/javascript\" src=\""
                      + context.getExternalContext().getRequestContextPath() + path + "\"></script>\n");
        } catch (IOException e) {
            throw new javax.faces.FacesException(e);
        }
    }
}
