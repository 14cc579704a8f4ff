package ilog.views.maps.propertysheet;

/**
 * The event sent to {@link InheritListener}s when the inheritance status of a
 * property is switched in an {@link IlvMapStylePropertySheet}.
 */
public class InheritEvent {
    private String property;
    private boolean inherit;

    /**
     * Creates an <code>InheritEvent</code>.
     * @param property The name of the property.
     * @param inherit  <code>true</code> if the property is now inherited.
     */
    public InheritEvent(String property, boolean inherit) {
        // Both values are kept as given; a null property name is not checked here.
        this.property = property;
        this.inherit = inherit;
    }

    /**
     * Returns the name of the property.
     */
    public String getProperty() {
        return property;
    }
}
