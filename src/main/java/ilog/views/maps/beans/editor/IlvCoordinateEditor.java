package ilog.views.maps.beans.editor;

import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvProjectionUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This abstract class provides a property editor to change geographic
 * coordinates. Coordinates are expressed as double values expressed
 * in radians. This property editor implements a text to value and value
 * to text transformation based on degree, minutes, seconds coordinates (DMS).
 * Fractions of minutes and seconds are also possible.
 */
public abstract class IlvCoordinateEditor implements PropertyEditor {

    /**
     * Held in radians and starts at 0.
     */
    protected double current = 0;

    private Vector listeners = null;

    /**
     * Does nothing.
     */
    public IlvCoordinateEditor() {
    }

    /**
     * Sets the value for this property editor.
     * @param o The value to assign to this property editor expressed as
     * a <code>java.lang.Double</code> built from the coordinate expressed
     * in radians.
     */
    public void setValue(Object o) {
        // Unlike setAsText, this fires no property change. Null or a non-Double value throws.
        this.current = ((Double) o).doubleValue();
    }

    /**
     * Returns the value for this property editor.
     * @return The value of this property editor expressed as
     * a <code>java.lang.Double</code> built from the coordinate expressed
     * in radians.
     */
    public Object getValue() {
        // Returns a new Double on each call.
        return new Double(current);
    }

    /**
     * Is the value for this property editor paintable ?
     * @return a boolean set to <code>false</code> to inform
     * the property sheet that this property editor is not paintable.
     */
    public boolean isPaintable() {
        return false;
    }

    /**
     * Paints the current value in the given panel.
     * It does nothing. (not paintable)
     */
    public void paintValue(Graphics gfx, Rectangle box) {
    }

    /**
     * Returns the java initialization string for this value.
     * Falls back to <code>"0"</code>, which will be
     * <code>0</code> in radian..
     */
    public String getJavaInitializationString() {
        return "0";
    }

    /**
     * Sets the value for this property editor from a String.
     * @param s The text value that must be transformed as Radian.
     */
    public void setAsText(String s) throws IllegalArgumentException {
        // Save the old value to be able
        // to fire the property change event with the original value.
        double oldValue = current;
        try {
            // We accept the degree symbol ° to separate degrees from minutes.
            // This has to be replaced by the character D.
            s = s.replace('\u00b0','D'); 
            // The D character is used to notify that we want degrees, minutes, seconds.
            current = IlvProjectionUtil.DMSToRadian(s);
        } catch (IlvBadProjectionParameter e){
            // On a parse failure, current keeps its old value because the assignment never
            // happened.
            throw new IllegalArgumentException(e.getMessage());
        }
        // An event fires only when the value really changes, so entering the same text twice
        // notifies once.
        if (current != oldValue) {
            firePropertyChange(oldValue, current);
        }
    }


    /**
     * Returns null.
     */
    public String[] getTags() {
        // No tags, so a property sheet edits the value as text.
        return null;
    }

    /**
     * Returns null since this property editor doesn't have a custom
     * GUI.
     */
    public java.awt.Component getCustomEditor() {
        return null;
    }

    /**
     * As this property editor doesn't have a custom
     * GUI, returns false.
     */
    public boolean supportsCustomEditor() {
        return false;
    }

    /**
     * Events carry a null property name and the old and new values as Doubles. Listeners are
     * called in the order they were added.
     */
    public void firePropertyChange(double previous, double current) {
        // No list exists before the first listener is added, so nothing fires until then.
        if (listeners != null) {
            Enumeration elements = listeners.elements();
            while (elements.hasMoreElements()) {
                ((PropertyChangeListener) elements.nextElement()).propertyChange(
                    new PropertyChangeEvent(this, null, new Double(previous), new Double(current)));
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        // Duplicates are kept: a listener added twice is notified twice, and each removal drops
        // only one entry.
        listeners.addElement(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners != null) {
            listeners.removeElement(listener);
        }
    }

}
