/*
 * Describes the horizontal shift datum class to bean introspection as five read-only properties:
 * DX, DY, DZ, Name and RegionOfUse. Each descriptor binds the property to a getter built from its
 * name and no setter. The bean class is loaded by name through class$ when this class initializes.
 */
package ilog.views.maps.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvHorizontalShiftDatumBeanInfo
extends SimpleBeanInfo
{
	/**
	 * Order here fixes the order of the returned descriptors. Each name needs a matching
	 * get-prefixed method on the datum class.
	 */
	private static String propertyNames[] = {
		"DX", "DY",
		"DZ",
		"Name",
		"RegionOfUse"
	};

	public PropertyDescriptor[]
	getPropertyDescriptors()
	{
		try {
			PropertyDescriptor rc[] =
			new PropertyDescriptor[propertyNames.length];
			for (int i = 0; i < propertyNames.length; ++i)
			{
				// For "RegionOfUse" the read method is getRegionOfUse, and the null write method
				// leaves the property without a setter.
				rc[i] = new PropertyDescriptor(propertyNames[i], beanClass,
												"get" + propertyNames[i], null);
			}
			return rc;
		} catch (IntrospectionException e) {
			// Any name lacking its getter ends here, turning the whole call into an Error rather
			// than skipping that property.
			throw new Error(e.toString());
		}
	}

	/**
	 * Resolved during static initialization and also written to beanClassCache.
	 */
	private final static Class beanClass =
	IlvHorizontalShiftDatumBeanInfo.beanClassCache == null ? (IlvHorizontalShiftDatumBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvHorizontalShiftDatumBeanInfo.class$("ilog.views.maps.projection.IlvHorizontalShiftDatum")) : IlvHorizontalShiftDatumBeanInfo.beanClassCache;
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
