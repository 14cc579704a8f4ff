/*
 * Describes the bean properties of the shadeable raster style. It adds an orientation descriptor
 * with an orientation editor after the descriptors inherited from the raster style bean info. Both
 * classes are looked up by name, and a lookup failure becomes `NoClassDefFoundError`.
 */
package ilog.views.maps.raster;

import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;
import ilog.views.maps.raster.datasource.IlvRasterStyleBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * The associated <code>IlvShadeableRasterStyleBeanInfo</code> bean info object.
 *
 * @see ilog.views.maps.raster.IlvShadeableRasterStyle
 */
public class IlvShadeableRasterStyleBeanInfo extends IlvRasterStyleBeanInfo {
    /**
     * Resolved during class initialisation, so if the style class is missing, this bean info class
     * cannot be initialised.
     */
    private static final Class styleClass = 
        classForName("ilog.views.maps.raster.IlvShadeableRasterStyle");

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor
                orientation = new PropertyDescriptor("orientation",
                                                     styleClass);
            // The editor class is looked up on first call and cached in a static field for later
            // calls.
            orientation.setPropertyEditorClass(orientationEditorClass != null? 
                orientationEditorClass:
                (orientationEditorClass =
                  classForName("ilog.views.maps.raster.IlvOrientationPropertyEditor")));

            PropertyDescriptor[] arr;
            if (IlvMapStyleBeanInfo.isAdvancedMode())
                arr = new PropertyDescriptor[]{orientation};
            else 
                arr = new PropertyDescriptor[]{ orientation};
            PropertyDescriptor[] superArr = super.getPropertyDescriptors();
            // Inherited descriptors come first; when the superclass returns null or none, only the
            // orientation descriptor is returned.
            if (superArr != null && superArr.length > 0) {
                PropertyDescriptor[] result = 
                    new PropertyDescriptor[arr.length + superArr.length];
                System.arraycopy(superArr, 0, result, 0, superArr.length);
                System.arraycopy(arr, 0, result, superArr.length, arr.length);
                arr = result;
            }
            return arr;
        } catch (IntrospectionException intrex) {
            // An introspection failure, for example no matching accessor for "orientation", is
            // rethrown as an `Error` carrying only its message text.
            throw new Error(intrex.toString());
        }
    }

    private static Class orientationEditorClass;

    static Class classForName(String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (Exception e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
