/*
 * Renders the layer visibility tool. On decode it copies the view id, message box id, message,
 * title and enabled values from the request back onto the component. On encode it loads the tool's
 * script and writes an empty div whose id is the component's JavaScript reference plus "_layers".
 * It then writes one script section that creates the client proxy bound to that div, sets the
 * proxy's properties, and emits the onload handler and resolved dependencies. The script
 * descriptor is built on the view helper renderer's descriptor.
 */
package ilog.views.maps.faces.dhtml.renderkit;

import ilog.views.faces.component.IlvViewHelper;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLDecoder;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLRenderer;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLViewHelperRenderer;
import ilog.views.faces.dhtml.renderkit.IlvDependencyManager;
import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.faces.dhtml.renderkit.IlvScriptManager;

import java.beans.Beans;
import java.io.IOException;
import java.io.Writer;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvFacesLayerVisibilityToolRenderer
  extends IlvDHTMLRenderer
{
  /**
   * Named after the client class, this descriptor adds the IlvFacesLayerVisibilityTool.js resource
   * from "maps" whenever scripts are loaded.
   */
  public static final IlvScriptDescriptor
    lvscriptDescriptor =
    new IlvScriptDescriptor("IlvFacesLayerVisibilityTool",
                            IlvDHTMLViewHelperRenderer.scriptDescriptor)
    {
      public void addScriptsToLoad(IlvScriptManager scriptMgr,
                                   Writer out)
      {
        scriptMgr.addScript(out,
                            getJSResource("maps",
                                          "IlvFacesLayerVisibilityTool.js"
                                          )
                            );
      }
    };
  public IlvScriptDescriptor getScriptDescriptor() {
    return lvscriptDescriptor;
  }

  // RENDERER TYPE
  public static String getRendererType()
  {
    return getRendererClass().getName();
  }

  private static Class rendererClass;
  /**
   * Loads the class on first call and then returns the cached class, so the renderer type is the
   * class's own name.
   */
  private static Class getRendererClass() {
    if (rendererClass == null)
      rendererClass =
        IlvFacesLayerVisibilityToolRenderer.loadClass(
            "ilog.views.maps.faces.dhtml.renderkit.IlvFacesLayerVisibilityToolRenderer");
    return rendererClass;    
  }


  // DECODE
  public void decode(FacesContext context, UIComponent component)
  {
    super.decode(context, component);
    IlvDHTMLDecoder decoder = new IlvDHTMLDecoder(
      this.getParameterMap(context, component), component);
    // The ids are decoded as dependency properties because they refer to other components, while
    // message, title and enabled are plain strings.
    decoder.decodeDependencyProperty("viewId");
    decoder.decodeDependencyProperty("messageBoxId");
    decoder.decodeStringProperty("message");
    decoder.decodeStringProperty("title");
    decoder.decodeStringProperty("enabled");    
  }
    

  protected void resolveDependencies(UIComponent component, IlvDependencyManager manager)
  {
    // Each dependency is resolved twice, once from its literal id and once from a value binding.
    // The cast requires the component to implement IlvViewHelper.
    this.resolveDependency(component, "view", ((IlvViewHelper)component).getViewId(), manager );
    this.resolveDependency(component, "messageBox", (String) component.getAttributes().get("messageBoxId"), manager);
    this.resolveVBDependency(component, "view", "viewId", manager);
    this.resolveVBDependency(component, "messageBox", "messageBoxId", manager);
  }
  protected void emitJSSetProperties(FacesContext context,
                                           UIComponent component) throws IOException
  {
    // "view" and "messageBox" must be the same names used in resolveDependencies. "enabled" is
    // written with writeJSProperty rather than as a quoted string.
    super.emitJSSetProperties(context, component);
    IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);
    writer.writeJSStringProperty("title");
    writer.writeJSStringProperty("message");
    writer.writeJSDependencyProperty("view");
    writer.writeJSDependencyProperty("messageBox");
    writer.writeJSStringProperty("style");
    writer.writeJSStringProperty("styleClass");
    writer.writeJSProperty("enabled");
  }

  // LAYER RENDERER HELPERS

  protected void emitJSCreation(FacesContext context,
                          UIComponent component) throws IOException
  {
    IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);
    // The only constructor argument is the id of the div written in encodeEnd, and both places
    // build it through getLayersElementId so they stay in step.
    writer.writeJSProxyCreation("IlvFacesLayerVisibilityTool", new Object[] {getLayersElementId(component)});
}

  private String getLayersElementId(UIComponent component) {
    String accessor = IlvDHTMLUtil.getJSRef(component);
    // For example, a component whose JavaScript reference is "lvt" gets the div id "lvt_layers".
    return accessor + "_layers";
  }

  public void encodeEnd(FacesContext context, UIComponent component) throws IOException
  {
    super.encodeEnd(context, component);
    IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);
    // At design time only the output of super.encodeEnd is produced, with no scripts, div or
    // JavaScript.
    if (Beans.isDesignTime())
      return;
    
    emitScriptsLoad(writer.getSupport());

    // add a div to host the layers
    final String layers_div= "<div id='" + getLayersElementId(component) + "'></div>";
    writer.write(layers_div);
    writer.startScriptSection();
    // The proxy is created first so that the property setters and the onload handler that follow
    // have an object to act on.
    emitJSCreation(context, component);
    emitJSSetProperties(context, component);
    emitOnLoadHandler(context, component);
    emitResolvedDependencies(writer.getSupport());
    writer.endScriptSection();
  }
  // Tools for reflection
  protected static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException e)
    {
      // Wraps ClassNotFoundException in an unchecked NoClassDefFoundError, keeping the original as
      // its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().
                  initCause(e);
    }
  }
  
}
