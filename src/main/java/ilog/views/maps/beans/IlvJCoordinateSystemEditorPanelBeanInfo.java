/*
 * Describes the IlvJCoordinateSystemEditorPanel bean to bean tools. The bean class is loaded once
 * into a static field at class initialization. The descriptor carries TOOLBAR and FOLDER
 * attributes. The property list places six panel properties (coordinate system, enabled state and
 * four visibility flags) ahead of the superclass bean info's descriptors. Icons are chosen by icon
 * kind from gif files, with the superclass icon as the fallback.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The BeanInfo class for the IlvJCoordinateSystemEditorPanel bean.
 */
public class IlvJCoordinateSystemEditorPanelBeanInfo extends IlvBeanInfo {

    /**
     * beanClassCache is null when this initializer runs, so loadClass is called and the result is
     * stored in both fields; failure surfaces as NoClassDefFoundError during class loading.
     */
    private static final Class beanClass
        = IlvJCoordinateSystemEditorPanelBeanInfo.beanClassCache == null? IlvJCoordinateSystemEditorPanelBeanInfo.beanClassCache = loadClass("ilog.views.maps.beans.IlvJCoordinateSystemEditorPanel")
                                                                     : IlvJCoordinateSystemEditorPanelBeanInfo.beanClassCache;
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
        // The first superclass bean info supplies the inherited descriptors; a null array from it
        // is treated as empty.
        PropertyDescriptor superPds[] = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superLength = (superPds != null) ? superPds.length : 0;
        // Each name has to match a getter/setter pair on the panel class; none of these entries
        // set extra attributes.
        final PropertyDescriptor pds[] = {
            createPropertyDescriptor(beanClass,
                                     "coordinateSystem",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "enabled",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "datumPanelVisible",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "ellipsoidPanelVisible",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "advancedCheckBoxVisible",
                                     null),
            createPropertyDescriptor(beanClass,
                                     "projectionPropertySheetVisible",
                                     null),
        };
        // Own descriptors occupy the front; for example, 12 superclass descriptors give an 18-slot
        // array with the six panel properties at 0 to 5.
        PropertyDescriptor descrs[] = new PropertyDescriptor[superLength + pds.length];
        if (superLength > 0) {
            // The superclass entries are written at offset pds.length so they never overwrite the
            // panel's own descriptors.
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
            img = loadImage("data/IlvJCoordinateSystemEditorPanelColor16.gif");
        break;
        case BeanInfo.ICON_COLOR_32x32 :
            img = loadImage("data/IlvJCoordinateSystemEditorPanelColor32.gif");
        break;
        case BeanInfo.ICON_MONO_16x16 :
            img = loadImage("data/IlvJCoordinateSystemEditorPanelMono16.gif");
        break;
        case BeanInfo.ICON_MONO_32x32 :
            img = loadImage("data/IlvJCoordinateSystemEditorPanelMono32.gif");
        break;
    }
    // An unrecognized icon kind, or a gif that loadImage cannot supply, returns the superclass
    // icon.
    return img == null ? super.getIcon(iconKind) : img ;
}

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying it
     * as its cause, so it can be raised from the static field initializer.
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
