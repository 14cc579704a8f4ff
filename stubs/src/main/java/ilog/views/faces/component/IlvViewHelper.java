/*
 * Stand-in for the JSF framework's IlvViewHelper: a component that works on a view component,
 * named by its id. It holds only the members the maps library calls.
 */
package ilog.views.faces.component;

import javax.faces.context.FacesContext;

public interface IlvViewHelper {

    IlvBasicView getView();

    void setView(IlvBasicView view);

    String getViewId();

    void setViewId(String viewId);

    void updateModel(FacesContext context);

    Object saveState(FacesContext context);

    void restoreState(FacesContext context, Object state);
}
