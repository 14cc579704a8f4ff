/*
 * Describes the scale control bean for bean-aware tools: a bean descriptor tagged with toolbar and
 * folder names, property descriptors taken over from the superclass's bean info, and an icon
 * chosen by icon kind. Icons are loaded from data files and fall back to the inherited icon when
 * none is found.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean information for the {@link IlvJMapScaleControl} class.
 */
public class IlvJMapScaleControlBeanInfo extends IlvBeanInfo
{

    private static final Class beanClass = IlvJMapScaleControl.class;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        return createBeanDescriptor(beanClass,
                                    new Object[] { "TOOLBAR", "JViews Maps",
                                                   "FOLDER", "JViews Maps"
                                    });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Returning null tells the bean introspector there is no additional bean info to merge.
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        BeanInfo BeanInfo = (BeanInfo) getSuperClassBeanInfo(beanClass)[0];
        PropertyDescriptor[] properties = BeanInfo.getPropertyDescriptors();
        // With no new descriptors, s2 is 0, so the result is a copy of the inherited descriptors;
        // for example, 5 inherited give an array of 5.
        PropertyDescriptor[] newProperties = null;
        int s1 = properties != null ? properties.length : 0;
        int s2 = newProperties != null ? newProperties.length : 0;
        PropertyDescriptor[] firstProperties = new PropertyDescriptor[s1 + s2];
        if (s1 > 0)
        {
            // Inherited descriptors are placed after any new ones, which would occupy indices 0 to
            // s2 - 1.
            System.arraycopy(properties, 0, firstProperties, s2, properties.length);
        }
        if (s2 > 0)
        {
            System.arraycopy(newProperties, 0, firstProperties, 0, newProperties.length);
        }
        return firstProperties;
    }

    public java.awt.Image getIcon(int iconKind)
    {
        java.awt.Image img = null;
        switch (iconKind)
        {
            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("data/IlvJMapScaleControlColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("data/IlvJMapScaleControlColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("data/IlvJMapScaleControlMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("data/IlvJMapScaleControlMono32.gif");
                break;
        }
        // An unknown icon kind or a failed load leaves img null, so the superclass icon is used.
        return img == null ? super.getIcon(iconKind) : img;
    }
}
