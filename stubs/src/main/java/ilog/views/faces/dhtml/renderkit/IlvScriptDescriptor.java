/*
 * Stand-in for the JSF framework's IlvScriptDescriptor: the client scripts a renderer needs, on
 * top of those of the descriptor it extends. Scripts are files of the web application; those of a
 * module are served from the library's jar, under /ilog/views/<module>/faces/dhtml/scripts/
 * (META-INF/resources in the jar). It holds only the members the maps library calls.
 */
package ilog.views.faces.dhtml.renderkit;

import java.io.Writer;

public class IlvScriptDescriptor {

    private final String name;
    private final IlvScriptDescriptor base;

    public IlvScriptDescriptor(String name, IlvScriptDescriptor base) {
        this.name = name;
        this.base = base;
    }

    public String getName() {
        return name;
    }

    public IlvScriptDescriptor getBase() {
        return base;
    }

    /** Writes the scripts of this descriptor (not those of its base); this plain one has none. */
    public void addScriptsToLoad(IlvScriptManager scriptMgr, Writer out) {
    }

    /** The path in the web application of a script of a module. */
    public String getJSResource(String module, String fileName) {
        return "/ilog/views/" + module + "/faces/dhtml/scripts/" + fileName;
    }
}
