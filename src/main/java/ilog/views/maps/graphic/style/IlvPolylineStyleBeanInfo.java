/*
 * Describes the editable bean properties of IlvPolylineStyle for builder tools.
 * getPropertyDescriptors creates eight descriptors, attaches custom editors to six of them, then
 * keeps all eight or a reduced, reordered set depending on isAdvancedMode(). The chosen set is
 * appended after whatever the superclass BeanInfo returns, so inherited properties come first.
 */
package ilog.views.maps.graphic.style;

import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.maps.beans.editor.IlvLineJoinPropertyEditor2;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvEndCapPropertyEditor;
import ilog.views.util.beans.editor.IlvLineStylePropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo for {@link IlvPolylineStyle}.
 */
public class IlvPolylineStyleBeanInfo extends IlvMapStyleBeanInfo {

    /**
     * Every descriptor is resolved against this class, so each property name must match accessor
     * methods on IlvPolylineStyle or construction throws IntrospectionException.
     */
    private static final Class styleClass = ilog.views.maps.graphic.style.IlvPolylineStyle.class;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] pds = new PropertyDescriptor[]{new PropertyDescriptor("foreground",
                    styleClass), new PropertyDescriptor("lineWidth", styleClass),
                    new PropertyDescriptor("endCap", styleClass), new PropertyDescriptor("lineJoin", styleClass),
                    new PropertyDescriptor("lineStyle", styleClass),
                    new PropertyDescriptor("decoration", styleClass),
                    new PropertyDescriptor("decorationOnly", styleClass),
                    new PropertyDescriptor("decorationPaint", styleClass),};
            // Editors are set by array index, so these indices must follow the creation order
            // above: 0 foreground, 2 endCap, 3 lineJoin, 4 lineStyle, 5 decoration, 7
            // decorationPaint; lineWidth and decorationOnly keep the default editor.
            pds[0].setPropertyEditorClass(IlvColorPropertyEditor.class);
            pds[2].setPropertyEditorClass(IlvEndCapPropertyEditor.class);
            pds[3].setPropertyEditorClass(IlvLineJoinPropertyEditor2.class);
            pds[4].setPropertyEditorClass(IlvLineStylePropertyEditor.class);
            pds[5].setPropertyEditorClass(IlvDecorationPropertyEditor.class);
            pds[7].setPropertyEditorClass(IlvPaintPropertyEditor.class);
            if (isAdvancedMode()) {
                pds = new PropertyDescriptor[]{pds[0], pds[1], pds[2], pds[3], pds[4], pds[5], pds[6],
                        pds[7]};
            } else {
                // Outside advanced mode endCap and lineJoin are dropped and decorationPaint is
                // placed before decorationOnly, leaving six properties.
                pds = new PropertyDescriptor[]{pds[0], pds[1], pds[4], pds[5], pds[7], pds[6]};
            }
            final PropertyDescriptor[] superDescriptors = super.getPropertyDescriptors();
            // With no superclass descriptors, only the polyline properties are returned.
            if (superDescriptors != null && superDescriptors.length > 0) {
                final PropertyDescriptor[] fullDescriptors =
                        new PropertyDescriptor[pds.length + superDescriptors.length];
                System.arraycopy(superDescriptors,
                        0,
                        fullDescriptors,
                        0,
                        superDescriptors.length);
                System.arraycopy(pds,
                        0,
                        fullDescriptors,
                        superDescriptors.length,
                        pds.length);
                pds = fullDescriptors;
            }
            return pds;
        } catch (IntrospectionException ex) {
            // Introspection failure is rethrown as an Error carrying only the exception's text,
            // not the exception itself as cause.
            throw new Error(ex.toString());
        }
    }

}
