package ilog.views.maps.graphic.style;

import java.util.EventObject;

/**
 * The event sent to the {@link StyleListener}s of an {@link IlvMapStyle}
 * when one of its attributes changes. The source of the event is the style.
 */
public class StyleEvent extends EventObject {

    /**
     * The name of the changed attribute.
     */
    final String attributeName;
    /**
     * The value of the attribute before the change.
     */
    final Object oldValue;
    /**
     * The value of the attribute after the change.
     */
    final Object newValue;

    /**
     * Creates a style event.
     * @param style The style whose attribute changed.
     * @param attributeName The name of the attribute.
     * @param oldValue The previous value of the attribute.
     * @param newValue The new value of the attribute.
     */
    public StyleEvent(IlvMapStyle style, String attributeName,
                      Object oldValue, Object newValue) {
        // The style becomes the event source, returned by getSource().
        super(style);
        this.attributeName = attributeName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Returns the name of the changed attribute.
     */
    public String getAttribute() {
        return attributeName;
    }

    /**
     * Returns the new value of the changed attribute.
     */
    public Object getNewValue() {
        // The stored object is returned as given, not copied; it may be null.
        return newValue;
    }
}
