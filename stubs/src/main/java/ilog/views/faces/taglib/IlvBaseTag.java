/*
 * Stand-in for the JSF framework's IlvBaseTag: the JSP tag base of its components. setProperty
 * gives a component an attribute from a tag attribute: a value binding for a "#{...}" expression,
 * else the value itself (null values are skipped). It holds only the members the maps library
 * calls.
 */
package ilog.views.faces.taglib;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.webapp.UIComponentTag;

public abstract class IlvBaseTag extends UIComponentTag {

    protected void setProperties(UIComponent component) {
        super.setProperties(component);
    }

    protected void setProperty(UIComponent component, String name, String value) {
        if (value == null)
            return;
        if (isValueReference(value))
            component.setValueBinding(name,
                FacesContext.getCurrentInstance().getApplication().createValueBinding(value));
        else
            component.getAttributes().put(name, value);
    }
}
