/*
 * Declares latitudeOfTrueScale as the only own property of the equidistant cylindrical projection
 * bean, with the latitude editor attached. It chains to IlvProjectionBeanInfo for the inherited
 * projection settings. The bean class is resolved when this class initializes, and the editor
 * class on the first descriptor request.
 */
package ilog.views.maps.beaninfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvEquidistantCylindricalProjectionBeanInfo
extends SimpleBeanInfo
{

	public PropertyDescriptor[]
		getPropertyDescriptors()
	{
		try {
			// The two-argument constructor requires both a getter and a setter for
			// latitudeOfTrueScale; a missing one ends in the Error thrown below.
			PropertyDescriptor latTScl =
				new PropertyDescriptor("latitudeOfTrueScale",
						       beanClass);
			// On the first call latitudeEditorClass is null, so the editor is loaded by name and
			// cached; later calls reuse the stored class.
			latTScl.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvEquidistantCylindricalProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));
			PropertyDescriptor rc[] = {
				latTScl
			};

			return rc;
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * A new IlvProjectionBeanInfo is created on each call; the introspector combines its
	 * descriptors with the one above.
	 */
	public BeanInfo[] getAdditionalBeanInfo()
	{
		BeanInfo ai[] = {
			new IlvProjectionBeanInfo()
		};
		return ai;
	}

	/**
	 * Computed once at class initialization; the ternary stores the loaded class in beanClassCache
	 * too.
	 */
	private final static Class beanClass =
			IlvEquidistantCylindricalProjectionBeanInfo.beanClassCache == null ? (IlvEquidistantCylindricalProjectionBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvEquidistantCylindricalProjectionBeanInfo.class$("ilog.views.maps.projection.IlvEquidistantCylindricalProjection")) : IlvEquidistantCylindricalProjectionBeanInfo.beanClassCache;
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
