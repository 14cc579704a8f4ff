package ilog.views.maps;

import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represent the interface of the input data of the
 * <CODE>IlvMapLayer</CODE> method <CODE>drawFeature</CODE>. 
 * For every feature coming from the data layers, an instanciation  is provided 
 * to the IlvMapLayer<CODE>drawFeature</CODE> method.  
 * <p> A feature is composed of three parts :
 * <ul><li> its geometry <li> its id <li> its attributes.</ul> 
 * The geometry is the most important part.
 * <p>
 * See {@link ilog.views.maps.IlvMapGeometry},
 *     {@link ilog.views.maps.IlvFeatureAttribute}.
 * </p>
 */
public class IlvMapFeature 
{
    private IlvMapGeometry geometry = null;
    private IlvAttributeInfoProperty attributeInfo = null;
    private IlvFeatureAttributeProperty attributes = null;
    private IlvCoordinateSystem coordinateSystem = null;
    private Object id = null;
    /**
     * Created on the first setProperty with a non-null value. Until then propertyKeys throws
     * NullPointerException.
     */
    private Hashtable properties = null;
    
    /**
     * Constructs a new instance.
     */
    public IlvMapFeature()
    {
    }

    /**
     * Sets the feature geometry.
     */
    public final void setGeometry(IlvMapGeometry geometry)
    {
	this.geometry = geometry;
    }

    /**
     * Gets the geometry.
     * @return Geometry.
     */
    public final IlvMapGeometry getGeometry()
    {
	return geometry;
    }

    /**
     * Sets the attribute information,
     * The protocol of the attribute information must be respected by the
     * feature attribute when providing the coordinates values of attributes.
     */
    public final void setAttributeInfo(IlvAttributeInfoProperty ainfo)
    {
	this.attributeInfo = ainfo;
    }

    /**
     * Gets the attribute information.
     * @return Attribute information.
     */
    public final IlvAttributeInfoProperty getAttributeInfo()
    {
	return attributeInfo;
    }

    /**
     * Sets the feature attribute.
     */
    public final void setAttributes(IlvFeatureAttributeProperty attr)
    {
	this.attributes = attr;
    }

    /**
     * Gets the attribute.
     * @return Attribute.
     */
    public final IlvFeatureAttributeProperty getAttributes()
    {
	return attributes;
    }

    /**
     * Sets the coordinate system of the feature.
     * See {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem}      
     */
    public final void setCoordinateSystem(IlvCoordinateSystem coordSys)
    {
	coordinateSystem = coordSys;
    }

    /**
     * Gets the coordinate system of the feature.
     * See {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem}
     */
    public final IlvCoordinateSystem getCoordinateSystem()
    {
	return coordinateSystem;
    }

    /**
     * Sets the feature ID. This method does not check that
     * it is unique.
     */
    public final void setId(Object id)
    {
	// No uniqueness check is made; two features may share an ID.
	this.id = id;
    }

    /**
     * Returns the ID of the feature.
     * @return The ID.
     */
    public final Object getId()
    {
	return id;
    }
    
    /**
     * Returns an enumeration over properties keys assigned to a feature.
     * @exception NullPointerException if there exists no such hashtable.
     */
    public final Enumeration propertyKeys() 
    {
	return properties.keys();
    }

    /**
     * Stores a custom property that can be used by renderers to customize
     * their behaviors.
     * If <code>value</code> is <code>null</code> then property named <code>key</code>
     * is removed (see {@link #removeProperty}).
     * @see #getProperty
     */
    public final Object setProperty(String key, Object value)
    {
	if (value != null) {
            if (properties == null)
                properties = new Hashtable(5);
            // Returns the value previously stored under key, or null. Hashtable accepts no null
            // key, so a null key throws NullPointerException.
            return properties.put(key, value);
        } 
        // A null value removes the key and returns the old value, so setProperty(k, null) is the
        // same as removeProperty(k).
        return removeProperty(key);
    }

    /**
     * Removes a property previously set with setProperty.
     * @return the value set for the property with the specified name.
     * @see #setProperty
     */
    public final Object removeProperty(String name)
    {
        return properties != null ? properties.remove(name) : null;
    }
    
    

    /**
     * Returns a property set with setProperty.
     * @return the value set for the property with the specified name.
     * @see #setProperty
     */
    public final Object getProperty(String name)
    {
	return properties != null ? properties.get(name) : null;
    }

    /**
     * Removes all properties previously set.
     * @see #setProperty
     */
    public final void removeAllProperties()
    {
        if (properties != null) {
            // The table stays allocated but empty, so propertyKeys still works after this call.
            properties.clear();
        }
    }
}
