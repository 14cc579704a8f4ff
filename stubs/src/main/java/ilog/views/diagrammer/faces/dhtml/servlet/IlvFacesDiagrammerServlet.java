/*
 * Stand-in for the diagrammer framework's IlvFacesDiagrammerServlet: the servlet of the JSF
 * diagrammer views. It makes its servlet support with createServletSupport when it starts, and
 * hands each request to it. The init parameter "verbose" (true) makes isVerbose true. It holds
 * only the members the maps library calls.
 */
package ilog.views.diagrammer.faces.dhtml.servlet;

import ilog.views.sdm.servlet.IlvSDMServletSupport;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvFacesDiagrammerServlet extends HttpServlet {

    private IlvSDMServletSupport support;

    public void init() throws ServletException {
        support = createServletSupport(getServletContext());
    }

    /** The support that answers the requests. */
    protected IlvSDMServletSupport createServletSupport(ServletContext context) {
        return new IlvFacesDiagrammerServletSupport(context);
    }

    public boolean isVerbose() {
        return "true".equals(getInitParameter("verbose"));
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        support.handleRequest((HttpServletRequest) request, (HttpServletResponse) response);
    }
}
