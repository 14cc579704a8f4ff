/*
 * Stand-in for the diagrammer framework's IlvFacesDiagrammerViewTag: the JSP tag of a diagrammer
 * view, with its data (a file of the web application, or a "#{...}" binding), width and height.
 * It holds only the members the maps library calls.
 */
package ilog.views.diagrammer.faces.dhtml.taglib;

import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.diagrammer.faces.dhtml.renderkit.IlvFacesDiagrammerViewRenderer;
import ilog.views.faces.taglib.IlvBaseTag;

import javax.faces.component.UIComponent;

public class IlvFacesDiagrammerViewTag extends IlvBaseTag {

    private String data;
    private String width;
    private String height;

    public String getComponentType() {
        return IlvFacesDHTMLDiagrammerView.class.getName();
    }

    public String getRendererType() {
        return IlvFacesDiagrammerViewRenderer.class.getName();
    }

    protected void setProperties(UIComponent component) {
        super.setProperties(component);
        setProperty(component, "data", data);
        if (width != null)
            component.getAttributes().put("width", Integer.valueOf(width));
        if (height != null)
            component.getAttributes().put("height", Integer.valueOf(height));
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void release() {
        super.release();
        data = width = height = null;
    }
}
