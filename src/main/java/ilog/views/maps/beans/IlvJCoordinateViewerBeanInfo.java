/*
 * Describes IlvJCoordinateViewer to bean builders through three things: a bean descriptor tagged
 * with toolbar and folder key/value pairs, a property list and icons. getPropertyDescriptors asks
 * IlvBeanInfo for the superclass descriptors and places the viewer's seven own descriptors ahead
 * of them. Among those, the mode property gets CoordinateDisplayModeEditor as its editor class.
 * getIcon picks one of four image files by icon type and falls back to the inherited icon when no
 * image results.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.CoordinateDisplayModeEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for {@link IlvJCoordinateViewer}.
 */
public class IlvJCoordinateViewerBeanInfo extends IlvBeanInfo {

    /**
     * Bean class that every descriptor in this class is built against.
     */
    private static final Class viewerClass = IlvJCoordinateViewer.class;

    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(
            viewerClass,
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
        // Only the first element of the superclass bean info array is read, and a null descriptor
        // array counts as zero inherited properties.
        PropertyDescriptor[] result = getSuperClassBeanInfo(viewerClass)[0].getPropertyDescriptors();
        int size = result != null ? result.length : 0;
        PropertyDescriptor[] own = {
            createPropertyDescriptor(viewerClass, "eastingLabel", (Object[]) null),
            createPropertyDescriptor(viewerClass, "northingLabel", (Object[]) null),
            createPropertyDescriptor(viewerClass, "displayEasting", (Object[]) null),
            createPropertyDescriptor(viewerClass, "displayNorthing", (Object[]) null),
            createPropertyDescriptor(
                viewerClass,
                "mode",
                new Object[] {
                    "propertyEditorClass",
                    CoordinateDisplayModeEditor.class
                }
            ),
            createPropertyDescriptor(viewerClass, "view", (Object[]) null),
            createPropertyDescriptor(viewerClass, "vertical", (Object[]) null)
        };
        // Own descriptors fill the front and inherited ones follow: with 10 inherited, props has
        // 17 entries, with own at indexes 0 to 6 and inherited at 7 to 16.
        PropertyDescriptor[] props =
            new PropertyDescriptor[size + own.length];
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
                img = loadImage("data/IlvJCoordinateViewerColor16.gif");
                break;
            case SimpleBeanInfo.ICON_COLOR_32x32:
                img = loadImage("data/IlvJCoordinateViewerColor32.gif");
                break;
            case SimpleBeanInfo.ICON_MONO_16x16:
                img = loadImage("data/IlvJCoordinateViewerMono16.gif");
                break;
            case SimpleBeanInfo.ICON_MONO_32x32:
                img = loadImage("data/IlvJCoordinateViewerMono32.gif");
                break;
        }
        // An unlisted icon type, or a loadImage call that gives null, falls back to the inherited
        // icon.
        return img == null ? super.getIcon(iconType) : img;
    }

}
