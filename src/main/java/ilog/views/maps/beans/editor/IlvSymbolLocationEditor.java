package ilog.views.maps.beans.editor;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * This interface must be implemented by classes that realize a symbol location editor.
 */
public interface IlvSymbolLocationEditor {
    public void setLon(double lon);
    public double getLon();
    public void setLat(double lat);
    /**
     * Takes latitude first and longitude second; swapping the arguments swaps the axes.
     */
    public void setLatLon(double lat, double lon);
    public double getLat();
    public JComponent getComponent();
    public void addPropertyChangeListener(PropertyChangeListener l);
    public void removePropertyChangeListener(PropertyChangeListener l);
}
