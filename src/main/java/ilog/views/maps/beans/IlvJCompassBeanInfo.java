/*
 * Describes the IlvJCompass bean to bean tools. The bean class is loaded into a static field
 * during class initialization, and the bean descriptor carries a short description plus TOOLBAR
 * and FOLDER attributes. The property list puts nine compass properties first (the view, six
 * colors and two needle styles), followed by everything the superclass bean info reports. Both
 * needle-style properties share one lazily loaded property editor class. Icons are gif files
 * picked by icon kind, falling back to the superclass icon.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The BeanInfo class for the IlvJCompass bean.
 */
public class IlvJCompassBeanInfo extends IlvBeanInfo {

    /**
     * On first initialization beanClassCache is null, so loadClass stores the IlvJCompass class in
     * both fields; a missing class fails class loading with NoClassDefFoundError.
     */
    private static final Class beanClass
        = IlvJCompassBeanInfo.beanClassCache == null? IlvJCompassBeanInfo.beanClassCache = loadClass("ilog.views.maps.beans.IlvJCompass")
                                                                     : IlvJCompassBeanInfo.beanClassCache;
    /**
     * Editor class for the needle-style properties, loaded on first use inside
     * getPropertyDescriptors and then reused by the second descriptor and by later calls.
     */
    static Class editorClass;
    static Class beanClassCache;

    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass,
                                    new Object[]{
                                        "shortDescription", "A component to display the north of the map.",
                                        "TOOLBAR", "JViews Maps",
                                        "FOLDER", "JViews Maps"
                                    }
                                    );
    }
    public BeanInfo[]         getAdditionalBeanInfo() {
        return null;
    }
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The superclass descriptor array may be null, which is counted as zero entries.
        PropertyDescriptor superPds[] = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superLength = (superPds != null) ? superPds.length : 0;
        // Each name must match a getter/setter pair on IlvJCompass, such as setView/getView or
        // setCartographicNeedleStyle/getCartographicNeedleStyle. Only the two needle-style entries
        // carry extra attributes.
        final PropertyDescriptor pds[] = {
            createPropertyDescriptor(beanClass,
                                     "view",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "decorationForeground",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "decorationBackground",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "cartographicForeground",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "cartographicBackground",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "geographicForeground",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "geographicBackground",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "cartographicNeedleStyle",
                                     new Object[] { "propertyEditorClass", editorClass == null ? editorClass = loadClass("ilog.views.maps.beans.editor.CompassNeedleStyleEditor") : editorClass }),
            createPropertyDescriptor(beanClass,
                                     "geographicNeedleStyle",
                                     new Object[] { "propertyEditorClass", editorClass == null ? editorClass = loadClass("ilog.views.maps.beans.editor.CompassNeedleStyleEditor") : editorClass }),

        };
        // Own descriptors fill slots 0 to 8 and the superclass ones follow; for example, 20
        // superclass descriptors give a 29-slot array with them at 9 to 28.
        PropertyDescriptor descrs[] = new PropertyDescriptor[superLength + pds.length];
        if (superLength > 0) {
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
            img = loadImage("data/IlvJCompassColor16.gif");
        break;
        case BeanInfo.ICON_COLOR_32x32 :
            img = loadImage("data/IlvJCompassColor32.gif");
        break;
        case BeanInfo.ICON_MONO_16x16 :
            img = loadImage("data/IlvJCompassMono16.gif");
        break;
        case BeanInfo.ICON_MONO_32x32 :
            img = loadImage("data/IlvJCompassMono32.gif");
        break;
    }
    // Any other icon kind, or a null from loadImage, falls through to the superclass icon.
    return img == null ? super.getIcon(iconKind) : img ;
}

    /**
     * Wraps the checked ClassNotFoundException, kept as the cause, in an unchecked
     * NoClassDefFoundError so callers in static initializers need no try block.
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
