/*
 * Describes the conic projection class to JavaBeans introspection. It exposes two properties,
 * secantLatitude1 and secantLatitude2, and both use the latitude editor class. It also chains to
 * IlvProjectionBeanInfo so the general projection properties appear alongside them. The bean class
 * and editor class are loaded by name through class$ and kept in static fields, the bean class
 * during static initialization and the editor on first use.
 */
package ilog.views.maps.beaninfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvConicProjectionBeanInfo extends SimpleBeanInfo {

	/**
	 * Runs during static initialization while beanClassCache is still null, so the lookup happens
	 * here and its result is stored in both fields. If the class cannot be found, the
	 * NoClassDefFoundError from class$ makes initialization of this BeanInfo fail.
	 */
	private final static Class beanClass =
			IlvConicProjectionBeanInfo.beanClassCache == null ? (IlvConicProjectionBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvConicProjectionBeanInfo.class$("ilog.views.maps.projection.IlvConicProjection")) : IlvConicProjectionBeanInfo.beanClassCache;
	/**
	 * Stays null until getPropertyDescriptors first needs it, then holds the loaded editor class
	 * for later calls.
	 */
	static Class latitudeEditorClass;
	static Class beanClassCache;

	/**
	 * Builds a new array on each call. The two-argument PropertyDescriptor constructor looks up
	 * getX/isX and setX accessors on beanClass and throws IntrospectionException when they do not
	 * match.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] result = new PropertyDescriptor[2];
			PropertyDescriptor p1d = new PropertyDescriptor("secantLatitude1", beanClass);
			p1d.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvConicProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));
			PropertyDescriptor p2d = new PropertyDescriptor("secantLatitude2", beanClass);
			p2d.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvConicProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));
			result[0] = p1d;
			result[1] = p2d;
			return result;
		} catch (IntrospectionException e) {
			// Turns the checked IntrospectionException into an unchecked Error carrying only the
			// message text, so a mismatched accessor surfaces instead of yielding a partial
			// descriptor list.
			throw new Error(e.toString());
		}
	}

	/**
	 * The Introspector merges these descriptors with the two above, adding centralMeridian,
	 * centralParallel, falseEasting and the others for the conic bean.
	 */
	public BeanInfo[] getAdditionalBeanInfo() {
		BeanInfo[] result = new BeanInfo[1];
		result[0] = new IlvProjectionBeanInfo();
		return result;
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the original as cause. The cast is
	 * needed because initCause is declared to return Throwable.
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
