/*
 * Describes the overview bean to JavaBeans builder tools. The bean class is resolved once, when
 * this class initializes, and each descriptor and icon is built from it. getPropertyDescriptors
 * puts the locally declared properties ahead of those reported for the bean's superclass. getIcon
 * picks one of four GIF resources and falls back to the inherited icon. Editor classes are looked
 * up by name through loadClass the first time they are needed and kept in static fields.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class IlvJOverviewBeanInfo extends IlvBeanInfo {

   /**
    * Runs during class initialization, while cachedOverviewClass still holds its default null, so
    * the class is loaded here and stored in both fields; a missing class surfaces as
    * NoClassDefFoundError from loadClass.
    */
   private static final Class overviewBeanClass = IlvJOverviewBeanInfo.cachedOverviewClass == null
       ? (IlvJOverviewBeanInfo.cachedOverviewClass = loadClass("ilog.views.maps.beans.IlvJOverview"))
       : IlvJOverviewBeanInfo.cachedOverviewClass;
   static Class drawingStyleEditorClass;
   static Class cachedOverviewClass;

   public BeanDescriptor getBeanDescriptor() {
      // The array alternates attribute names and values: four pairs, including a false isContainer
      // flag and the builder palette placement.
      return this.createBeanDescriptor(
          overviewBeanClass,
          new Object[]{
              "shortDescription", "An overview of a manager view", "isContainer", Boolean.FALSE, "TOOLBAR", "JViews Maps", "FOLDER", "JViews Maps"
          }
      );
   }

   public BeanInfo[] getAdditionalBeanInfo() {
      // Under the java.beans BeanInfo contract, returning null means no additional BeanInfo
      // objects apply.
      return null;
   }

   public PropertyDescriptor[] getPropertyDescriptors() {
      BeanInfo[] superClassBI = getSuperClassBeanInfo(overviewBeanClass);
      // Reads element 0 of the superclass BeanInfo array, so that array must not be empty; a null
      // descriptor array is counted as zero entries.
      PropertyDescriptor[] superClassPd = superClassBI[0].getPropertyDescriptors();
      int superCount = superClassPd != null ? superClassPd.length : 0;
      PropertyDescriptor[] specificBeanDescriptors = new PropertyDescriptor[]{
          this.createPropertyDescriptor(overviewBeanClass, "autoTranslating", null),
          this.createPropertyDescriptor(overviewBeanClass, "autoZoomConstrained", null),
          this.createPropertyDescriptor(overviewBeanClass, "autoZooming", null),
          this.createPropertyDescriptor(overviewBeanClass, "boundedByView", null),
          this.createPropertyDescriptor(overviewBeanClass, "resizingAllowed", null),
          this.createPropertyDescriptor(overviewBeanClass, "lineWidth", null),
          this.createPropertyDescriptor(overviewBeanClass, "resizeHandleSize", null),
          this.createPropertyDescriptor(
              overviewBeanClass,
              "drawingStyle",
              new Object[]{
                  "propertyEditorClass",
                  drawingStyleEditorClass == null
                  ? (drawingStyleEditorClass = loadClass("ilog.views.maps.beans.editor.OverviewDrawingStyleEditor"))
                  : drawingStyleEditorClass
              }
          ),
          this.createPropertyDescriptor(overviewBeanClass, "view", null),
          this.createPropertyDescriptor(overviewBeanClass, "view", null)
      };
      int specificCount = specificBeanDescriptors.length;
      int total = superCount + specificCount;
      // Example: with 4 superclass descriptors and 10 specific ones, result has 14 slots, with the
      // specific ones at 0–9 and the superclass ones at 10–13.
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
            img = this.loadImage("data/IlvJOverviewColor16.gif");
            break;
         case BeanInfo.ICON_COLOR_32x32:
            img = this.loadImage("data/IlvJOverviewColor32.gif");
            break;
         case BeanInfo.ICON_MONO_16x16:
            img = this.loadImage("data/IlvJOverviewMono16.gif");
            break;
         case BeanInfo.ICON_MONO_32x32:
            img = this.loadImage("data/IlvJOverviewMono32.gif");
      }

      // Any kind outside the four cases, or a resource that loads as null, gets the inherited icon
      // instead.
      return img == null ? super.getIcon(iconKind) : img;
   }

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // Turns the checked exception into an error that keeps it as the cause, so the static
         // field initializers and ternaries above need no try block.
         throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
      }
   }
}
