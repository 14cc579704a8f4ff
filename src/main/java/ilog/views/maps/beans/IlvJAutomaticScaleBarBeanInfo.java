/*
 * Describes the IlvJAutomaticScaleBar bean to bean tools. At class initialization the bean class
 * is loaded once, and a missing class is raised as NoClassDefFoundError. The bean descriptor gets
 * TOOLBAR and FOLDER attributes, and the property list is the superclass bean info's descriptors
 * with no extra entries. Icons are gif files chosen by icon kind, with the superclass icon used as
 * a fallback.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The BeanInfo class for the IlvJAutomaticScaleBar bean.
 */
public class IlvJAutomaticScaleBarBeanInfo extends IlvBeanInfo {

    /**
     * beanClassCache starts null, so loadClass runs here once and the same Class ends up in both
     * fields; every later method reads beanClass.
     */
    private static final Class beanClass
        = IlvJAutomaticScaleBarBeanInfo.beanClassCache == null? IlvJAutomaticScaleBarBeanInfo.beanClassCache = loadClass("ilog.views.maps.beans.IlvJAutomaticScaleBar")
                                                                     : IlvJAutomaticScaleBarBeanInfo.beanClassCache;
    static Class beanClassCache;

    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass,
                                    new Object[]{
                                        "TOOLBAR", "JViews Maps",
                                        "FOLDER", "JViews Maps"
                                    }
                                    );
    }
    public BeanInfo[]         getAdditionalBeanInfo() {
        return null;
    }
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Takes the first entry returned for the superclass and treats its descriptor array as
        // possibly null, in which case superLength is zero.
        PropertyDescriptor superPds[] = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superLength = (superPds != null) ? superPds.length : 0;
        // No own properties are declared, so the array built below is just a copy of the
        // superclass descriptors; for example, 7 superclass descriptors give a 7-slot array.
        final PropertyDescriptor pds[] = {};
        PropertyDescriptor descrs[] = new PropertyDescriptor[superLength + pds.length];
        if (superLength > 0) {
            // Superclass descriptors go after the own ones, at offset pds.length, so declared
            // properties always come first.
            System.arraycopy(superPds, 0, descrs, pds.length, superLength);
        }
        if (pds.length > 0) {
            System.arraycopy(pds, 0, descrs, 0, pds.length);
        }
        return descrs;
    }
    public java.awt.Image     getIcon(int iconKind) {
        java.awt.Image img = null;
        switch(iconKind) {
        case BeanInfo.ICON_COLOR_16x16 :
            img = loadImage("data/IlvJAutomaticScaleBarColor16.gif");
        break;
        case BeanInfo.ICON_COLOR_32x32 :
            img = loadImage("data/IlvJAutomaticScaleBarColor32.gif");
        break;
        case BeanInfo.ICON_MONO_16x16 :
            img = loadImage("data/IlvJAutomaticScaleBarMono16.gif");
        break;
        case BeanInfo.ICON_MONO_32x32 :
            img = loadImage("data/IlvJAutomaticScaleBarMono32.gif");
        break;
    }
    // An icon kind outside the four cases, or a loadImage call that yields null, falls back to the
    // superclass icon.
    return img == null ? super.getIcon(iconKind) : img ;
}

    /**
     * ClassNotFoundException is checked and cannot escape the static initializer above, so it is
     * wrapped as the cause of an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try{
            return Class.forName(name);
        }catch(ClassNotFoundException s){
            NoClassDefFoundError e = new NoClassDefFoundError();
            e.initCause(s); throw e;
        }
    }
}
