/*
 * Exposes the ellipsoid class's A, B, ES, Name and Comment values as read-only bean properties.
 * Each descriptor is built from the name list with an explicit getter and no setter. The bean
 * class is looked up by name once, during static initialization.
 */
package ilog.views.maps.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvEllipsoidBeanInfo
extends SimpleBeanInfo
{

	/**
	 * Each entry must match a public getter named "get" plus the entry exactly, case included.
	 * Adding a name without such a getter makes getPropertyDescriptors throw.
	 */
	private static String propertyNames[] = {
		"A", "B",
		"ES",
		"Name",
		"Comment"
	};

	public PropertyDescriptor[]
		getPropertyDescriptors()
	{
		try {
			PropertyDescriptor rc[] =
				new PropertyDescriptor[propertyNames.length];
			for (int i = 0; i < propertyNames.length; ++i)
			{
				// The read method name is derived by prefixing, so "ES" maps to getES. Passing
				// null as the write method leaves the property without a setter, making it
				// read-only in bean tools.
				rc[i] = new PropertyDescriptor(propertyNames[i], beanClass,
					"get" + propertyNames[i], null);
			}
			return rc;
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Looked up by name while this class initializes and kept in beanClassCache as well.
	 */
	private final static Class beanClass =
			IlvEllipsoidBeanInfo.beanClassCache == null ? (IlvEllipsoidBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvEllipsoidBeanInfo.class$("ilog.views.maps.projection.IlvEllipsoid")) : IlvEllipsoidBeanInfo.beanClassCache;
	static Class beanClassCache;

	static Class class$(String className) {
		try{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cause) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
		}
	}
}
