/*
 * Describes five properties shared by projections to JavaBeans introspection. These are
 * usingLongitudeReduction, centralMeridian, centralParallel, falseNorthing and falseEasting. The
 * longitude editor is attached to the meridian and the latitude editor to the parallel. Each
 * projection-specific BeanInfo in this package returns an instance of this class from
 * getAdditionalBeanInfo, so these descriptors are merged into theirs. Editor classes are loaded by
 * name on first use and cached in static fields.
 */
package ilog.views.maps.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class IlvProjectionBeanInfo
extends SimpleBeanInfo
{
	public PropertyDescriptor[]
		getPropertyDescriptors()
	{
		try {
			// No editor class is set here, so bean tools fall back to their default editor for
			// this property's type.
			PropertyDescriptor ulr =
				new PropertyDescriptor("usingLongitudeReduction",
									   beanClass);

			PropertyDescriptor cm =
				new PropertyDescriptor("centralMeridian", beanClass);
			// The meridian is a longitude, so it gets the longitude editor, loaded by name on the
			// first call and then reused.
			cm.setPropertyEditorClass((longitudeEditorClass == null ? (longitudeEditorClass = ilog.views.maps.beaninfo.IlvProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLongitudeEditor")) : longitudeEditorClass));

			PropertyDescriptor cp =
				new PropertyDescriptor("centralParallel", beanClass);
			// The parallel is a latitude and shares the latitude editor used for latitude
			// properties in the other projection BeanInfos.
			cp.setPropertyEditorClass((latitudeEditorClass == null ? (latitudeEditorClass = ilog.views.maps.beaninfo.IlvProjectionBeanInfo.class$("ilog.views.maps.beans.editor.IlvLatitudeEditor")) : latitudeEditorClass));

			// The false offsets have no custom editor and are edited as plain values.
			PropertyDescriptor fn =
				new PropertyDescriptor("falseNorthing", beanClass);

			PropertyDescriptor fe =
				new PropertyDescriptor("falseEasting", beanClass);

			// Array order sets the order of the descriptors returned, starting with the
			// longitude-reduction flag.
			PropertyDescriptor rc[] = {
				ulr,
				cm, cp,
				fn, fe
			};

			return rc;
		} catch (IntrospectionException e) {
			// Any of the five properties lacking a getter or setter on the projection class makes
			// the whole call fail with this Error.
			throw new Error(e.toString());
		}
	}

	/**
	 * Loaded during static initialization, so a missing projection class fails initialization of
	 * this BeanInfo and of every BeanInfo that creates one.
	 */
	private final static Class beanClass =
			IlvProjectionBeanInfo.beanClassCache == null ? (IlvProjectionBeanInfo.beanClassCache = ilog.views.maps.beaninfo.IlvProjectionBeanInfo.class$("ilog.views.maps.projection.IlvProjection")) : IlvProjectionBeanInfo.beanClassCache;
	/**
	 * Filled lazily by getPropertyDescriptors, separately from latitudeEditorClass.
	 */
	static Class longitudeEditorClass;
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
