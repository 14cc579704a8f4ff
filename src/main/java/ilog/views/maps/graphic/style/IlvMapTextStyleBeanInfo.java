/*
 * Builds the JavaBeans property descriptors that let a bean editor list and edit a text style's
 * properties. getPropertyDescriptors makes one descriptor per property and attaches paint and font
 * editor classes, which are loaded by name and cached in static fields. It then picks the full or
 * the reduced set depending on advanced mode and puts the parent bean info's descriptors in front.
 * styleClass is resolved once, when the class initializes.
 */
package ilog.views.maps.graphic.style;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class IlvMapTextStyleBeanInfo
    extends IlvMapStyleBeanInfo
{
    /**
     * Editor class cache: null until getPropertyDescriptors first needs it, then reused on every
     * later call.
     */
    static Class paintEditorClass;
    static Class fontEditorClass;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each descriptor finds its getter and setter by bean naming, so "antialiasing" pairs
            // isAntialiasing with setAntialiasing and "fitToRect" pairs isFitToRect with
            // setFitToRect; a missing accessor throws IntrospectionException.
            PropertyDescriptor ant = new PropertyDescriptor("antialiasing",
                                                            styleClass);
            PropertyDescriptor att = new PropertyDescriptor("attachment",
                                                            styleClass);
            PropertyDescriptor fillPaint = new PropertyDescriptor("fillPaint",
                                                                  styleClass);
            // The conditional assignment loads the paint editor only while the cache is null, so
            // the fill, frame and background descriptors share one lookup.
            fillPaint.setPropertyEditorClass(
                paintEditorClass == null ?
                paintEditorClass =
                classForName(
                        "ilog.views.util.beans.editor.IlvPaintPropertyEditor")
                                         : paintEditorClass);
            PropertyDescriptor font = new PropertyDescriptor("font",
                                                             styleClass);
            // The font editor is cached the same way in its own field.
            font.setPropertyEditorClass(fontEditorClass == null ?
                                        fontEditorClass = classForName(
                                                "ilog.views.util.beans.editor.IlvFontPropertyEditor")
                                        : fontEditorClass);
            PropertyDescriptor framePaint =
                new PropertyDescriptor("framePaint", styleClass);
            framePaint.setPropertyEditorClass(
                paintEditorClass == null ?
                paintEditorClass =
                classForName(
                        "ilog.views.util.beans.editor.IlvPaintPropertyEditor")
                                         : paintEditorClass);
            PropertyDescriptor innerMargin = new PropertyDescriptor(
                "innerMargin", styleClass);
            PropertyDescriptor interline = new PropertyDescriptor("interline",
                                                                  styleClass);
            PropertyDescriptor maxh =
                new PropertyDescriptor("maximumHeight", styleClass);
            PropertyDescriptor minh =
                new PropertyDescriptor("minimumHeight", styleClass);
            PropertyDescriptor strokePaint =
                new PropertyDescriptor("strokePaint", styleClass);
            PropertyDescriptor angle = new PropertyDescriptor("angle",
                                                              styleClass);
            PropertyDescriptor backgroundPaint =
                new PropertyDescriptor("backgroundPaint", styleClass);
            backgroundPaint.setPropertyEditorClass(
                paintEditorClass == null ?
                paintEditorClass =
                classForName(
                        "ilog.views.util.beans.editor.IlvPaintPropertyEditor")
                                         : paintEditorClass);
            PropertyDescriptor alignment =
                new PropertyDescriptor("alignment", styleClass);
            PropertyDescriptor fittorect =
                new PropertyDescriptor("fitToRect", styleClass);

            PropertyDescriptor[] pd;
            // Advanced mode exposes all fourteen descriptors built above; otherwise only fill
            // paint, font and stroke paint are offered.
            if (isAdvancedMode()) {
                pd = new PropertyDescriptor[]{ant, att, fillPaint,
                                              font,
                                              framePaint,
                                              innerMargin,
                                              interline,
                                              maxh,
                                              minh,
                                              strokePaint,
                                              angle,
                                              backgroundPaint,
                                              alignment,
                                              fittorect};
            } else {
                pd = new PropertyDescriptor[]{fillPaint, font, strokePaint};
            }

            PropertyDescriptor[] ppd = super.getPropertyDescriptors();
            // Parent descriptors come first: with 2 inherited and 3 own, newpd holds 5, indexes 0
            // to 1 from the parent and 2 to 4 from this class. A null or empty parent array leaves
            // pd as built.
            if (ppd != null && ppd.length > 0) {
                PropertyDescriptor[] newpd = new PropertyDescriptor[pd.length +
                                                                    ppd.length];
                System.arraycopy(ppd, 0, newpd, 0, ppd.length);
                System.arraycopy(pd, 0, newpd, ppd.length, pd.length);
                pd = newpd;
            }
            return pd;

        } catch (IntrospectionException ex) {
            // The checked introspection failure is rethrown as an unchecked Error that carries
            // only the message text.
            throw new Error(ex.toString());
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // initCause keeps the ClassNotFoundException as the cause; it returns Throwable, hence
            // the cast back to NoClassDefFoundError.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Resolved by name during static initialization; if the class cannot be found, loading this
     * bean info fails with the NoClassDefFoundError from classForName.
     */
    private static final Class styleClass =
        classForName("ilog.views.maps.graphic.style.IlvMapTextStyle");
}
