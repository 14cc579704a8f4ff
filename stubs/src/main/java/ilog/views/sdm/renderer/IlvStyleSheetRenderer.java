/*
 * Stand-in for the diagrammer framework's IlvStyleSheetRenderer, the renderer that applies style
 * sheets. The maps library only names it (IlvFacesDHTMLMapView registers the map style sheet
 * renderer under its alias), so it holds no member of its own.
 */
package ilog.views.sdm.renderer;

public class IlvStyleSheetRenderer extends IlvSDMRenderer {
}
