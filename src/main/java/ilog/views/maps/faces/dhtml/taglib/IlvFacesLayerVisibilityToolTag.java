/*
 * JSP tag that creates a layer visibility tool component paired with the layer visibility tool
 * renderer. Its seven attributes are held as Strings through plain setters and getters, and
 * setProperties copies them onto the component under the names the renderer later decodes and
 * writes.
 */
package ilog.views.maps.faces.dhtml.taglib;

import ilog.views.faces.taglib.IlvBaseTag;
import ilog.views.maps.faces.component.IlvFacesLayerVisibilityTool;
import ilog.views.maps.faces.dhtml.renderkit.IlvFacesLayerVisibilityToolRenderer;

import javax.faces.component.UIComponent;

/**
 * The <code>IlvFacesLayerVisibilityToolTag</code> class is a JSF tag that knows how to create an IlvFacesLayerVisibilityTool component.
 */

public class IlvFacesLayerVisibilityToolTag
  extends IlvBaseTag
{

  public String getComponentType()
  {
    return IlvFacesLayerVisibilityTool.getComponentType();
  }

  public String getRendererType()
  {
    return IlvFacesLayerVisibilityToolRenderer.getRendererType();
  }
  
  protected void setProperties(UIComponent component)
  {
    // Base tag properties are applied first, then the tool's own attributes.
    super.setProperties(component);
    // These attribute names must match the ones the renderer uses: "viewId", "messageBoxId",
    // "style", "styleClass", "enabled", "title" and "message".
    setProperty(component, "viewId", getViewId());
    setProperty(component, "style", getStyle());
    setProperty(component, "styleClass", getStyleClass());
    setProperty(component, "messageBoxId", getMessageBoxId());
    setProperty(component, "enabled", getEnabled());
    setProperty(component, "title", getTitle());
    setProperty(component, "message", getMessage());
  }
  
  public String getViewId() {
    return viewId;
  }
  
  public void setViewId(String viewId) {
    this.viewId = viewId;
  }

  public String getStyle() {
    return style;
  }

  public String getStyleClass() {
    return styleClass;
  }

  public void setStyle(String style) {
    this.style = style;
  }
 
  public void setStyleClass(String styleClass) {
    this.styleClass = styleClass;
  }

  public String getMessageBoxId() {
    return messageBoxId;
  }

  public void setMessageBoxId(String messageBoxId) {
    this.messageBoxId = messageBoxId;
  }

  /**
   * "enabled" is kept as a String like every other attribute here.
   */
  public String getEnabled() {
    return enabled;
  }
  
  public void setEnabled(String enabled) {
    this.enabled = enabled;
  }
  
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getMessage() {
    return message;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }

  private String viewId;
  private String messageBoxId;
  private String style;
  private String styleClass;
  private String enabled;
  private String title;
  private String message;

}
