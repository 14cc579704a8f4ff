/*
 * JSP tag for the map view that keeps the diagrammer view tag's attribute handling but reports the
 * map view component type and the map view renderer type.
 */
package ilog.views.maps.faces.dhtml.taglib;

import ilog.views.diagrammer.faces.dhtml.taglib.IlvFacesDiagrammerViewTag;
import ilog.views.maps.faces.dhtml.component.IlvFacesDHTMLMapView;
import ilog.views.maps.faces.dhtml.renderkit.IlvFacesMapViewRenderer;

/**
 * Tag for the JSF component
 */
public class IlvFacesMapViewTag
  extends IlvFacesDiagrammerViewTag
{

  public String getComponentType()
  {
    return IlvFacesDHTMLMapView.getComponentType();
  }

  public String getRendererType()
  {
    return IlvFacesMapViewRenderer.getRendererType();
  }

}
