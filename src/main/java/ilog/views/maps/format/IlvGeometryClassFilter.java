package ilog.views.maps.format;

import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.graphic.style.IlvMapStyle;

/**
 * Represents the link between a Java class and a name designating a geometry.
 */

public class IlvGeometryClassFilter {
	private final Class featureClass;
	private final String name;
	static Class pointClass;
	static Class multiPointClass;

	/**
	 * Constructs an <code>IlvGeometryClassFilter</code> from
	 * <code>clazz</code> and a name.
	 * 
	 * @see IlvGeometryClassFilter#getFeatureClass()
	 * @see #getName()
	 */
	public IlvGeometryClassFilter(Class clazz, String name) {
		featureClass = clazz;
		this.name = name;
	}

	/**
	 * Returns true if geometryClass is accepted by this
	 * <code>IlvGeometryClassFilter</code>. If the <code>featureClass</code>
	 * of this <code>IlvGeometryClassFilter</code> was set to null,
	 * returns true. A filter on point geometries also accepts multi-point
	 * geometries.
	 */
	public boolean accept(Class geometryClass) {
		// The point and multi-point classes are loaded by name on first use and cached in static
		// fields. A filter whose class is the point class also accepts multi-point classes and
		// their subclasses. A failed load surfaces as NoClassDefFoundError.
		if ((featureClass == (pointClass == null ? pointClass = loadClass("ilog.views.maps.geometry.IlvMapPoint") : pointClass)
				&& (multiPointClass == null ? multiPointClass = loadClass("ilog.views.maps.geometry.IlvMapMultiPoint") : multiPointClass)
				.isAssignableFrom(geometryClass)))
			return true;		
		// A null feature class accepts every geometry class. Otherwise subclasses of the feature
		// class are accepted too.
		return featureClass == null || featureClass.isAssignableFrom(geometryClass);
	}

	/**
	 * Creates a default feature style for this
	 * <code>IlvGeometryClassFilter</code>.
	 * 
	 * @see #accept(Class)
	 * @see IlvDataSourceStylingFactory#createDefaultFeatureStyle(Class, String,
	 *      boolean)
	 */
	public IlvMapStyle createDefaultFeatureStyle(String layerName) {
		return IlvDataSourceStylingFactory.getFactory()
				.createDefaultFeatureStyle(featureClass, layerName, false);
	}

	/**
	 * Returns the name of this <code>IlvGeometryClassFilter</code>.
	 * 
	 * @see #getName()
	 */
	public String toString() {
		return name;
	}

	/**
	 * Returns the name of this <code>IlvGeometryClassFilter</code>
	 * 
	 * @see #toString()
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the feature class accepted by this
	 * <code>IlvGeometryClassFilter</code>
	 * 
	 * @see #accept(Class)
	 */
	public Class getFeatureClass() {
		return featureClass;
	}

	/**
	 * Wraps the checked ClassNotFoundException in an unchecked error that keeps it as the cause,
	 * so accept() declares no exception.
	 */
	static Class loadClass(String className) {
		Class clazz;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
		return clazz;
	}
}
