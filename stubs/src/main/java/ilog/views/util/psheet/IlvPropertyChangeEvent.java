/*
 * Stand-in for the graphics framework's IlvPropertyChangeEvent: the event a property sheet sends
 * when a value is edited. Its source is the property editor of the edited row, its property name
 * the shown name and its key the property's own name. It holds only the members the maps library
 * calls.
 */
package ilog.views.util.psheet;

import java.beans.PropertyChangeEvent;

public class IlvPropertyChangeEvent extends PropertyChangeEvent {

    private final String propertyKey;

    public IlvPropertyChangeEvent(Object source, String propertyKey, String propertyName,
                                  Object oldValue, Object newValue) {
        super(source, propertyName, oldValue, newValue);
        this.propertyKey = propertyKey;
    }

    /** Returns the name of the edited property (IlvPropertyDescriptor.getName()). */
    public String getPropertyKey() {
        return propertyKey;
    }
}
