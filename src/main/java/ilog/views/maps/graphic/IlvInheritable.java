package ilog.views.maps.graphic;

/**
 * An object whose attributes can be inherited from a parent object
 * instead of being held locally.
 * @see ilog.views.maps.graphic.style.IlvMapStyle
 */
public interface IlvInheritable {

    /**
     * Specifies whether the attribute <code>key</code> is inherited.
     * @param key The name of the attribute.
     * @param inherit <code>true</code> to inherit the value, <code>false</code>
     * to hold it locally.
     */
    void setInherited(String key, boolean inherit);

    /**
     * Returns whether the attribute <code>key</code> is inherited.
     * @param key The name of the attribute.
     */
    boolean isInherited(String key);
}
