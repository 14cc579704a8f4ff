/*
 * Stand-in for the JSF framework's IlvDHTMLRenderer: the base of the renderers whose components
 * have a client proxy (a JavaScript object). The subclass writes the page; this base gives it the
 * parts: the script elements of its script descriptor (its base's first), the proxy's properties
 * and load handler, and the links to the components it depends on (resolved by id, when the
 * component ends, and written as proxy.setX(otherProxy) calls). Posted values of a component are
 * the request parameters named clientId:property. It holds only the members the maps library
 * calls.
 */
package ilog.views.faces.dhtml.renderkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.render.Renderer;

public class IlvDHTMLRenderer extends Renderer {

    private static final String DEPENDENCIES_KEY = IlvDHTMLRenderer.class.getName() + ".dependencies.";

    /** The client scripts of the component, or null. */
    public IlvScriptDescriptor getScriptDescriptor() {
        return null;
    }

    public void decode(FacesContext context, UIComponent component) {
    }

    /** The values posted for the component, by property name. */
    protected Map getParameterMap(FacesContext context, UIComponent component) {
        String prefix = component.getClientId(context) + ":";
        Map parameters = new HashMap();
        Map request = context.getExternalContext().getRequestParameterMap();
        for (Iterator i = request.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            if (name.startsWith(prefix))
                parameters.put(name.substring(prefix.length()), e.getValue());
        }
        return parameters;
    }

    /** Resolves the component's dependencies, for emitResolvedDependencies. */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        IlvDependencyManager manager = new IlvDependencyManager();
        resolveDependencies(component, manager);
        context.getExternalContext().getRequestMap().put(DEPENDENCIES_KEY + component.getClientId(context), manager);
    }

    /** Records the components the component depends on; this plain one has none. */
    protected void resolveDependencies(UIComponent component, IlvDependencyManager manager) {
    }

    /** The component of the page with the id, if any, is the property's proxy. */
    protected void resolveDependency(UIComponent component, String property, String id, IlvDependencyManager manager) {
        if (id == null)
            return;
        UIComponent target = component.findComponent(id);
        if (target == null)
            target = findById(component, id);
        if (target != null)
            manager.add(property, IlvDHTMLUtil.getJSRef(target));
    }

    /** As resolveDependency, with the id given by the value binding of the attribute. */
    protected void resolveVBDependency(UIComponent component, String property, String attribute, IlvDependencyManager manager) {
        ValueBinding binding = component.getValueBinding(attribute);
        if (binding != null) {
            Object id = binding.getValue(FacesContext.getCurrentInstance());
            if (id != null)
                resolveDependency(component, property, id.toString(), manager);
        }
    }

    private static UIComponent findById(UIComponent component, String id) {
        UIComponent root = component;
        while (root.getParent() != null)
            root = root.getParent();
        return find(root, id);
    }

    /** The component of the tree with the id, searched depth first. */
    private static UIComponent find(UIComponent root, String id) {
        if (id.equals(root.getId()))
            return root;
        for (Iterator i = root.getFacetsAndChildren(); i.hasNext();) {
            UIComponent c = find((UIComponent) i.next(), id);
            if (c != null)
                return c;
        }
        return null;
    }

    /** Writes the script elements of the script descriptor, those of its bases first. */
    protected void emitScriptsLoad(IlvDHTMLResponseWriter support) throws IOException {
        List chain = new ArrayList();
        for (IlvScriptDescriptor d = getScriptDescriptor(); d != null; d = d.getBase())
            chain.add(0, d);
        IlvScriptManager manager = new IlvScriptManager();
        for (int i = 0; i < chain.size(); i++)
            ((IlvScriptDescriptor) chain.get(i)).addScriptsToLoad(manager, support.getWriter());
    }

    /** Writes the creation of the client proxy; this plain one writes none. */
    protected void emitJSCreation(FacesContext context, UIComponent component) throws IOException {
    }

    /** Writes the properties of the client proxy: its client id. */
    protected void emitJSSetProperties(FacesContext context, UIComponent component) throws IOException {
        IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);
        writer.writeCall("clientId", IlvDHTMLResponseWriter.literal(component.getClientId(context)));
    }

    /** Writes the call of the proxy's onLoad, if it has one, when the page has loaded. */
    protected void emitOnLoadHandler(FacesContext context, UIComponent component) throws IOException {
        String ref = IlvDHTMLUtil.getJSRef(component);
        context.getResponseWriter().write("window.addEventListener(\"load\", function() { if (" + ref + ".onLoad) "
                                          + ref + ".onLoad(); });\n");
    }

    /** Writes proxy.setX(otherProxy) for each component the component depends on. */
    protected void emitResolvedDependencies(IlvDHTMLResponseWriter support) throws IOException {
        FacesContext context = support.getContext();
        UIComponent component = support.getComponent();
        IlvDependencyManager manager = (IlvDependencyManager) context.getExternalContext().getRequestMap()
            .get(DEPENDENCIES_KEY + component.getClientId(context));
        if (manager == null)
            return;
        for (Iterator i = manager.getDependencies().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            support.writeCall((String) e.getKey(), (String) e.getValue());
        }
    }
}
