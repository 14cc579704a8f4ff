/*
 * Stand-in for the diagrammer framework's IlvFacesDiagrammerServletSupport: the servlet support
 * of the JSF diagrammer views. The view of a request is the view of the diagrammer that the JSF
 * component named by the "id" parameter (its client id) keeps in the HTTP session. It holds only
 * the members the maps library calls.
 */
package ilog.views.diagrammer.faces.dhtml.servlet;

import ilog.views.IlvManagerView;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.sdm.servlet.IlvSDMServletSupport;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IlvFacesDiagrammerServletSupport extends IlvSDMServletSupport {

    public IlvFacesDiagrammerServletSupport(ServletContext context) {
        super(context);
    }

    protected IlvManagerView getManagerView(HttpServletRequest request) throws ServletException {
        HttpSession session = request.getSession(false);
        String id = request.getParameter("id");
        if (session == null || id == null)
            return null;
        IlvDiagrammer diagrammer = (IlvDiagrammer) session.getAttribute(IlvFacesDHTMLDiagrammerView.sessionKey(id));
        return diagrammer == null ? null : diagrammer.getView();
    }

    protected void prepareManagerView(HttpServletRequest request, IlvManagerView view) throws ServletException {
        super.prepareManagerView(request, view);
    }

    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return super.handleRequest(request, response);
    }
}
