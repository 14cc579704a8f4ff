/*
 * Describes the raster style's properties to JavaBeans tools: getPropertyDescriptors builds
 * descriptors for the style's color model, brightness, saturation and contrast, gives each a
 * custom editor class, and appends them after the descriptors from the base style bean info. Bean
 * and editor classes are loaded by name through classForName.
 */
package ilog.views.maps.raster.datasource;

import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Bean info for a style
 * 
 * @see IlvRasterStyle
 */
public class IlvRasterStyleBeanInfo
  extends IlvMapStyleBeanInfo {

  /**
   * Loaded once when this class is initialized, so a missing style class fails at that point
   * rather than on first use.
   */
  private static final Class beanClass = classForName("ilog.views.maps.raster.datasource.IlvRasterStyle");

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      PropertyDescriptor colorModel = new PropertyDescriptor(
        IlvRasterStyle.COLORMODEL,
        beanClass);
      //Color model editor
      colorModel.setPropertyEditorClass(colorModelEditorClass == null
          ? (colorModelEditorClass = classForName("ilog.views.maps.beans.editor.IlvColorModelPropertyEditor"))
          : colorModelEditorClass);

      // The percent editor class is looked up on first need and cached in the static field;
      // saturation and contrast then reuse it.
      PropertyDescriptor brightness = new PropertyDescriptor(
        IlvRasterStyle.BRIGHTNESS,
        beanClass);
      //Percent editor for brightness
      brightness.setPropertyEditorClass(percentEditorClass == null
          ? (percentEditorClass = classForName("ilog.views.maps.beans.editor.IlvPercentPropertyEditor"))
          : percentEditorClass);

      PropertyDescriptor saturation = new PropertyDescriptor(
        IlvRasterStyle.SATURATION,
        beanClass);
      //Percent editor for saturation
      saturation.setPropertyEditorClass(percentEditorClass == null
          ? (percentEditorClass = classForName("ilog.views.maps.beans.editor.IlvPercentPropertyEditor"))
          : percentEditorClass);

      PropertyDescriptor contrast = new PropertyDescriptor(
        IlvRasterStyle.CONTRAST,
        beanClass);
      //Percent editor for contrast
      contrast.setPropertyEditorClass(percentEditorClass == null
          ? (percentEditorClass = classForName("ilog.views.maps.beans.editor.IlvPercentPropertyEditor"))
          : percentEditorClass);

      PropertyDescriptor[] rt;
      // Only advanced mode exposes the color model, placed first; otherwise three descriptors are
      // returned.
      if (isAdvancedMode()) {
        rt = new PropertyDescriptor[] {colorModel, brightness, saturation,
        contrast,};
      } else {
        rt = new PropertyDescriptor[] {brightness, saturation, contrast,};
      }
      // Inherited descriptors come first, then these. For example, 5 inherited plus 3 in basic
      // mode give an array of 8, with these at indexes 5 to 7; a null or empty inherited array
      // leaves rt alone.
      PropertyDescriptor[] superRt = super.getPropertyDescriptors();
      if (superRt != null && superRt.length > 0) {
        PropertyDescriptor[] newsRt = new PropertyDescriptor[rt.length
            + superRt.length];
        System.arraycopy(superRt, 0, newsRt, 0, superRt.length);
        System.arraycopy(rt, 0, newsRt, superRt.length, rt.length);
        rt = newsRt;
      }
      return rt;
    } catch (IntrospectionException e) {
      // PropertyDescriptor throws IntrospectionException when it cannot find the property's
      // accessor methods on beanClass.
      throw new Error(e.toString());
    }
  }

  static Class colorModelEditorClass;
  static Class percentEditorClass;
  
  static Class classForName(String name) {
    Class cls = null;
    try {
      cls = Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
    return cls;
  }
}
