/*
 * Describes the area rendering style class as a JavaBean: its descriptor, its property list, and
 * its icons. getPropertyDescriptors puts the style's own properties first, then appends those
 * reported by the superclass BeanInfo, and loads property editor classes by name the first time
 * they are needed.
 */
package ilog.views.maps.rendering;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean information for {@link IlvMapAreaRenderingStyle}.
 */
public class IlvMapAreaRenderingStyleBeanInfo extends IlvBeanInfo {

    /**
     * The chained assignment also sets styleClass; that field's declaration has no initializer, so
     * it keeps the loaded class.
     */
    private static final Class beanClass = styleClass = classForName("ilog.views.maps.rendering.IlvMapAreaRenderingStyle");
    /**
     * Stays null until the first getPropertyDescriptors call loads the color editor class, then is
     * reused.
     */
    static Class colorEditorClass;
    
    static Class paintEditorClass;

    static Class styleClass;
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass, new Object[]{
        });
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        BeanInfo[] superClassBeanInfo = getSuperClassBeanInfo(beanClass);
        PropertyDescriptor[] superDescriptors = superClassBeanInfo[0].getPropertyDescriptors();
        // A null superclass array counts as zero inherited properties.
        int inheritedProperties = superDescriptors!=null ? superDescriptors.length : 0;
        PropertyDescriptor[] descriptors = {
            createPropertyDescriptor(beanClass, "fillColor", new Object[]{
                "propertyEditorClass", colorEditorClass == null ? (colorEditorClass = classForName("ilog.views.util.beans.editor.IlvColorPropertyEditor")) : colorEditorClass
            }),
            createPropertyDescriptor(beanClass, "paint", new Object[]{
                "propertyEditorClass", paintEditorClass == null ? (paintEditorClass = classForName("ilog.views.util.beans.editor.IlvPaintPropertyEditor")) : paintEditorClass
            }),
            createPropertyDescriptor(beanClass, "paintZoomed", null),
            createPropertyDescriptor(beanClass, "paintAbsolute", null),
            createPropertyDescriptor(beanClass, "fillingObject", null),
            createPropertyDescriptor(beanClass, "drawingStroke", null),
            createPropertyDescriptor(beanClass, "fillPattern", null),
            createPropertyDescriptor(beanClass, "lineRenderingStyle", null)
        };
        // Own descriptors fill the front of the result, and inherited ones follow them.
        PropertyDescriptor[] properties = new PropertyDescriptor[descriptors.length + inheritedProperties];
        if (inheritedProperties>0) System.arraycopy(superDescriptors, 0, properties, descriptors.length, inheritedProperties);
        if (descriptors.length>0) System.arraycopy(descriptors, 0, properties, 0, descriptors.length);
        return properties;
    }

    public Image getIcon(int iconKind) {
        Image image = null;
        switch(iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                image = loadImage("IlvMapAreaRenderingStyleColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                image = loadImage("IlvMapAreaRenderingStyleColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                image = loadImage("IlvMapAreaRenderingStyleMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                image = loadImage("IlvMapAreaRenderingStyleMono32.gif");
                break;
        }
        // Falls back to the superclass icon when the kind is not one of the four handled or the
        // image does not load.
        return (image==null) ? super.getIcon(iconKind) : image;
    }

    /**
     * Returning null means no additional BeanInfo objects are supplied.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    /**
     * A missing class is turned into a NoClassDefFoundError that carries the
     * ClassNotFoundException as its cause, so callers see an unchecked error.
     */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e) {
                // initCause returns a Throwable, so the outer catch passes it through rethrow
                // instead of declaring it.
                throw new NoClassDefFoundError().initCause(e);
            }        
        }
        catch (Throwable x) {
            throw rethrow(x);
        }    
    }

    /**
     * The cast to T is erased, so any Throwable is thrown unchanged without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(x), and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
