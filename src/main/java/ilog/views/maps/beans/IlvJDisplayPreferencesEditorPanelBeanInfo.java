/*
 * Describes IlvJDisplayPreferencesEditorPanel to bean builders through a descriptor with toolbar
 * and folder key/value pairs, a property list and four icon variants. getPropertyDescriptors
 * places the panel's five own descriptors, from displayPreferences to coordinateFormatter, before
 * those inherited from the superclass bean info. getIcon maps each standard icon type to an image
 * file and uses the inherited icon as the fallback.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for {@link IlvJDisplayPreferencesEditorPanel}.
 */
public class IlvJDisplayPreferencesEditorPanelBeanInfo extends IlvBeanInfo {

    private static final Class panelClass = IlvJDisplayPreferencesEditorPanel.class;

    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(
            panelClass,
            new Object[] {
                "TOOLBAR", "JViews Maps",
                "FOLDER", "JViews Maps"
            }
        );
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Only the first element of the returned bean info array is read, and a null descriptor
        // array gives zero inherited entries.
        PropertyDescriptor[] result = getSuperClassBeanInfo(panelClass)[0].getPropertyDescriptors();
        int size = result != null ? result.length : 0;
        PropertyDescriptor[] own = {
            createPropertyDescriptor(
                panelClass, "displayPreferences", (Object[]) null),
            createPropertyDescriptor(
                panelClass, "distanceUnit", (Object[]) null),
            createPropertyDescriptor(
                panelClass, "altitudeUnit", (Object[]) null),
            createPropertyDescriptor(
                panelClass, "usingGeodeticComputation", (Object[]) null),
            createPropertyDescriptor(
                panelClass, "coordinateFormatter", (Object[]) null)
        };
        // For example, 40 inherited descriptors give 45 slots, with own ones at indexes 0 to 4 and
        // inherited ones at 5 to 44.
        PropertyDescriptor[] props = new PropertyDescriptor[size + own.length];
        if (size > 0) {
            System.arraycopy(result, 0, props, own.length, size);
        }
        if (own.length > 0) {
            System.arraycopy(own, 0, props, 0, own.length);
        }
        return props;
    }

    public Image getIcon(int iconType) {
        Image img = null;
        switch (iconType) {
        case SimpleBeanInfo.ICON_COLOR_16x16:
            img = loadImage("data/IlvJDisplayPreferencesEditorPanelColor16.gif");
            break;
        case SimpleBeanInfo.ICON_COLOR_32x32:
            img = loadImage("data/IlvJDisplayPreferencesEditorPanelColor32.gif");
            break;
        case SimpleBeanInfo.ICON_MONO_16x16:
            img = loadImage("data/IlvJDisplayPreferencesEditorPanelMono16.gif");
            break;
        case SimpleBeanInfo.ICON_MONO_32x32:
            img = loadImage("data/IlvJDisplayPreferencesEditorPanelMono32.gif");
            break;
        }
        // Unknown icon types and failed loads fall back to the inherited icon.
        return img == null ? super.getIcon(iconType) : img;
    }

}
