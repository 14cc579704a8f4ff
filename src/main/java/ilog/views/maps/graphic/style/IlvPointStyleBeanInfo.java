/*
 * Builds the JavaBeans property descriptors for the point style once, when the class loads, hands
 * them to IlvPropertyDescriptorManager, and merges them with the parent bean info's descriptors on
 * request. The static block makes one descriptor per style attribute name, attaches an editor
 * class to five of them, and registers size, type and foreground with a false flag and font, char
 * and image source with a true flag. It also makes the marker type control the visibility of char,
 * font and image source. getPropertyDescriptors picks the registered set by isAdvancedMode and
 * places the parent's descriptors first.
 */
package ilog.views.maps.graphic.style;

import ilog.views.maps.IlvMapUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A bean info class used to customize property settings for
 * the {@link IlvPointStyle IlvPointStyle} class.
 * @see ilog.views.maps.graphic.style.IlvPointStyle
 */
public class IlvPointStyleBeanInfo extends IlvMapStyleBeanInfo {
  /**
   * These fields are declared above the static block, so they are already set when it runs; a
   * class that cannot be found makes loading this bean info fail with NoClassDefFoundError.
   */
  private static final Class beanClass =
      classForName("ilog.views.maps.graphic.style.IlvPointStyle");
  static Class paintEditorClass =
      classForName("ilog.views.util.beans.editor.IlvPaintPropertyEditor");
  static Class markerEditorClass =
      classForName("ilog.views.maps.beans.editor.IlvMarkerEditor");
  static Class fontEditorClass =
      classForName("ilog.views.util.beans.editor.IlvFontPropertyEditor");
  static Class charEditorClass =
      classForName("ilog.views.util.beans.editor.IlvCharPropertyEditor");
  static Class fileEditorClass =
      classForName("ilog.views.maps.datasource.IlvFilePropertyEditor");

  static {
    try {
      PropertyDescriptor foreground =
          new PropertyDescriptor(IlvPointStyle.FOREGROUND, beanClass);
      foreground.setPropertyEditorClass(paintEditorClass);
      PropertyDescriptor markerSize =
          new PropertyDescriptor(IlvPointStyle.MARKER_SIZE, beanClass);
      PropertyDescriptor markerType =
          new PropertyDescriptor(IlvPointStyle.MARKER_TYPE, beanClass);
      markerType.setPropertyEditorClass(markerEditorClass);
      PropertyDescriptor markerFont =
          new PropertyDescriptor(IlvPointStyle.MARKER_FONT, beanClass);
      markerFont.setPropertyEditorClass(fontEditorClass);
      PropertyDescriptor markerChar =
          new PropertyDescriptor(IlvPointStyle.MARKER_CHAR, beanClass);
      markerChar.setPropertyEditorClass(charEditorClass);
      PropertyDescriptor markerImageSource =
	new PropertyDescriptor(IlvPointStyle.MARKER_IMAGE_SOURCE, beanClass);
      markerImageSource.setPropertyEditorClass(fileEditorClass);
      // The third argument is the same flag that getPropertyDescriptors later passes from
      // isAdvancedMode.
      IlvPropertyDescriptorManager.registerPropertyDescriptor(beanClass, 
							      foreground, 
							      false);
      IlvPropertyDescriptorManager.registerPropertyDescriptor(beanClass, 
							      markerSize, 
							      false);
      IlvPropertyDescriptorManager.registerPropertyDescriptor(beanClass, 
							      markerType, 
							      false);
      IlvPropertyDescriptorManager.registerPropertyDescriptor(beanClass, 
							      markerFont, 
							      true);
      IlvPropertyDescriptorManager.registerPropertyDescriptor(beanClass, 
							      markerChar, 
							      true);
      IlvPropertyDescriptorManager.registerPropertyDescriptor(beanClass, 
							      markerImageSource,
							      true);
      // Each dependency links the marker type descriptor, a dependent descriptor and a label read
      // for the marker editor class; the character label governs both char and font.
      String useImage = IlvMapUtil.getString(markerEditorClass, 
					     "IlvMarkerEditor.image");
      IlvPropertyDescriptorManager.addDependency(
	beanClass, 
	new IlvPropertyDescriptorManager.ShowHideDependency(markerType, markerImageSource, useImage));
      String useChar = IlvMapUtil.getString(markerEditorClass, 
					    "IlvMarkerEditor.character");
      IlvPropertyDescriptorManager.addDependency(
	beanClass, 
	new IlvPropertyDescriptorManager.ShowHideDependency(markerType, markerChar, useChar));
      IlvPropertyDescriptorManager.addDependency(
	beanClass, 
	new IlvPropertyDescriptorManager.ShowHideDependency(markerType, markerFont, useChar));
    } catch (IntrospectionException e) {
      // An exception from any constructor above skips every registration and dependency that comes
      // after it.
      e.printStackTrace();
    }
  }

  /**
   * Returns the property descriptors.
   */
  public PropertyDescriptor [] getPropertyDescriptors() {
    PropertyDescriptor[] pds;
    if (isAdvancedMode())
      pds = IlvPropertyDescriptorManager.getPropertyDescriptors(beanClass, true);
    else
      pds = IlvPropertyDescriptorManager.getPropertyDescriptors(beanClass, false);
    PropertyDescriptor[] superPds = super.getPropertyDescriptors();
    // A null or empty parent result returns the own array unchanged; otherwise, for example, 3
    // parent and 6 own descriptors give an array of 9, parent ones first.
    if (superPds != null && superPds.length > 0) {
      PropertyDescriptor[] allPd = 
	new PropertyDescriptor[superPds.length + pds.length];
      System.arraycopy(superPds, 0, allPd, 0, superPds.length);
      System.arraycopy(pds, 0, allPd, superPds.length, pds.length);
      pds = allPd;
    }
    return pds; 
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // initCause keeps the ClassNotFoundException as the cause, and the cast is needed because
      // initCause returns Throwable.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
