/*
 * Treats a property as public whenever its descriptor has a read method, whether or not a write
 * method exists.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.psheet.BeanPropertyDescriptor;

import java.beans.PropertyDescriptor;

public class ReadBeanPropertyDescriptor 
    extends BeanPropertyDescriptor
{
    public ReadBeanPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
        super(propertyDescriptor);
    }

    public boolean isPublic() {
        return getPropertyDescriptor().getReadMethod() != null;
    }
}
