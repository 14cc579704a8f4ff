/*
 * Renders the map view on top of the diagrammer view renderer. When the data is a String ending in
 * ".ivl" that resolves to an absolute URL, it gets the map renderer of the diagrammer's SDM engine
 * by reflection. If there is none, it first installs a "Map:true" style sheet. It then gives the
 * renderer the URL, reloads the data and installs the image map area generator. Any other data, or
 * a failure along the way, goes to the diagrammer renderer. Before any load the grapher's layers
 * and map properties are cleared, and the client proxy is told to use the maps servlet class.
 */
package ilog.views.maps.faces.dhtml.renderkit;

import ilog.views.IlvGrapher;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.diagrammer.faces.dhtml.renderkit.IlvFacesDiagrammerBaseRenderer;
import ilog.views.diagrammer.faces.dhtml.renderkit.IlvFacesDiagrammerViewRenderer;
import ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerRendererUtil;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.internalutil.IlvResourceUtil;
import ilog.views.maps.faces.dhtml.component.IlvFacesDHTMLMapView;
import ilog.views.sdm.renderer.IlvSDMRenderer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Renderer for the MapView component
 */
public class IlvFacesMapViewRenderer 
  extends IlvFacesDiagrammerViewRenderer 
{
  private static Class rendererClass;

  // RENDERER TYPE
  public static String getRendererType()
  {
    return getFacesMapViewRendererClass().getName();
  }

  /**
   * Loads the class on first use and caches it, so the renderer type is this class's name.
   */
  private static Class getFacesMapViewRendererClass() {
    if (rendererClass == null) {
      rendererClass =
        IlvFacesMapViewRenderer.loadClass(
            "ilog.views.maps.faces.dhtml.renderkit.IlvFacesMapViewRenderer");
    }
    return rendererClass;
  }

  // Process the data into the diagrammer, loading .ivl map data through the map renderer
  protected boolean processData(FacesContext context, UIComponent component,
                                Object data)
    throws Exception
  {
    // Clear the previous map state
    final IlvFacesDHTMLDiagrammerView mapComponent =
      (IlvFacesDHTMLMapView) component;
    // The map state is cleared on every call, including for non-.ivl data, so old map layers and
    // properties are gone before super.processData runs.
    clearMapState(component);
    IlvDiagrammer dgm = mapComponent.getDiagrammer();
    // Adds the "thin-client" pseudo class. A null result leaves the engine's pseudo classes as
    // they are.
    final String[] pseudos =
      IlvFacesDiagrammerRendererUtil.addPseudo(dgm.getEngine().getPseudoClasses(), "thin-client");
    if (pseudos != null)
      dgm.getEngine().setPseudoClasses(pseudos);    
    if (data instanceof String && ((String)data).endsWith(".ivl")) {
      // Map data source
      String url = IlvResourceUtil.getAbsoluteURL((String)data);
      // If the path cannot be resolved to a URL, control falls through to super.processData.
      if (url != null) {
        URL url_obj = new URL(url);
        try {
          // Determine the map rendering engine
          Method m = Class.forName("ilog.views.sdm.renderer.maps.IlvMapRenderer")
            .getMethod("getInstance",  new Class[] {getSDMEngineClass()});
          IlvSDMRenderer mr = (IlvSDMRenderer)m.invoke(null, new Object[] {dgm.getEngine()});
          // A null renderer leads to one retry after installing the map style sheet. If the retry
          // is also null, control falls through to super.processData.
          if (mr == null) {
            // Map rendering engine is not installed yet -> let's try to create it
            dgm.getEngine().setStyleSheets(new String[] {"SDM{Map:true;}"},
                false,               // MustReloadData
                true                 // HasExplicitExpandedStyleSheets
                );
            mr = (IlvSDMRenderer)m.invoke(null, new Object[] {dgm.getEngine()});
          }
          if (mr != null) {
            String parameter = mr.getParameter();
            if (parameter == null || !parameter.equals(url_obj)) {
              // The renderer's parameter takes the URL's external form, and the data is reloaded
              // from it before the area generator is installed and the data is saved in the
              // session.
              mr.setParameter(url_obj.toExternalForm());
              // Load new data...
              dgm.getEngine().loadData();
              // Install the image map area generator
              installImageMapAreaGenerator(mapComponent);
              IlvFacesDiagrammerRendererUtil.saveDataInSession(mapComponent, data);
            }
            
            // Returning true here means super.processData is not called for map data.
            return true;
          }
        } catch (Exception e) {
          // Reflection or loading failures are printed and then handled like non-map data, through
          // super.processData.
          e.printStackTrace();
        }
      }
    }
    
    return super.processData(context, component, data);
  }

  // Remove previous map data, and allow to load any other kind of data
  protected void resetData(UIComponent component)
    throws Exception 
  {
    // Remove data from the previous state
    clearMapState(component);
    // Stores null as the session data after clearing, so no previous map data source is kept.
    IlvFacesDiagrammerRendererUtil.saveDataInSession(component, null);
  }

  private void clearMapState(UIComponent component)
    throws Exception 
  {
    // Remove data from the previous state
    IlvDiagrammer dgm =
      (IlvDiagrammer) component.getAttributes().get("diagrammer");
    dgm.setDataFile(null);
    dgm.setStyleSheet(null);
    IlvGrapher g = dgm.getEngine().getGrapher();
    // Layers are removed from the highest index down so the indices still to be removed do not
    // shift. With 3 layers, the loop removes 2, then 1, then 0.
    for (int i = g.getLayersCount() - 1; i >= 0; i--)
      g.removeLayer(i, false);
      
    // Each map-specific named property is dropped from the grapher so no map state from earlier
    // data remains.
    g.removeNamedProperty("__IlvMapLayerTreeProperty");
    g.removeNamedProperty("__IlvMapDataSourceProperty");
    g.removeNamedProperty("__IlvAreasOfInterest");

    g.removeNamedProperty("__IlvMapStyleControllerProperty");
    g.removeNamedProperty("__IlvMapLabelerProperty");
    g.removeNamedProperty("__IlvMapAnnotationProperty");
  }

  protected void emitJSCreation(FacesContext context,
                                UIComponent component) throws IOException
  {
    super.emitJSCreation(context, component);
    IlvDHTMLResponseWriter writer =
        new IlvDHTMLResponseWriter(context, component);
    // Appends a call on the client object. For a JavaScript reference "view1" this writes
    // view1.setServletClass("ilog.views.maps.servlet.IlvFacesMapsServlet");
    writer.write(IlvDHTMLUtil.getJSRef(component) +
      ".setServletClass(\"ilog.views.maps.servlet.IlvFacesMapsServlet\");");
  }

  // Tools for reflection
  protected static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().
                  initCause(e);
    }
  }
  
  private static Class sdmEngineClass;

  /**
   * Loads IlvSDMEngine on first use and caches it as the parameter type for the reflective
   * getInstance lookup.
   */
  protected static Class getSDMEngineClass() {
    if (sdmEngineClass == null)
      sdmEngineClass = 
        IlvFacesMapViewRenderer.loadClass("ilog.views.sdm.IlvSDMEngine");
    return sdmEngineClass;
  }
  
}
