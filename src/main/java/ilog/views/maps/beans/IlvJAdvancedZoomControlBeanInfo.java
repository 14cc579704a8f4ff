/*
 * Supplies JavaBeans metadata for a zoom control class that is looked up by name: a bean
 * descriptor tagged with toolbar and folder entries, a property list, and icons. The control class
 * is resolved once into a static field, which the descriptor methods then use.
 * getPropertyDescriptors puts three properties of its own ahead of those from the superclass bean
 * info, and getIcon falls back to the parent's icon.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * <P>Bean info for the <code>IlvJAdvancedZoomControl</code> class.
 */

public class IlvJAdvancedZoomControlBeanInfo extends IlvBeanInfo
{
    /**
     * cachedControlClass is declared later with no initializer, so it is still null here;
     * loadClass fills it, and a missing class aborts class initialization with
     * NoClassDefFoundError.
     */
    private static final Class controlClass = IlvJAdvancedZoomControlBeanInfo.cachedControlClass == null
        ? (IlvJAdvancedZoomControlBeanInfo.cachedControlClass = loadClass("ilog.views.maps.beans.IlvJAdvancedZoomControl"))
        : IlvJAdvancedZoomControlBeanInfo.cachedControlClass;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        return createBeanDescriptor(controlClass,
                                    new Object[]
                                        {
                                            "TOOLBAR", "JViews Maps",
                                            "FOLDER", "JViews Maps"
                                        });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo()
    {
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Uses the first entry of the superclass bean info array; a null descriptor array there
        // counts as zero inherited properties.
        PropertyDescriptor[] pds = getSuperClassBeanInfo(controlClass)[0].getPropertyDescriptors();
        int len = 0;
        if (pds != null) {
            len = pds.length;
        }

        PropertyDescriptor[] thisDesc =
        {
            createPropertyDescriptor(controlClass,
                                     "maxZoomingRatio",
                                     null),
            createPropertyDescriptor(controlClass,
                                     "view",
                                     null),
            createPropertyDescriptor(controlClass,
                                     "zoomDelay",
                                     null),

        };

        // The merged array holds this class's descriptors first and the inherited ones after them:
        // with 5 inherited, slots 0 to 2 get maxZoomingRatio, view and zoomDelay, and slots 3 to 7
        // get the inherited ones.
        PropertyDescriptor[] allDesc = new PropertyDescriptor[len
                                     + thisDesc.length];
        if (len > 0) {
            System.arraycopy(pds, 0, allDesc, thisDesc.length, len);
        }

        if (thisDesc.length > 0) {
            System.arraycopy(thisDesc, 0, allDesc, 0, thisDesc.length);
        }

        return allDesc;
    }

    @Override
    public Image getIcon(int iconType)
    {
        Image img = null;
        switch (iconType) {
        case BeanInfo.ICON_COLOR_16x16:
            img = loadImage("data/IlvJAdvancedZoomControlColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:
            img = loadImage("data/IlvJAdvancedZoomControlColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16:
            img = loadImage("data/IlvJAdvancedZoomControlMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32:
            img = loadImage("data/IlvJAdvancedZoomControlMono32.gif");
            break;
        }
        // Covers icon types not in the switch and any image that loadImage could not provide.
        if (img == null) {
            img = super.getIcon(iconType);
        }
        return img;
    }

    static Class cachedControlClass;

    /**
     * Wraps the checked ClassNotFoundException in an unchecked error, keeping it as the cause, so
     * that static field initializers can call this.
     */
    static Class loadClass(final String name)
    {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            final NoClassDefFoundError ex = new NoClassDefFoundError();
            ex.initCause(e);
            throw ex;
        }
    }
}
