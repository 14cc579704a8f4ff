/*
 * Describes the editable bean properties of IlvMapLabelStyle. getPropertyDescriptors builds a
 * descriptor for each property, attaches color and font editors, and returns a four-entry list in
 * simple mode or a ten-entry list when isAdvancedMode() is true. The classes it needs are loaded
 * by name through loadClass and cached in static fields.
 */
package ilog.views.maps.label;

import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Bean Info for IlvMapLabelStyle.
 */
public class IlvMapLabelStyleBeanInfo
    extends IlvMapStyleBeanInfo
{

    static Class styleClassCache;

    /**
     * Runs during class initialization, when styleClassCache is still null, so the style class is
     * loaded once here. A failed load surfaces as NoClassDefFoundError.
     */
    private static final Class beanClass = styleClassCache == null ?
        (styleClassCache = loadClass("ilog.views.maps.label.IlvMapLabelStyle")) :
        styleClassCache;

    /**
     * Both editor classes are loaded on the first getPropertyDescriptors call that needs them and
     * reused afterwards. The foreground and outline color descriptors share one cached color
     * editor class.
     */
    static Class colorEditorClass;
    static Class fontEditorClass;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Each PropertyDescriptor needs accessor methods on beanClass that match bean naming, for
        // example getForeground and setForeground. A missing accessor raises
        // IntrospectionException, which is rethrown as an Error.
        try {

            PropertyDescriptor foreground = new PropertyDescriptor
                (IlvMapLabelStyle.FOREGROUND, beanClass);

            foreground.setPropertyEditorClass(colorEditorClass == null ?
                  colorEditorClass =
                  loadClass("ilog.views.util.beans.editor.IlvColorPropertyEditor") :
                  colorEditorClass);

            PropertyDescriptor strokeWidth = new PropertyDescriptor
                (IlvMapLabelStyle.STROKE_WIDTH, beanClass);

            PropertyDescriptor outlineColor = new PropertyDescriptor
                (IlvMapLabelStyle.OUTLINE_COLOR, beanClass);

            outlineColor.setPropertyEditorClass(colorEditorClass == null ?
                  colorEditorClass =
                  loadClass("ilog.views.util.beans.editor.IlvColorPropertyEditor") :
                  colorEditorClass);

            PropertyDescriptor drawOutline = new PropertyDescriptor
                (IlvMapLabelStyle.DRAW_OUTLINE, beanClass);

            PropertyDescriptor labellingSmallAreas = new PropertyDescriptor
                (IlvMapLabelStyle.LABELLING_SMALL_AREAS, beanClass);

            PropertyDescriptor followPath = new PropertyDescriptor
                (IlvMapLabelStyle.FOLLOW_PATH, beanClass);

            PropertyDescriptor drawCentered = new PropertyDescriptor
                (IlvMapLabelStyle.DRAW_CENTERED, beanClass);

            PropertyDescriptor labelFont = new PropertyDescriptor
                (IlvMapLabelStyle.LABEL_FONT, beanClass);

            labelFont.setPropertyEditorClass(fontEditorClass == null ?
                  fontEditorClass =
                  loadClass("ilog.views.util.beans.editor.IlvFontPropertyEditor") :
                  fontEditorClass);

            // These two names are not keys of the label style. They are resolved by introspecting
            // accessors on beanClass, in the same way as the label properties.
            PropertyDescriptor alwaysOnTop = new PropertyDescriptor
                ("alwaysOnTop", beanClass);

            PropertyDescriptor thinClientBackground = new PropertyDescriptor
                ("thinClientBackground", beanClass);

            // Simple mode shows only the four most common settings. Every entry here also appears
            // in the advanced list.
            PropertyDescriptor[] simplePds = {foreground,
                                              drawOutline,
                                              outlineColor,
                                              labelFont };

            // Array order is the order the descriptors are returned. New descriptors are built on
            // every call, so callers get fresh objects each time.
            PropertyDescriptor[] advPds = {thinClientBackground,
                                                       foreground,
                                                       drawOutline,
                                                       outlineColor,
                                                       labelFont,
                                                       labellingSmallAreas,
                                                       followPath,
                                                       drawCentered,
                                                       alwaysOnTop,
                                                       strokeWidth };

            PropertyDescriptor[] pds = null;
            if (isAdvancedMode()) {
                pds = advPds;
            } else {
                pds = simplePds;
            }

            return pds;
        } catch (IntrospectionException e) {
            throw new Error(e.toString());
        }
    }

    /**
     * Returning null tells the java.beans introspector that there is no additional BeanInfo.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError with the original exception as
     * its cause. Static initializers and getPropertyDescriptors can call it without handling a
     * checked exception.
     */
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException cne) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            ncdfe.initCause(cne);
            throw ncdfe;
        }
    }

}
