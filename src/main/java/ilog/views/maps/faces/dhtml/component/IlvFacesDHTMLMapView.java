/*
 * Map view JSF component that reuses the diagrammer view. When the class is first initialized, it
 * registers the map style sheet renderer under the alias that the standard style sheet renderer
 * already has. Class objects are loaded by name on first use and cached in static fields, and the
 * component family and the component type are both the map view class name.
 */
package ilog.views.maps.faces.dhtml.component;

import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.sdm.renderer.IlvRendererUtil;

/*
  Map view component for JSF applications
*/
public class IlvFacesDHTMLMapView extends IlvFacesDHTMLDiagrammerView
{
  // Register the Map Stylesheet Renderer under the alias of the Stylesheet Renderer
  static {
    // If the map renderer class cannot be loaded, the exception is only printed and class
    // initialization still completes, just without the alias.
    try {
      Class rendererClass =
        Class.forName("ilog.views.sdm.renderer.maps.IlvMapStyleSheetRenderer");
      // This runs before the static field declarations below, but those fields have no
      // initializers, so the class cached here is not reset afterwards.
      IlvRendererUtil.addRendererAlias(IlvRendererUtil.getRendererAlias(
          getStyleSheetRendererClass().getName()),
          rendererClass.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
  public String getFamily() { 
    return getComponentType(); 
  }

  public static String getComponentType() { 
    return getMapViewClass().getName();
  }

  // Classes variables
  private static Class styleSheetRendererClass;
  private static Class mapViewClass;

  protected static Class getStyleSheetRendererClass() {
    if (styleSheetRendererClass == null)
      styleSheetRendererClass = 
        loadClass("ilog.views.sdm.renderer.IlvStyleSheetRenderer");
    return styleSheetRendererClass;
  }

  protected static Class getMapViewClass() {
    if (mapViewClass == null)
      mapViewClass =
        loadClass("ilog.views.maps.faces.dhtml.component.IlvFacesDHTMLMapView");
    return mapViewClass;
  }

  // Tools for reflection
  protected static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().
                  initCause(e);
    }
  }
}
