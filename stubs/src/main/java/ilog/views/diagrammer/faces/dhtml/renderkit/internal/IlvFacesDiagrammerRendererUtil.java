/*
 * Stand-in for the diagrammer framework's IlvFacesDiagrammerRendererUtil: pseudo-class lists, and
 * the data a view has loaded, kept in the HTTP session so that a view loads its data again only
 * when the data changes. It holds only the members the maps library calls.
 */
package ilog.views.diagrammer.faces.dhtml.renderkit.internal;

import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvFacesDiagrammerRendererUtil {

    private IlvFacesDiagrammerRendererUtil() {
    }

    /** The pseudo-classes with one more, or null when they have it already. */
    public static String[] addPseudo(String[] pseudos, String pseudo) {
        int n = pseudos == null ? 0 : pseudos.length;
        for (int i = 0; i < n; i++)
            if (pseudo.equals(pseudos[i]))
                return null;
        String[] result = new String[n + 1];
        if (n > 0)
            System.arraycopy(pseudos, 0, result, 0, n);
        result[n] = pseudo;
        return result;
    }

    private static String key(FacesContext context, UIComponent component) {
        return IlvFacesDiagrammerRendererUtil.class.getName() + ".data:" + component.getClientId(context);
    }

    /** Records the data the view has loaded (null: none). */
    public static void saveDataInSession(UIComponent component, Object data) {
        FacesContext context = FacesContext.getCurrentInstance();
        Map session = context.getExternalContext().getSessionMap();
        if (data == null)
            session.remove(key(context, component));
        else
            session.put(key(context, component), data);
    }

    /** The data the view has loaded, or null. */
    public static Object getDataInSession(UIComponent component) {
        FacesContext context = FacesContext.getCurrentInstance();
        return context.getExternalContext().getSessionMap().get(key(context, component));
    }
}
