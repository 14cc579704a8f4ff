/*
 * Exposes the Mercator projection's latitudeOfTrueScale to JavaBeans tools with the latitude
 * editor. The shared projection properties come through IlvProjectionBeanInfo returned from
 * getAdditionalBeanInfo. class$ loads both the bean class and the editor class by name and caches
 * them in static fields.
 */
package ilog.views.maps.beaninfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvMercatorProjectionBeanInfo
extends SimpleBeanInfo
{

	public PropertyDescriptor[]
		getPropertyDescriptors()
	{
		try {
			// Creating the descriptor checks that the Mercator class has readable and writable
			// latitudeOfTrueScale accessors; if it does not, IntrospectionException is thrown.
			PropertyDescriptor latTScl =
				new PropertyDescriptor("latitudeOfTrueScale",
						       beanClass);
			latTScl.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvMercatorProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));
			PropertyDescriptor rc[] = {
				latTScl
			};

			return rc;
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Without this chained BeanInfo, only latitudeOfTrueScale would be described for the Mercator
	 * bean.
	 */
	public BeanInfo[] getAdditionalBeanInfo()
	{
		BeanInfo ai[] = {
			new IlvProjectionBeanInfo()
		};
		return ai;
	}

	/**
	 * Set once when this class initializes, through the same cache-or-load expression used for the
	 * editor.
	 */
	private final static Class beanClass =
			IlvMercatorProjectionBeanInfo.beanClassCache == null ? (IlvMercatorProjectionBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvMercatorProjectionBeanInfo.class$("ilog.views.maps.projection.IlvMercatorProjection")) : IlvMercatorProjectionBeanInfo.beanClassCache;
	static Class latitudeEditorClass;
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
