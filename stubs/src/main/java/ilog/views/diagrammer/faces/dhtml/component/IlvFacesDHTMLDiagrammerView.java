/*
 * Stand-in for the diagrammer framework's IlvFacesDHTMLDiagrammerView: the JSF component of a
 * diagrammer view. Its data (a file of the web application), width and height come from its tag;
 * its diagrammer lives in the HTTP session, under sessionKey(client id), where the diagrammer
 * servlet finds it (the client passes the client id as the "id" parameter). It holds only the
 * members the maps library calls.
 */
package ilog.views.diagrammer.faces.dhtml.component;

import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.faces.component.IlvBasicView;

import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class IlvFacesDHTMLDiagrammerView extends IlvBasicView {

    private Object data;
    private int width = 400;
    private int height = 300;

    public String getFamily() {
        return IlvFacesDHTMLDiagrammerView.class.getName();
    }

    /** The key of the diagrammer of a view in the HTTP session. */
    public static String sessionKey(String clientId) {
        return IlvFacesDHTMLDiagrammerView.class.getName() + ".diagrammer:" + clientId;
    }

    /** The diagrammer of the view in this session, made when first asked for. */
    public IlvDiagrammer getDiagrammer() {
        FacesContext context = FacesContext.getCurrentInstance();
        Map session = context.getExternalContext().getSessionMap();
        String key = sessionKey(getClientId(context));
        IlvDiagrammer diagrammer = (IlvDiagrammer) session.get(key);
        if (diagrammer == null) {
            diagrammer = new IlvDiagrammer();
            session.put(key, diagrammer);
        }
        return diagrammer;
    }

    /** The data shown: the local value, else the value of the "data" binding. */
    public Object getData() {
        if (data != null)
            return data;
        ValueBinding binding = getValueBinding("data");
        return binding == null ? null : binding.getValue(FacesContext.getCurrentInstance());
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Object saveState(FacesContext context) {
        return new Object[] { super.saveState(context), data, Integer.valueOf(width), Integer.valueOf(height) };
    }

    public void restoreState(FacesContext context, Object state) {
        Object[] values = (Object[]) state;
        super.restoreState(context, values[0]);
        data = values[1];
        width = ((Integer) values[2]).intValue();
        height = ((Integer) values[3]).intValue();
    }
}
