package ilog.views.maps.propertysheet;

import java.util.EventListener;

/**
 * A listener told when the inheritance status of a property is switched in an
 * {@link IlvMapStylePropertySheet}.
 * @see IlvMapStylePropertySheet#addInheritedListener
 */
public interface InheritListener extends EventListener {
    /**
     * Called when the user switches the inheritance status of a property.
     * @param evt The event.
     */
    public void inherit(InheritEvent evt);
}
