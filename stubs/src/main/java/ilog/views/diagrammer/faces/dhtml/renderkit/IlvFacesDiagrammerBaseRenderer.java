/*
 * Stand-in for the diagrammer framework's IlvFacesDiagrammerBaseRenderer, the base of its
 * renderers. The maps library only names it, so it holds no member of its own.
 */
package ilog.views.diagrammer.faces.dhtml.renderkit;

import ilog.views.faces.dhtml.renderkit.IlvDHTMLRenderer;

public class IlvFacesDiagrammerBaseRenderer extends IlvDHTMLRenderer {
}
