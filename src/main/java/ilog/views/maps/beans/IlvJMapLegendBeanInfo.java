/*
 * Supplies design-time bean information for the map legend component: a bean descriptor with
 * description and palette tags, the property descriptors, and icons. The legend class is loaded by
 * name once, when this class is initialized, and kept in a static cache. If that class cannot be
 * found, the result is a NoClassDefFoundError.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * This class represents the additional information about the JMapLegend bean
 */
public class IlvJMapLegendBeanInfo
    extends IlvBeanInfo {

    // Cached beanClass
    private static final Class beanClass =
        IlvJMapLegendBeanInfo.cachedBeanClass == null
        ? (IlvJMapLegendBeanInfo.cachedBeanClass = loadClass("ilog.views.maps.beans.IlvJMapLegend"))
        : IlvJMapLegendBeanInfo.cachedBeanClass;

    /**
     * Flat key/value pairs: each tag name is followed by its value.
     */
    public BeanDescriptor getBeanDescriptor() {
        Object[] tagBDesc =  {
            "shortDescription",      "A component to display map legend.",
            "isContainer", Boolean.FALSE,
            "TOOLBAR",               "JViews Maps",
            "FOLDER",                "JViews Maps"
        };
        return createBeanDescriptor(beanClass, tagBDesc);
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        // Null here means there is no additional bean info.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {

        // Takes the first bean info returned for the superclass and reads its property
        // descriptors.
        PropertyDescriptor[] sDescs =
            IlvBeanInfo.getSuperClassBeanInfo(beanClass)[0].
                getPropertyDescriptors();
        // A null superclass list is treated as empty, so only the four legend properties remain.
        int len = (sDescs != null) ? sDescs.length : 0;

        PropertyDescriptor[] descriptors =
          { // view
            createPropertyDescriptor(beanClass, "view", null),
            // editable
            createPropertyDescriptor(beanClass, "editable", null),
            // filteredText
            createPropertyDescriptor(beanClass, "filteredText", null),
            // unnamedLayerText
            createPropertyDescriptor(beanClass, "unnamedLayerText", null)
          };

        PropertyDescriptor[] props =
            new PropertyDescriptor[len + descriptors.length];
        if (len > 0) {
            // The four legend properties fill indices 0 to 3, and the superclass properties follow
            // from index 4. With 10 inherited descriptors, for example, props has 14 entries.
            System.arraycopy(sDescs, 0, props, descriptors.length, len);
        }
        if (descriptors.length > 0) {
            System.arraycopy(descriptors, 0, props, 0, descriptors.length);
        }

        return props;
    }

    public Image getIcon(int kind) {
        Image image = null;
        switch (kind) {
        case BeanInfo.ICON_COLOR_16x16:
            image = loadImage("data/IlvJMapLegendColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:
            image = loadImage("data/IlvJMapLegendColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16:
            image = loadImage("data/IlvJMapLegendMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32:
            image = loadImage("data/IlvJMapLegendMono32.gif");
            break;
        }
        // For an unknown icon kind, or when no image is obtained, the superclass icon is used.
        return image == null ? super.getIcon(kind) : image;
    }

    /**
     * Static initializers run in textual order, so this field is still null when beanClass is
     * initialized, and that first initialization does the load.
     */
    static Class cachedBeanClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
