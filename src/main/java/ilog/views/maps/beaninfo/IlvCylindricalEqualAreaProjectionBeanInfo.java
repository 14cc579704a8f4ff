/*
 * Gives JavaBeans introspection one property of the cylindrical equal-area projection,
 * latitudeOfTrueScale, edited with the latitude editor. It defers the base projection properties
 * to IlvProjectionBeanInfo through getAdditionalBeanInfo. Classes are resolved by name via class$,
 * the bean class when this class initializes and the editor lazily.
 */
package ilog.views.maps.beaninfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvCylindricalEqualAreaProjectionBeanInfo
extends SimpleBeanInfo
{

	/**
	 * Returns a one-element array. A missing or mistyped getter or setter for latitudeOfTrueScale
	 * on the bean class raises IntrospectionException, which is rethrown as an Error.
	 */
	public PropertyDescriptor[]
		getPropertyDescriptors()
	{
		try {
			PropertyDescriptor latTScl =
				new PropertyDescriptor("latitudeOfTrueScale",
						       beanClass);
			latTScl.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvCylindricalEqualAreaProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));
			PropertyDescriptor rc[] = {
				latTScl
			};

			return rc;
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Supplies the parent projection descriptors so that editing this bean also shows the shared
	 * projection fields.
	 */
	public BeanInfo[] getAdditionalBeanInfo()
	{
		BeanInfo ai[] = {
			new IlvProjectionBeanInfo()
		};
		return ai;
	}

	/**
	 * Resolved once at class initialization and also copied into beanClassCache.
	 */
	private final static Class beanClass =
			IlvCylindricalEqualAreaProjectionBeanInfo.beanClassCache == null ? (IlvCylindricalEqualAreaProjectionBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvCylindricalEqualAreaProjectionBeanInfo.class$("ilog.views.maps.projection.IlvCylindricalEqualAreaProjection")) : IlvCylindricalEqualAreaProjectionBeanInfo.beanClassCache;
	static Class latitudeEditorClass;
	static Class beanClassCache;

	/**
	 * Class.forName wrapper that reports a missing class as NoClassDefFoundError, keeping the
	 * ClassNotFoundException as its cause.
	 */
	static Class class$(String className) {
		try{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cause) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
		}
	}
}
