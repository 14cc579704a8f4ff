/*
 * Stand-in for the JSF framework's IlvDHTMLDecoder: copies the values a page posted for a
 * component (its parameters, by property name; see IlvDHTMLRenderer.getParameterMap) back onto
 * the component's properties. It holds only the members the maps library calls.
 */
package ilog.views.faces.dhtml.renderkit;

import java.util.Map;

import javax.faces.component.UIComponent;

public class IlvDHTMLDecoder {

    private final Map parameters;
    private final UIComponent component;

    public IlvDHTMLDecoder(Map parameters, UIComponent component) {
        this.parameters = parameters;
        this.component = component;
    }

    /** The posted string, if any, becomes the property. */
    public void decodeStringProperty(String name) {
        Object value = parameters.get(name);
        if (value != null)
            component.getAttributes().put(name, value);
    }

    /** The posted id of the component a property names (e.g. viewId), if any. */
    public void decodeDependencyProperty(String name) {
        decodeStringProperty(name);
    }
}
