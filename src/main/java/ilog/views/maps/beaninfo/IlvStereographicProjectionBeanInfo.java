/*
 * Gives the stereographic projection bean one own property, latitudeOfTrueScale, edited with the
 * latitude editor. Through getAdditionalBeanInfo it adds the common projection properties from
 * IlvProjectionBeanInfo. The bean class is found by name at class initialization, and the editor
 * class when descriptors are first requested.
 */
package ilog.views.maps.beaninfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvStereographicProjectionBeanInfo
extends SimpleBeanInfo
{

	public PropertyDescriptor[]
		getPropertyDescriptors()
	{
		try {
			// Requires both read and write accessors for latitudeOfTrueScale on the stereographic
			// class; if either is absent, the catch below throws an Error.
			PropertyDescriptor latTScl =
				new PropertyDescriptor("latitudeOfTrueScale",
						       beanClass);
			latTScl.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvStereographicProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));
			PropertyDescriptor rc[] = {
				latTScl
			};

			return rc;
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Returns the base projection BeanInfo so its five shared properties are merged with
	 * latitudeOfTrueScale.
	 */
	public BeanInfo[] getAdditionalBeanInfo()
	{
		BeanInfo ai[] = {
			new IlvProjectionBeanInfo()
		};
		return ai;
	}

	/**
	 * Evaluated once while this class initializes, with the result also cached in beanClassCache.
	 */
	private final static Class beanClass =
			IlvStereographicProjectionBeanInfo.beanClassCache == null ? (IlvStereographicProjectionBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvStereographicProjectionBeanInfo.class$("ilog.views.maps.projection.IlvStereographicProjection")) : IlvStereographicProjectionBeanInfo.beanClassCache;
	static Class latitudeEditorClass;
	static Class beanClassCache;

	/**
	 * Reports an unknown class name as NoClassDefFoundError that wraps the ClassNotFoundException.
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
