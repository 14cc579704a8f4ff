/*
 * Lists the bean properties of the grid style for property sheets: its colour and font attributes,
 * each with a paint or font editor, placed after the descriptors the parent BeanInfo returns. The
 * outline colour is included only in advanced mode.
 */
package ilog.views.maps.grids;

import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Represents the BeanInfo of the {@link ilog.views.maps.grids.IlvGridStyle} class.
 */
public class IlvGridStyleBeanInfo extends IlvMapStyleBeanInfo {

    /**
     * Bean class whose accessors back each descriptor.
     */
    private static final Class gridStyleClass = IlvGridStyle.class;

    /**
     * Returns the properties of this BeanInfo.
     * 
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Each descriptor looks up a getter and setter from the attribute name, for example
        // "gridColor" maps to getGridColor and setGridColor, and throws IntrospectionException if
        // either is absent.
        try {
            PropertyDescriptor pGridColor = new PropertyDescriptor(
                    IlvGridStyle.GRID_COLOR, gridStyleClass);
            pGridColor.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            PropertyDescriptor pTextColor = new PropertyDescriptor(
                    IlvGridStyle.TEXT_COLOR, gridStyleClass);
            pTextColor.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            PropertyDescriptor pTextFont = new PropertyDescriptor(
                    IlvGridStyle.TEXT_FONT, gridStyleClass);
            pTextFont.setPropertyEditorClass(IlvFontPropertyEditor.class);
            PropertyDescriptor pTextOutlineColor = new PropertyDescriptor(
                    IlvGridStyle.TEXT_OUTLINE_COLOR, gridStyleClass);
            pTextOutlineColor
                    .setPropertyEditorClass(IlvPaintPropertyEditor.class);

            PropertyDescriptor[] result;
            // Advanced mode adds the text outline colour as a fourth property.
            if (isAdvancedMode()) {
                result = new PropertyDescriptor[] { pGridColor, pTextColor,
                        pTextFont, pTextOutlineColor };
            } else {
                result = new PropertyDescriptor[] { pGridColor, pTextColor,
                        pTextFont };
            }

            PropertyDescriptor[] parentDescriptors = super
                    .getPropertyDescriptors();
            // Parent properties come first. With three parent descriptors in advanced mode, the
            // result holds seven entries: parent ones at 0 to 2, grid ones at 3 to 6. A null or
            // empty parent array leaves only the grid descriptors.
            if (parentDescriptors != null && parentDescriptors.length > 0) {
                PropertyDescriptor[] tmp = new PropertyDescriptor[result.length
                        + parentDescriptors.length];
                System.arraycopy(parentDescriptors, 0, tmp, 0,
                        parentDescriptors.length);
                System.arraycopy(result, 0, tmp, parentDescriptors.length,
                        result.length);
                result = tmp;
            }
            return result;
        } catch (IntrospectionException e) {
            // A missing accessor is turned into an unchecked Error, so callers never see the
            // checked exception.
            throw new Error(e.toString());
        }
    }
}
