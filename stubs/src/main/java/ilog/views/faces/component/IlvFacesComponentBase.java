/*
 * Stand-in for the JSF framework's IlvFacesComponentBase: the base of its JSF components. Its
 * update phase calls updateModel, which pushes the component's local values into their bindings
 * (this plain one has none). It holds only the members the maps library calls.
 */
package ilog.views.faces.component;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;

public abstract class IlvFacesComponentBase extends UIComponentBase {

    public void processUpdates(FacesContext context) {
        super.processUpdates(context);
        if (isRendered())
            updateModel(context);
    }

    /** Pushes the local values of the component into their value bindings. */
    public void updateModel(FacesContext context) {
    }

    public Object saveState(FacesContext context) {
        return super.saveState(context);
    }

    public void restoreState(FacesContext context, Object state) {
        super.restoreState(context, state);
    }
}
