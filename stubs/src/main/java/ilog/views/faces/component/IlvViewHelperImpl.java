/*
 * Stand-in for the JSF framework's IlvViewHelperImpl: the view of a helper component, set
 * directly or found by its id (a local value or a value binding "viewId") among the components of
 * the page. It holds only the members the maps library calls.
 */
package ilog.views.faces.component;

import ilog.views.faces.IlvFacesUtil;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvViewHelperImpl implements IlvViewHelper {

    private final IlvFacesComponentBase component;
    private IlvBasicView view;
    private String viewId;

    public IlvViewHelperImpl(IlvFacesComponentBase component) {
        this.component = component;
    }

    /** The view set, else the component of the page whose id is the view id, else null. */
    public IlvBasicView getView() {
        if (view != null)
            return view;
        String id = getViewId();
        if (id == null)
            return null;
        UIComponent found = component.findComponent(id);
        if (found == null && FacesContext.getCurrentInstance() != null)
            found = find(FacesContext.getCurrentInstance().getViewRoot(), id);
        return found instanceof IlvBasicView ? (IlvBasicView) found : null;
    }

    /** The component of the tree with the id, searched depth first. */
    static UIComponent find(UIComponent root, String id) {
        if (root == null)
            return null;
        if (id.equals(root.getId()))
            return root;
        for (java.util.Iterator i = root.getFacetsAndChildren(); i.hasNext();) {
            UIComponent c = find((UIComponent) i.next(), id);
            if (c != null)
                return c;
        }
        return null;
    }

    public void setView(IlvBasicView view) {
        this.view = view;
    }

    public String getViewId() {
        return (String) IlvFacesUtil.getPropertyValue(component, "viewId", viewId);
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void updateModel(FacesContext context) {
        IlvFacesUtil.updateModelFromValue(context, component, "viewId", viewId);
    }

    public Object saveState(FacesContext context) {
        return viewId;
    }

    public void restoreState(FacesContext context, Object state) {
        viewId = (String) state;
    }
}
