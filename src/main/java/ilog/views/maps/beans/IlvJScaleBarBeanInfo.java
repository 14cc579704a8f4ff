/*
 * Describes the scale bar Swing component to JavaBeans builder tools. The component class is
 * resolved once during class initialization, and the bean descriptor, property descriptors and
 * icons are all built on it. getPropertyDescriptors lists eleven component properties ahead of the
 * superclass's descriptors and attaches editor classes to the style property and the two unit
 * properties. Those editor classes are resolved by name on first use and cached in static fields.
 * getIcon maps the four standard icon kinds to GIF resources and defers to the inherited
 * implementation otherwise.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class IlvJScaleBarBeanInfo extends IlvBeanInfo {

   /**
    * Evaluated at class initialization, while cachedScaleBarClass is still null, so the component
    * class is loaded here and kept in both fields; if it cannot be found, loadClass throws
    * NoClassDefFoundError.
    */
   private static final Class scaleBarBeanClass = IlvJScaleBarBeanInfo.cachedScaleBarClass == null
       ? (IlvJScaleBarBeanInfo.cachedScaleBarClass = loadClass("ilog.views.maps.beans.IlvJScaleBar"))
       : IlvJScaleBarBeanInfo.cachedScaleBarClass;
   static Class scaleStyleEditorClass;
   /**
    * Shared by the nearUnit and farUnit descriptors: nearUnit is built first and loads the editor,
    * and farUnit then reuses the cached class.
    */
   static Class linearUnitEditorClass;
   static Class cachedScaleBarClass;

   public BeanDescriptor getBeanDescriptor() {
      return this.createBeanDescriptor(
          scaleBarBeanClass,
          new Object[]{"shortDescription", "A Swing component to display the scale of the view", "TOOLBAR", "JViews Maps", "FOLDER", "JViews Maps"}
      );
   }

   public BeanInfo[] getAdditionalBeanInfo() {
      // A null result tells the JavaBeans introspector that there are no additional BeanInfo
      // objects to merge.
      return null;
   }

   public PropertyDescriptor[] getPropertyDescriptors() {
      BeanInfo[] superClassBI = getSuperClassBeanInfo(scaleBarBeanClass);
      // Element 0 of the superclass BeanInfo array is read unchecked, so that array must hold at
      // least one entry; a null descriptor array counts as zero.
      PropertyDescriptor[] superClassPd = superClassBI[0].getPropertyDescriptors();
      int superCount = superClassPd != null ? superClassPd.length : 0;
      // Each entry names a property of the component; where the third argument is not null, it
      // supplies name/value attributes, here the property editor class.
      PropertyDescriptor[] specificBeanDescriptors = new PropertyDescriptor[]{
          this.createPropertyDescriptor(scaleBarBeanClass, "view", null),
          this.createPropertyDescriptor(
              scaleBarBeanClass,
              "scaleStyle",
              new Object[]{
                  "propertyEditorClass",
                  scaleStyleEditorClass == null ? (scaleStyleEditorClass = loadClass("ilog.views.maps.beans.editor.ScaleStyleEditor")) : scaleStyleEditorClass
              }
          ),
          this.createPropertyDescriptor(scaleBarBeanClass, "marginWidth", null),
          this.createPropertyDescriptor(scaleBarBeanClass, "marginHeight", null),
          this.createPropertyDescriptor(scaleBarBeanClass, "textSpacing", null),
          this.createPropertyDescriptor(scaleBarBeanClass, "scaleHeight", null),
          this.createPropertyDescriptor(scaleBarBeanClass, "alternateScaleColor", null),
          this.createPropertyDescriptor(scaleBarBeanClass, "farLimit", null),
          this.createPropertyDescriptor(
              scaleBarBeanClass,
              "nearUnit",
              new Object[]{
                  "propertyEditorClass",
                  linearUnitEditorClass == null ? (linearUnitEditorClass = loadClass("ilog.views.maps.beans.editor.LinearUnitEditor")) : linearUnitEditorClass
              }
          ),
          this.createPropertyDescriptor(
              scaleBarBeanClass,
              "farUnit",
              new Object[]{
                  "propertyEditorClass",
                  linearUnitEditorClass == null ? (linearUnitEditorClass = loadClass("ilog.views.maps.beans.editor.LinearUnitEditor")) : linearUnitEditorClass
              }
          ),
          this.createPropertyDescriptor(scaleBarBeanClass, "graphic", null)
      };
      int specificCount = specificBeanDescriptors.length;
      int total = superCount + specificCount;
      // Example: with 20 superclass descriptors and these 11, total is 31; the specific
      // descriptors fill slots 0–10 and the superclass ones fill 11–30.
      PropertyDescriptor[] result = new PropertyDescriptor[total];
      // specific descriptors first, then those of the superclass
      if (superCount > 0) {
         System.arraycopy(superClassPd, 0, result, specificCount, superCount);
      }

      if (specificCount > 0) {
         System.arraycopy(specificBeanDescriptors, 0, result, 0, specificCount);
      }

      return result;
   }

   public Image getIcon(int iconKind) {
      Image img = null;
      switch (iconKind) {
         case BeanInfo.ICON_COLOR_16x16:
            img = this.loadImage("data/IlvJScaleBarColor16.gif");
            break;
         case BeanInfo.ICON_COLOR_32x32:
            img = this.loadImage("data/IlvJScaleBarColor32.gif");
            break;
         case BeanInfo.ICON_MONO_16x16:
            img = this.loadImage("data/IlvJScaleBarMono16.gif");
            break;
         case BeanInfo.ICON_MONO_32x32:
            img = this.loadImage("data/IlvJScaleBarMono32.gif");
      }

      // Falls back to the inherited icon for any other icon kind, or when the chosen resource
      // loads as null.
      return img == null ? super.getIcon(iconKind) : img;
   }

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // Rethrows the checked exception as an error with the original as its cause, so the lazy
         // lookups above can run inside field initializers and expressions.
         throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
      }
   }
}
