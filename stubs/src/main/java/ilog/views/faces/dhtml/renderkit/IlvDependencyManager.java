/*
 * Stand-in for the JSF framework's IlvDependencyManager: the links of a component to the other
 * components of the page it works with (a tool to its view), found while the component renders
 * and written to the client as calls on its proxy. It holds only what the maps library's
 * renderers use.
 */
package ilog.views.faces.dhtml.renderkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class IlvDependencyManager {

    private final Map dependencies = new LinkedHashMap();

    /** The component's property (e.g. "view") is the client proxy jsRef. */
    void add(String property, String jsRef) {
        dependencies.put(property, jsRef);
    }

    Map getDependencies() {
        return dependencies;
    }
}
