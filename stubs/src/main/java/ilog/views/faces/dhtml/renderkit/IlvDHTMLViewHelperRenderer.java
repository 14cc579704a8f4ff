/*
 * Stand-in for the JSF framework's IlvDHTMLViewHelperRenderer: the renderer of the components
 * that work on a view (tools). Its script descriptor is the base of the tools' descriptors; this
 * stand-in has no client script of its own. It holds only the members the maps library calls.
 */
package ilog.views.faces.dhtml.renderkit;

public class IlvDHTMLViewHelperRenderer extends IlvDHTMLRenderer {

    public static final IlvScriptDescriptor scriptDescriptor = new IlvScriptDescriptor("IlvViewHelper", null);

    public IlvScriptDescriptor getScriptDescriptor() {
        return scriptDescriptor;
    }
}
