/*
 * Stand-in for the graphics framework's NamedPropertyEvent: a named property of a manager,
 * layer or graphic was added, removed or replaced. It holds only the members the maps library
 * calls.
 */
package ilog.views.event;

import ilog.views.IlvNamedProperty;

import java.util.EventObject;

public class NamedPropertyEvent extends EventObject {

    /** The property was added (there was none of that name). */
    public static final int PROPERTY_ADDED = 1;
    /** The property was removed (the new value is null). */
    public static final int PROPERTY_REMOVED = 2;
    /** The property replaced another of the same name. */
    public static final int PROPERTY_REPLACED = 3;

    private final String name;
    private final IlvNamedProperty oldValue;
    private final IlvNamedProperty newValue;
    private final int type;

    public NamedPropertyEvent(Object source, String name, IlvNamedProperty oldValue,
                              IlvNamedProperty newValue, int type) {
        super(source);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.type = type;
    }

    public String getPropertyName() {
        return name;
    }

    public IlvNamedProperty getOldValue() {
        return oldValue;
    }

    public IlvNamedProperty getNewValue() {
        return newValue;
    }

    /** PROPERTY_ADDED, PROPERTY_REMOVED or PROPERTY_REPLACED. */
    public int getType() {
        return type;
    }
}
