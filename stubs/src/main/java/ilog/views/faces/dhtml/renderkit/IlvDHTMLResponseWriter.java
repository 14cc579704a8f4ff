/*
 * Stand-in for the JSF framework's IlvDHTMLResponseWriter: writes the HTML and the script of a
 * component to the page: the creation of its client proxy and calls that set the proxy's
 * properties from the component's attributes (setX(value)). getSupport is the writer itself. It
 * holds only the members the maps library calls.
 */
package ilog.views.faces.dhtml.renderkit;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class IlvDHTMLResponseWriter {

    private final FacesContext context;
    private final UIComponent component;
    private final ResponseWriter out;

    public IlvDHTMLResponseWriter(FacesContext context, UIComponent component) {
        this.context = context;
        this.component = component;
        this.out = context.getResponseWriter();
    }

    public IlvDHTMLResponseWriter getSupport() {
        return this;
    }

    FacesContext getContext() {
        return context;
    }

    UIComponent getComponent() {
        return component;
    }

    ResponseWriter getWriter() {
        return out;
    }

    public void write(String s) throws IOException {
        out.write(s);
    }

    public void startScriptSection() throws IOException {
        out.write("\n<script type=\"text/javascript\">\n");
    }

    public void endScriptSection() throws IOException {
        out.write("</script>\n");
    }

    /** var ref = new jsClass(arguments), strings quoted. */
    public void writeJSProxyCreation(String jsClass, Object[] arguments) throws IOException {
        StringBuffer b = new StringBuffer("var " + IlvDHTMLUtil.getJSRef(component) + " = new " + jsClass + "(");
        for (int i = 0; arguments != null && i < arguments.length; i++)
            b.append(i == 0 ? "" : ", ").append(literal(arguments[i]));
        out.write(b.append(");\n").toString());
    }

    /** ref.setName(value), the attribute written as is (when set). */
    public void writeJSProperty(String name) throws IOException {
        Object value = component.getAttributes().get(name);
        if (value != null)
            writeCall(name, String.valueOf(value));
    }

    /** ref.setName("value") (when set). */
    public void writeJSStringProperty(String name) throws IOException {
        Object value = component.getAttributes().get(name);
        if (value != null)
            writeCall(name, literal(String.valueOf(value)));
    }

    /** ref.setNameId("id"): the id of the component the property names (attribute nameId). */
    public void writeJSDependencyProperty(String name) throws IOException {
        Object id = component.getAttributes().get(name + "Id");
        if (id != null)
            writeCall(name + "Id", literal(String.valueOf(id)));
    }

    void writeCall(String property, String value) throws IOException {
        out.write(IlvDHTMLUtil.getJSRef(component) + ".set" + Character.toUpperCase(property.charAt(0))
                  + property.substring(1) + "(" + value + ");\n");
    }

    /** A JavaScript literal: numbers and booleans as is, anything else as a quoted string. */
    static String literal(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        String s = value.toString();
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c == '<')
                b.append("\\u003c");
            else if (c == '\n')
                b.append("\\n");
            else
                b.append(c);
        }
        return b.append('"').toString();
    }
}
