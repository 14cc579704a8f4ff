package ilog.views.maps.beans.editor;

import ilog.views.IlvManagerView;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This class is a property editor for the <code>java.awt.geom.Rectangle2D</code> 
 * type. It is used to edit the coordinates defining map bounds.
 */
public class IlvBoundsPropertyEditor extends PropertyEditorSupport {

    /**
     * One formatter instance is shared by every editor of this class, and getAsText changes its
     * stored point, so it holds mutable state.
     */
    private final static IlvCoordinateFormatter defaultFormatter = new IlvDMSCoordinateFormatter();

    // The '_textFormatter' is used by the 'getAsText()' function.
    // The '_formatter' is used by the GUI to display the values.
    // Both default to DMS.
    private IlvCoordinateFormatter _textFormatter = defaultFormatter;
    private IlvCoordinateFormatter _formatter = defaultFormatter;
    private Rectangle2D bounds;
    private JPanel panel;
    private IlvCoordinatePanelFactory.CoordRectangleInputPanel inputPanel;
    private IlvManagerView view;

    /**
     * Gets the custom editor, if any.
     */
    @Override
	public Component getCustomEditor() {
        // The panel is built once. If setView already created an input panel while no panel
        // existed, it is only added here. Otherwise rebuildInputPanel creates it and adds it,
        // since panel is now set.
        if (panel == null) {
            panel = new JPanel();
            panel.putClientProperty("__PSheetDialogTitleKey", "Property Editor: Bounds");

            if (inputPanel == null) {
                rebuildInputPanel();
            } else {
                panel.add(inputPanel);
            }
        }
        // A top-level ancestor exists only once the panel has been placed in a window. With a view
        // set, a dialog is made non-modal so other windows, such as the view, stay usable while it
        // is open.
        Container root = panel.getTopLevelAncestor();
        if ((root instanceof JDialog) && (view != null)) {
            ((JDialog) root).setModal(false);
        }

        return panel;
    }

    /**
     * Returns an expression for initializing the property.
     */
    @Override
	public String getJavaInitializationString() {
        return "new Rectangle2D.Double()";
    }

    /**
     * This property editor does not paint its value.
     */
    @Override
	public boolean isPaintable() {
        return false;
    }

    /**
     * Do nothing.
     */
    @Override
	public void paintValue(Graphics gfx, Rectangle box){
    }

    /**
     * This property editor has a custom editor.
     */
    @Override
	public boolean supportsCustomEditor() {
        return true;
    }

    @Override
	public void setValue(Object v) {
        // A value that is not a Rectangle2D fails this cast with ClassCastException.
        bounds = (Rectangle2D) v;
        super.setValue(v);
        if (inputPanel != null) {
            // Rectangle x is longitude and y is latitude. A corner is pushed only when it differs,
            // so a change that came from the panel's own listener is not written back into the
            // panel.
            if (inputPanel.getLatMin() != bounds.getMinY() ||
                inputPanel.getLonMin() != bounds.getMinX()) {
                inputPanel.setLatLonMin(bounds.getMinY(), bounds.getMinX());
            }
            if (inputPanel.getLatMax() != bounds.getMaxY() ||
                inputPanel.getLonMax() != bounds.getMaxX()) {
                inputPanel.setLatLonMax(bounds.getMaxY(), bounds.getMaxX());
            }
        }
    }

    /**
     * Returns the value as text.
     */
    @Override
	public String getAsText() {
        if (bounds != null) {
            // The formatter holds a single point, so each toString must be taken before the next
            // setLonLat.
            _textFormatter.setLonLat(bounds.getMinX(), bounds.getMinY());
            String min = _textFormatter.toString();
            _textFormatter.setLonLat(bounds.getMaxX(), bounds.getMaxY());
            String max = _textFormatter.toString();
            // The result looks like "<min corner> -> <max corner>".
            return min + " -> " + max;
        } else {
            return "n/a";
        }
    }

    /**
     * Returns the value.
     */
    @Override
	public Object getValue() {
        return bounds;
    }

    /**
     * Sets the view whose display preferences define which
     * coordinate formatter to use.
     * If null is passed as parameter, the default formatter (
     * <code>IlvDMSCoordinateFormatter</code>) is used.
     */
    public void setView(IlvManagerView v) {
        // The view must be assigned before currentFormatter reads it. Changing both the view and
        // the formatter rebuilds the input panel twice.
        if (view != v) {
            view = v;
            rebuildInputPanel();
        }
        if (currentFormatter() != _formatter) {
            _formatter = currentFormatter();
            // The text formatter follows the GUI formatter from now on. Passing null brings both
            // back to defaultFormatter.
            _textFormatter = _formatter;
            rebuildInputPanel();
        }
    }

    /**
     * Sets the bean whose property is changed by this editor.
     * If it is a static map style, the display preferences of
     * the underlying layer, if available, are used to display
     * parameters in the right format.
     * @param target The object of the property.
     */
    public void setTarget(Object target) {
        // Targets that are not map styles leave the view unchanged. If several layer listeners
        // have views, the last one found sets the view.
        if (target instanceof IlvMapStyle) {
            IlvMapStyle mapStyle = (IlvMapStyle) target;
            for (Iterator it = mapStyle.getStyleListeners(); it.hasNext();) {
                Object listener = it.next();
                if (listener instanceof IlvMapLayer.MapLayerStyleListener) {
                    IlvMapLayer layer = ((IlvMapLayer.MapLayerStyleListener) listener).getMapLayer();
                    // Only the first main view of a layer is used.
                    IlvManagerView[] views = layer.getMainViews();
                    if (views != null && views.length > 0) {
                        setView(views[0]);
                    }
                }
            }
        }
    }

    private IlvCoordinateFormatter currentFormatter() {
        IlvDisplayPreferencesProperty displayPrefs = null;
        // With no view, no manager or no display preferences property, the DMS default is used.
        if (view != null && view.getManager() != null) {
            displayPrefs = (IlvDisplayPreferencesProperty)
                view.getManager().getNamedProperty("__IlvDisplayPreferencesProperty");
        }
        if (displayPrefs == null) {
            return defaultFormatter;
        } else {
            return displayPrefs.getDisplayPreferences().getCoordinateFormatter();
        }
    }

    private void rebuildInputPanel() {
        // When panel is still null, the new input panel is only created here and is added later by
        // getCustomEditor.
        if (inputPanel != null && panel != null) {
            // Clean up old input panel first
            panel.remove(inputPanel);
        }
        // Create the input panel
        inputPanel = IlvCoordinatePanelFactory.createCoordRectangleInputPanel(view, _formatter);
        if (bounds != null) {
            // Sync input panel with bounds
            inputPanel.setLatLonMin(bounds.getMinY(), bounds.getMinX());
            inputPanel.setLatLonMax(bounds.getMaxY(), bounds.getMaxX());
        }
        inputPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // Rectangle2D.Double takes a width and height, not max corners. Lon 2..5 and
                    // lat 40..43 give (2, 40, 3, 3).
                    setValue(
                        new Rectangle2D.Double(
                            inputPanel.getLonMin(),
                            inputPanel.getLatMin(),
                            inputPanel.getLonMax() - inputPanel.getLonMin(),
                            inputPanel.getLatMax() - inputPanel.getLatMin()));
                }
            });
        if (panel != null) {
            // Add new input panel to our UI
            panel.add(inputPanel);
        }
    }
}
