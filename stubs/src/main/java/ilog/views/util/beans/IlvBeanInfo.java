/*
 * Stand-in for the graphics framework's IlvBeanInfo: a SimpleBeanInfo with helpers that build
 * bean and property descriptors from tagged-value arrays, and that give the bean info of the
 * superclass. It holds only the members the maps library calls.
 */
package ilog.views.util.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvBeanInfo extends SimpleBeanInfo {

    public IlvBeanInfo() {
    }

    /**
     * Creates the descriptor of a bean class. The array holds key/value pairs applied as for
     * {@link #createPropertyDescriptor}.
     */
    public static BeanDescriptor createBeanDescriptor(Class beanClass, Object[] taggedValues) {
        BeanDescriptor descriptor = new BeanDescriptor(beanClass);
        applyTaggedValues(descriptor, taggedValues);
        return descriptor;
    }

    /**
     * Creates the descriptor of the read/write property <code>name</code> of a bean class. The
     * array (may be null) holds key/value pairs: "propertyEditorClass" (Class), "displayName",
     * "shortDescription" (String), "expert", "hidden", "preferred", "bound", "constrained"
     * (Boolean); any other key is stored with <code>setValue</code>.
     * @throws IllegalArgumentException if the class has no such property.
     */
    public static PropertyDescriptor createPropertyDescriptor(Class beanClass, String name,
                                                              Object[] taggedValues) {
        PropertyDescriptor descriptor;
        try {
            descriptor = new PropertyDescriptor(name, beanClass);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("no property " + name + " in " + beanClass.getName()
                                               + ": " + e.getMessage(), e);
        }
        applyTaggedValues(descriptor, taggedValues);
        return descriptor;
    }

    private static void applyTaggedValues(FeatureDescriptor descriptor, Object[] taggedValues) {
        if (taggedValues == null)
            return;
        for (int i = 0; i + 1 < taggedValues.length; i += 2) {
            String key = String.valueOf(taggedValues[i]);
            Object value = taggedValues[i + 1];
            if ("displayName".equals(key))
                descriptor.setDisplayName((String) value);
            else if ("shortDescription".equals(key))
                descriptor.setShortDescription((String) value);
            else if ("expert".equals(key))
                descriptor.setExpert(isTrue(value));
            else if ("hidden".equals(key))
                descriptor.setHidden(isTrue(value));
            else if ("preferred".equals(key))
                descriptor.setPreferred(isTrue(value));
            else if (descriptor instanceof PropertyDescriptor && "propertyEditorClass".equals(key))
                ((PropertyDescriptor) descriptor).setPropertyEditorClass((Class) value);
            else if (descriptor instanceof PropertyDescriptor && "bound".equals(key))
                ((PropertyDescriptor) descriptor).setBound(isTrue(value));
            else if (descriptor instanceof PropertyDescriptor && "constrained".equals(key))
                ((PropertyDescriptor) descriptor).setConstrained(isTrue(value));
            else
                descriptor.setValue(key, value);
        }
    }

    private static boolean isTrue(Object value) {
        return value instanceof Boolean ? ((Boolean) value).booleanValue()
            : Boolean.valueOf(String.valueOf(value)).booleanValue();
    }

    /**
     * Returns a one-element array holding the bean info of the superclass of
     * <code>beanClass</code>: its explicit bean info if it has one, else what introspection
     * finds (the properties of <code>Object</code> left out).
     */
    public static IlvBeanInfo[] getSuperClassBeanInfo(Class beanClass) {
        final Class superClass = beanClass.getSuperclass();
        return new IlvBeanInfo[] { new IlvBeanInfo() {
            public PropertyDescriptor[] getPropertyDescriptors() {
                if (superClass == null || superClass == Object.class)
                    return new PropertyDescriptor[0];
                try {
                    BeanInfo info = Introspector.getBeanInfo(superClass, Object.class);
                    return info.getPropertyDescriptors();
                } catch (IntrospectionException e) {
                    return new PropertyDescriptor[0];
                }
            }
        } };
    }
}
