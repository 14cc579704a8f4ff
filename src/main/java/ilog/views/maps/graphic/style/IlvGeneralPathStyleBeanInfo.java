/*
 * Builds the JavaBeans property descriptors for the general path style class, which is loaded by
 * name when this class initializes. Each call to getPropertyDescriptors creates fresh descriptors,
 * attaches editor classes loaded on first use and cached in static fields, picks a subset by mode,
 * and appends it after the parent bean info's descriptors.
 */
package ilog.views.maps.graphic.style;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Bean info for {@link ilog.views.maps.graphic.style.IlvGeneralPathStyle}.
 */
public class IlvGeneralPathStyleBeanInfo extends IlvMapStyleBeanInfo {

    private static final Class styleClass =
        loadClass("ilog.views.maps.graphic.style.IlvGeneralPathStyle");
    /**
     * Stays null until the first descriptor that needs it; fillPaint and strokePaint then share
     * the one loaded class.
     */
    private static Class paintEditorClass;
    private static Class lineJoinEditorClass;

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {

            PropertyDescriptor pd0 =
                new PropertyDescriptor("fillPaint", styleClass);
            pd0.setPropertyEditorClass
                (paintEditorClass != null ?
                 paintEditorClass : (paintEditorClass = loadClass("ilog.views.util.beans.editor.IlvPaintPropertyEditor")));

            PropertyDescriptor pd1 =
                new PropertyDescriptor("strokePaint", styleClass);
            pd1.setPropertyEditorClass
                (paintEditorClass != null ?
                 paintEditorClass : (paintEditorClass = loadClass("ilog.views.util.beans.editor.IlvPaintPropertyEditor")));

            PropertyDescriptor pd2 =
                new PropertyDescriptor("fillOn", styleClass);

            PropertyDescriptor pd3 =
                new PropertyDescriptor("strokeOn", styleClass);

            PropertyDescriptor pd4 =
                new PropertyDescriptor("paintAbsolute", styleClass);

            PropertyDescriptor pd5 =
                new PropertyDescriptor("strokeWidth", styleClass);

            PropertyDescriptor pd6 =
                new PropertyDescriptor("paintZoomed", styleClass);

            PropertyDescriptor pd7 =
                new PropertyDescriptor("lineJoin", styleClass);

            pd7.setPropertyEditorClass
                (lineJoinEditorClass != null ?
                 lineJoinEditorClass : (lineJoinEditorClass = loadClass("ilog.views.util.beans.editor.IlvLineJoinPropertyEditor")));

            PropertyDescriptor arr[];
            // Advanced mode exposes all eight properties; otherwise paintAbsolute, paintZoomed and
            // lineJoin are left out, giving five.
            if (isAdvancedMode()) {
                arr = new PropertyDescriptor[]{pd0,pd1,pd2,pd3,pd4,pd5,pd6,pd7};
            } else {
                arr = new PropertyDescriptor[]{pd0,pd1,pd2,pd3,pd5};
            }

            // Parent descriptors come first; with three of them in basic mode the result has 3 + 5
            // = 8 entries. A null or empty parent array returns this class's array alone.
            PropertyDescriptor[] superBig = super.getPropertyDescriptors();
            if (superBig != null && superBig.length > 0) {
                PropertyDescriptor[] big =
                    new PropertyDescriptor[arr.length + superBig.length];
                System.arraycopy(superBig, 0, big, 0, superBig.length);
                System.arraycopy(arr, 0, big, superBig.length, arr.length);
                arr = big;
            }
            return arr;
        } catch (IntrospectionException e) {
            // PropertyDescriptor throws IntrospectionException when a named property lacks
            // matching accessors; it surfaces here as an unchecked Error.
            throw new Error(e.toString());
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // initCause returns Throwable, so the cast keeps the declared error type while
            // chaining the original exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
