/*
 * Stand-in for the diagrammer framework's IlvMapStyleSheetRenderer, the style sheet renderer of
 * maps. The maps library only names it (IlvFacesDHTMLMapView registers it under the style sheet
 * renderer's alias), so it holds no member of its own.
 */
package ilog.views.sdm.renderer.maps;

import ilog.views.sdm.renderer.IlvStyleSheetRenderer;

public class IlvMapStyleSheetRenderer extends IlvStyleSheetRenderer {
}
