/*
 * Stand-in for the diagrammer framework's IlvFacesDiagrammerViewRenderer: renders a diagrammer
 * view. When the view's data differs from the data it has loaded (kept in the session), it hands
 * the data to processData (or, when the data is gone, calls resetData); then it writes a div of
 * the view's size holding the view's images (static layers under dynamic ones), and a script that creates the view's client proxy
 * (IlvFacesDiagrammerView, from the framework's script), which asks the view's servlet for the
 * image. The plain processData records the data as the diagrammer's data file. It holds only the
 * members the maps library calls.
 */
package ilog.views.diagrammer.faces.dhtml.renderkit;

import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerRendererUtil;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.faces.dhtml.renderkit.IlvScriptManager;
import ilog.views.faces.internalutil.IlvResourceUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class IlvFacesDiagrammerViewRenderer extends IlvFacesDiagrammerBaseRenderer {

    /** The client script of the view. */
    public static final IlvScriptDescriptor viewScriptDescriptor = new IlvScriptDescriptor("IlvFacesDiagrammerView", null) {
        public void addScriptsToLoad(IlvScriptManager scriptMgr, Writer out) {
            scriptMgr.addScript(out, getJSResource("diagrammer", "IlvFacesDiagrammerView.js"));
        }
    };

    public IlvScriptDescriptor getScriptDescriptor() {
        return viewScriptDescriptor;
    }

    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        IlvFacesDHTMLDiagrammerView view = (IlvFacesDHTMLDiagrammerView) component;
        Object data = view.getData();
        Object loaded = IlvFacesDiagrammerRendererUtil.getDataInSession(view);
        try {
            if (data == null) {
                if (loaded != null)
                    resetData(view);
            } else if (!data.equals(loaded)) {
                processData(context, view, data);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new FacesException(e);
        }
        ResponseWriter out = context.getResponseWriter();
        String id = view.getClientId(context);
        out.startElement("div", view);
        out.writeAttribute("id", id, null);
        out.writeAttribute("style", "position:relative;width:" + view.getWidth() + "px;height:" + view.getHeight() + "px", null);
        String[] images = { "_image", "_dynamic" };
        for (int i = 0; i < images.length; i++) {
            out.startElement("img", view);
            out.writeAttribute("id", id + images[i], null);
            out.writeAttribute("style", "position:absolute;left:0;top:0", null);
            out.writeAttribute("width", String.valueOf(view.getWidth()), null);
            out.writeAttribute("height", String.valueOf(view.getHeight()), null);
            out.endElement("img");
        }
        out.endElement("div");
    }

    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        super.encodeEnd(context, component);
        IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);
        emitScriptsLoad(writer.getSupport());
        writer.startScriptSection();
        emitJSCreation(context, component);
        emitJSSetProperties(context, component);
        emitOnLoadHandler(context, component);
        emitResolvedDependencies(writer.getSupport());
        writer.endScriptSection();
    }

    /** Loads the data into the view's diagrammer; true when done. */
    protected boolean processData(FacesContext context, UIComponent component, Object data) throws Exception {
        IlvFacesDHTMLDiagrammerView view = (IlvFacesDHTMLDiagrammerView) component;
        String url = IlvResourceUtil.getAbsoluteURL(data.toString());
        if (url == null)
            throw new IOException("no data at " + data);
        view.getDiagrammer().setDataFile(new URL(url));
        IlvFacesDiagrammerRendererUtil.saveDataInSession(view, data);
        return true;
    }

    /** Removes the data of the view's diagrammer. */
    protected void resetData(UIComponent component) throws Exception {
        ((IlvFacesDHTMLDiagrammerView) component).getDiagrammer().setDataFile(null);
        IlvFacesDiagrammerRendererUtil.saveDataInSession(component, null);
    }

    /** Image maps of the view's objects are not made by this stand-in. */
    protected void installImageMapAreaGenerator(IlvFacesDHTMLDiagrammerView view) {
    }

    /**
     * var ref = new IlvFacesDiagrammerView(clientId, contextPath, width, height), pointed at the
     * diagrammer servlet.
     */
    protected void emitJSCreation(FacesContext context, UIComponent component) throws IOException {
        IlvFacesDHTMLDiagrammerView view = (IlvFacesDHTMLDiagrammerView) component;
        IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);
        writer.writeJSProxyCreation("IlvFacesDiagrammerView", new Object[] {
            view.getClientId(context), context.getExternalContext().getRequestContextPath(),
            Integer.valueOf(view.getWidth()), Integer.valueOf(view.getHeight()) });
        writer.write(IlvDHTMLUtil.getJSRef(component)
                     + ".setServletClass(\"ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServlet\");\n");
    }
}
