package ilog.views.maps.servlet;

import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServlet;
import ilog.views.sdm.servlet.IlvSDMServletSupport;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The Faces maps servlet.
 * <p>
 * This servlet uses the Faces maps servlet support {@link ilog.views.maps.servlet.IlvFacesMapsServletSupport}.
 * <p>
 * It can be declared in the following way in the web.xml file :
 * 
 * <pre><code>
 * &lt;servlet&gt;
 * 	&lt;servlet-name&gt;IlvFacesMaps&lt;/servlet-name&gt;
 * 	&lt;servlet-class&gt;ilog.views.maps.servlet.IlvFacesMapsServlet&lt;/servlet-class&gt;
 * &lt;/servlet&gt;
 * ...
 * &lt;servlet-mapping&gt;
 * 	&lt;servlet-name&gt;IlvFacesMaps&lt;/servlet-name&gt;
 * 	&lt;url-pattern&gt;/IlvFacesMapsServlet&lt;/url-pattern&gt;
 * &lt;/servlet-mapping&gt;
 * </code></pre>
 * 
 * @see ilog.views.maps.servlet.IlvFacesMapsServletSupport
 */
public class IlvFacesMapsServlet extends IlvFacesDiagrammerServlet {

	/**
	 * Creates the IlvFacesMapsServletSupport.
	 * 
	 * @param context
	 *            the servlet context.
	 * @return an IlvFacesMapsServletSupport.
	 */
	protected IlvSDMServletSupport createServletSupport(final ServletContext context) {
		// The maps support replaces the diagrammer support, so every request to this servlet goes
		// through the map-specific JPEG quality and layer selection.
		return new IlvFacesMapsServletSupport(context);
	}

	/**
	 * Handle the request. Called by the application server when a new request is
	 * received, and forwards the request to the servlet support
	 * 
	 * @param req
	 *            the servlet request
	 * @param res
	 *            the servlet response
	 */
	public void service(final ServletRequest req, final ServletResponse res) throws ServletException {
		try {
			super.service(req, res);
		} catch (final IOException e) {
			String s = e.toString();
			// These two messages are matched as substrings of the exception text, so any change in
			// the wording from the image writer or the container sends them back to the
			// stack-trace branch.
			if (s.indexOf("reading encoded JPEG Stream") != -1 || s.indexOf("Connection reset by peer") != -1) {
				// Don't print the stack trace for these errors, only report them in verbose mode.
				if (isVerbose()) {
					System.err.println(s);
				}
			} else {
				// IOExceptions are never rethrown. The client only sees whatever was already
				// written to the response.
				e.printStackTrace();
			}
		}
	}
}
