/*
 * Describes the data source to JavaBeans tools as exactly two properties, name and
 * coordinateSystem, and gives the latter a property editor; classes are looked up by name through
 * loadClass and kept in static fields.
 */
package ilog.views.maps.datasource;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvMapDataSourceBeanInfo extends SimpleBeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor name = new PropertyDescriptor("name",
                    mapDataSourceClass);
            PropertyDescriptor coordinateSystem = new PropertyDescriptor(
                    "coordinateSystem", mapDataSourceClass);
            // The editor class is loaded on the first call and reused from the static field
            // afterwards.
            coordinateSystem
                    .setPropertyEditorClass(coordinateSystemEditorClass == null ? (coordinateSystemEditorClass = loadClass("ilog.views.maps.datasource.IlvCoordinateSystemPropertyEditor"))
                            : coordinateSystemEditorClass);
            return new PropertyDescriptor[] {
            name,
            coordinateSystem };
        } catch (IntrospectionException ex) {
            // Rethrown as an Error, so callers need not handle a checked exception.
            throw new Error(ex.toString());
        }
    }

    private static final Class mapDataSourceClass = IlvMapDataSourceBeanInfo.cachedMapDataSourceClass == null ? (IlvMapDataSourceBeanInfo.cachedMapDataSourceClass = loadClass("ilog.views.maps.datasource.IlvMapDataSource"))
            : IlvMapDataSourceBeanInfo.cachedMapDataSourceClass;

    static Class coordinateSystemEditorClass;

    static Class cachedMapDataSourceClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class becomes a NoClassDefFoundError whose cause is the original
            // exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
