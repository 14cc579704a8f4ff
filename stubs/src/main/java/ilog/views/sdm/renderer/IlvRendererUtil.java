/*
 * Stand-in for the diagrammer framework's IlvRendererUtil: the table of renderer aliases (the
 * short name a style sheet uses for a renderer, and the renderer class it stands for). It holds
 * only the members the maps library calls.
 */
package ilog.views.sdm.renderer;

import java.util.HashMap;
import java.util.Map;

public class IlvRendererUtil {

    private static final Map aliases = new HashMap();

    static {
        aliases.put("StyleSheet", "ilog.views.sdm.renderer.IlvStyleSheetRenderer");
    }

    private IlvRendererUtil() {
    }

    /** Makes the alias stand for the renderer class. */
    public static synchronized void addRendererAlias(String alias, String className) {
        aliases.put(alias, className);
    }

    /** The alias of a renderer class name, or the name itself when it has none. */
    public static synchronized String getRendererAlias(String className) {
        for (java.util.Iterator i = aliases.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue().equals(className))
                return (String) e.getKey();
        }
        return className;
    }
}
