/*
 * Builds the bean property list for the shape data source: descriptors for the .shp filename and
 * the shape URL, with a file editor on the filename, placed after any descriptors the superclass
 * reports.
 */
package ilog.views.maps.datasource;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * <code>BeanInfo</code> Class for instances of
 * {@link IlvShapeDataSource}.
 */
public class IlvShapeDataSourceBeanInfo extends IlvMapDataSourceBeanInfo {

    private static final Class shapeDataSourceClass = IlvShapeDataSource.class;

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor filename =
                new PropertyDescriptor("shpFilename", shapeDataSourceClass); //NLS
            PropertyDescriptor Url =
                new PropertyDescriptor("shapeURL", shapeDataSourceClass); //NLS
            // set property editors
            filename.setPropertyEditorClass(IlvFilePropertyEditor.class);

            PropertyDescriptor[] newPds =
                new PropertyDescriptor[] { filename, Url };
            // append to the superclass descriptors, if any
            PropertyDescriptor[] superPds = super.getPropertyDescriptors();
            // With a null or empty superclass result only the two new descriptors are returned;
            // otherwise inherited ones come first, so 5 inherited plus 2 new gives 7 entries, the
            // new ones at indexes 5 and 6.
            if (superPds != null && superPds.length > 0) {
                PropertyDescriptor[] pds =
                    new PropertyDescriptor[newPds.length + superPds.length];
                System
                    .arraycopy(superPds, 0, pds, 0, superPds.length);
                System.arraycopy(newPds, 0, pds, superPds.length,
                                 newPds.length);
                newPds = pds;
            }
            return newPds;
        }
        catch (IntrospectionException exc) {
            // Introspection fails when a named property lacks a matching getter and setter; that
            // is rethrown as an unchecked Error.
            throw new Error(exc.toString());
        }
    }

}
