/*
 * Builds the JavaBeans property descriptors for IlvGraphicPathStyle, attaching property editor
 * classes and placing them after whatever the superclass BeanInfo supplies. Classes are resolved
 * by name through loadClass and cached in static fields the first time they are needed. Whether
 * the lineJoin descriptor is exposed depends on IlvMapStyleBeanInfo.isAdvancedMode at the moment
 * getPropertyDescriptors is called.
 */
package ilog.views.maps.graphic.style;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class for {@link IlvGraphicPathStyle}.
 */
public class IlvGraphicPathStyleBeanInfo extends IlvPolylineStyleBeanInfo {

    /**
     * Runs at class initialization and also fills pathStyleClassCache; that field is declared
     * further down without an initializer, so the value stored here is kept.
     */
    private static final Class pathStyleClass = IlvGraphicPathStyleBeanInfo.pathStyleClassCache == null
            ? (IlvGraphicPathStyleBeanInfo.pathStyleClassCache = loadClass("ilog.views.maps.graphic.style.IlvGraphicPathStyle"))
            : IlvGraphicPathStyleBeanInfo.pathStyleClassCache;
    /**
     * Editor classes cached lazily on the first getPropertyDescriptors call and reused after that.
     */
    static Class lineJoinEditorClass2;
    static Class lineStyleEditorClass2;
    static Class paintEditorClass2;

    public IlvGraphicPathStyleBeanInfo() {}

    /**
     * Returning null tells the Introspector there are no extra BeanInfo objects to merge.
     */
    public BeanInfo[] getAdditionalBeanInfo() { return null;}

    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] pds;
        try {
            // The PropertyDescriptor constructor throws IntrospectionException when
            // IlvGraphicPathStyle lacks a matching getter or setter for the named property.
            PropertyDescriptor drawingStroke  = new PropertyDescriptor("drawingStroke", pathStyleClass);
            PropertyDescriptor filling        = new PropertyDescriptor("filling", pathStyleClass);
            PropertyDescriptor lineWidth      = new PropertyDescriptor("lineWidth", pathStyleClass);
            PropertyDescriptor lineJoin       = new PropertyDescriptor("lineJoin", pathStyleClass);
	    lineJoin.setPropertyEditorClass(lineJoinEditorClass2 == null ? (lineJoinEditorClass2=loadClass("ilog.views.maps.beans.editor.IlvLineJoinPropertyEditor2")) : lineJoinEditorClass2);
            PropertyDescriptor lineStyle      = new PropertyDescriptor("lineStyle", pathStyleClass);
	    lineStyle.setPropertyEditorClass(lineStyleEditorClass2 == null ? (lineStyleEditorClass2=loadClass("ilog.views.util.beans.editor.IlvLineStylePropertyEditor")) : lineStyleEditorClass2);
            PropertyDescriptor paint          = new PropertyDescriptor("paint", pathStyleClass);
            paint.setPropertyEditorClass(paintEditorClass2 == null ? (paintEditorClass2=loadClass("ilog.views.util.beans.editor.IlvPaintPropertyEditor")) : paintEditorClass2);
            // In advanced mode there are six descriptors, with lineJoin between lineStyle and
            // paint; otherwise lineJoin is left out and there are five.
            if (IlvMapStyleBeanInfo.isAdvancedMode())
                pds = new PropertyDescriptor[] {
                    drawingStroke, filling, lineWidth, lineStyle, lineJoin, paint
                };
            else
                pds = new PropertyDescriptor[] {
                    drawingStroke, filling, lineWidth, lineStyle, paint
                };
            // Superclass descriptors go first. For example, four inherited descriptors plus six
            // here give an array of ten, with these at indices 4 to 9. A null or empty superclass
            // result leaves only the local descriptors.
            PropertyDescriptor[] superPds = super.getPropertyDescriptors();
            if (superPds != null && superPds.length > 0) {
                PropertyDescriptor[] allPds =
                    new PropertyDescriptor[pds.length+superPds.length];
                System.arraycopy(superPds, 0, allPds, 0, superPds.length);
                System.arraycopy(pds, 0, allPds, superPds.length, pds.length);
                pds = allPds;
            }
        } catch (IntrospectionException e) {
            // Turns the checked introspection failure into an unchecked Error, so callers need no
            // throws clause.
            throw new Error(e.toString());
        }
        return pds;
    }

    /**
     * A missing class becomes NoClassDefFoundError, with the ClassNotFoundException kept as its
     * cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
    static Class pathStyleClassCache;
}
