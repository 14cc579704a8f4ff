package ilog.views.maps.beans;

import ilog.views.IlvLayerVisibilityFilter;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

/**
 * A component that lists the layers of the manager displayed by a view and
 * reports whether each layer is visible. Each layer is shown by a caption
 * component with a visibility checkbox, a name and a representation. If set
 * in editable mode, the layer captions can be reordered with drag and drop.
 * <p>
 * The name, representation and layout of a layer caption can be changed with
 * <code>setLayerName</code>, <code>setLayerRepresentation</code> and
 * <code>setLegendLayout</code>.
 * </p>
 */
public class IlvJMapLegend
        extends JPanel {

    /**
     * Holds the caption panel so the list of captions can scroll when it is taller than the
     * legend.
     */
    private JScrollPane _scrollPane;

    private JPanel _captionPanel;

    private IlvManagerView _view;

    /**
     * Custom caption names, keyed by layer. An entry exists only for a non-null name, and it is
     * dropped when its layer is removed from the manager.
     */
    private Hashtable _names = new Hashtable();

    /**
     * Custom representation components, keyed by layer. Only non-null values are stored.
     */
    private Hashtable _representations = new Hashtable();

    private Hashtable _labels = new Hashtable();

    /**
     * Per-layer layout managers for the caption content. A layer with no entry gets a new
     * LeftRightLayout when its caption is built.
     */
    private Hashtable _legendLayouts = new Hashtable();

    private ManagerChangedListener _managerChangedListener;

    private ManagerLayerListener _managerLayerListener;

    private TransformerListener _transformerListener;

    /**
     * Number of captions whose layer has neither a name nor a representation. It is recomputed by
     * countDirtyCaptions.
     */
    private int _dirtyCaptions = 0;

    private boolean _editable;

    private String _filteredText = " (Filtered)";

    private String _unnamedLayerText = "(No name)";

    /**
     * When true, the checkbox changes the layer's visibility in the manager as well as in the
     * view.
     */
    private boolean _isLayerVisibilityGlobal = false;

    /**
     * Constructs a new map legend with no attached view.
     */
    public IlvJMapLegend() {
        buildUI();
    }

    /**
     * Changes the view to display in this legend. Calls to this
     * method with <code>null</code> disconnects this legend from
     * its associated view/manager pair.
     * @param view The new view. Can be <code>null</code>.
     */
    public final void setView(IlvManagerView view) {
        if (view == _view) {
            return;
        }
        // clear internal structures if managers differ
        if (view != null && _view != null &&
                view.getManager() != _view.getManager()) {
            _names.clear();
            _legendLayouts.clear();
            _representations.clear();
        }

        // Listeners are removed from the old view and manager before being added to the new ones,
        // so the legend never listens to two managers at once.
        if (_view != null) {
            detachView(_view);
            if (_view.getManager() != null) {
                detachManager(_view.getManager());
            }
        }
        if (view != null) {
            attachView(view);
            if (view.getManager() != null) {
                attachManager(view.getManager());
            }
        }
        _view = view;
        // Captions are rebuilt only when a view is set, because addCaptions reads the manager
        // through _view.
        if (_view != null) {
            updateAll();
        }

        // With no view the legend shows no captions.
        if (_view == null) {
            clearCaptions();
            repaint();
        }
        countDirtyCaptions();
    }

    /**
     * Sets the behavior of this component with
     * respect to globally visible layers.
     * @param value false if the changes affect only the current view,
     *              true for all views on the current manager.
     * @see #isLayerGlobalVisibilityMode()
     */
    public void setLayerGlobalVisibilityMode(boolean value) {
        _isLayerVisibilityGlobal = value;
    }

    /**
     * Determines if the changes affect only
     * the current view, or all views on the current manager.
     * @see #setLayerGlobalVisibilityMode(boolean)
     */
    public boolean isLayerGlobalVisibilityMode() {
        return _isLayerVisibilityGlobal;
    }

    /**
     * Retrieves the view currently displayed by this
     * component or <code>null</code> if there is none.
     */
    public final IlvManagerView getView() {
        return _view;
    }

    /**
     * Updates the entire content of the legend. This method removes all
     * captions and recreates them from the current status (position and
     * visibility) of the layers.
     */
    public void updateAll() {
        clearCaptions();
        addCaptions();
        repaint();
    }

    /**
     * Sets the LayoutManager for one of the legends. When not installed with a
     * specific LayoutManager, the legend renders using <code>LeftRightLayout</code>.
     * @see StackLayout
     */
    public void setLegendLayout(IlvManagerLayer layer, LayoutManager layoutManager) {
        // A null layout removes the stored entry, but existing captions keep their current layout
        // because the caption ignores a null layout.
        if (_legendLayouts.containsKey(layer)) {
            _legendLayouts.remove(layer);
        }
        if (layoutManager != null) {
            _legendLayouts.put(layer, layoutManager);
        }

        Component[] comps = _captionPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof _CaptionComponent &&
                ((_CaptionComponent) comp).getLayer() == layer) {
                ((_CaptionComponent) comp).setLegendLayout(layoutManager);
            }
        }
    }

    /**
     * Accesses the LayoutManager of one of the legends.
     * @see StackLayout
     */
    public LayoutManager getLegendLayout(IlvManagerLayer layer) {
        if (_legendLayouts.containsKey(layer)) {
            return (LayoutManager)_legendLayouts.get(layer);
        }
        return null;
    }


    /**
     * Associates a name to the legend of an IlvManagerLayer.
     * @param layer The layer.
     * @param name The new name to appear in the legend.
     */
    public void setLayerName(IlvManagerLayer layer, String name) {
        // A null name removes the custom name, and the captions fall back to the layer's own name.
        if (_names.containsKey(layer)) {
            _names.remove(layer);
        }
        if (name != null) {
            _names.put(layer, name);
        }
        Component[] comps = _captionPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof _CaptionComponent &&
                ((_CaptionComponent) comp).getLayer() == layer) {
                ((_CaptionComponent) comp).setLegendLabel(name);
                comp.repaint();
            }
        }
    }

    /**
     * Queries the current name of the legend of an IlvManagerLayer that has been
     * set with <code>setLayerName</code>.
     * @param layer The layer.
     * @see #setLayerName(ilog.views.IlvManagerLayer, String)
     */
    public String getLayerName(IlvManagerLayer layer) {
        if (_names.containsKey(layer)) {
            return (String) _names.get(layer);
        }
        return null;
    }

    /**
     * Associates a component as a representation in the legend of an
     * IlvManagerLayer.
     * @param layer The layer.
     */
    public void setLayerRepresentation(IlvManagerLayer layer, Component rep) {
        // A null representation removes the stored entry and leaves the caption with no
        // representation, which marks it dirty.
        if (_representations.containsKey(layer)) {
            _representations.remove(layer);
        }
        if (rep != null) {
            _representations.put(layer, rep);
        }
        Component[] comps = _captionPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof _CaptionComponent &&
                ((_CaptionComponent) comp).getLayer() == layer) {
                ((_CaptionComponent) comp).setRepresentation(rep);
            }
        }
    }

    /**
     * Queries the current representation of the legend of an IlvManagerLayer
     * that has been set with <code>setLayerRepresentation</code>, or null if
     * there is no representation.
     * @param layer The layer.
     * @see #setLayerRepresentation(ilog.views.IlvManagerLayer, Component)
     */
    public Component getLayerRepresentation(IlvManagerLayer layer) {
        if (_representations.containsKey(layer)) {
            return (Component) _representations.get(layer);
        }
        return null;
    }

    /**
     * Queries the <code>JLabel</code> that shows the name of the layer in the
     * legend, if it exists.
     * @param layer The layer.
     */
    public JLabel getLayerLabel(IlvManagerLayer layer) {
        // Returns the label of the first caption bound to this layer. Returns null if the layer
        // has no caption, for example because it is hidden or the legend has no view.
        Component[] comps = _captionPanel.getComponents();
        for (Component comp : comps) {
            if (comp instanceof _CaptionComponent &&
                    ((_CaptionComponent) comp).getLayer() == layer) {
                return ((_CaptionComponent) comp).getLabel();
            }
        }
        return null;
    }

    /**
     * Creates the label in the legend that displays the name of a layer.
     * @param unnamedLayerText The initial text of the label.
     */
    public JLabel createLayerLabel(String unnamedLayerText) {
        return new JLabel(unnamedLayerText);
    }


    /**
     * Controls whether the caption components can be changed.
     * @param editable if editable is true, the captions can be reordered by
     *        drag and drop.
     */
    public void setEditable(boolean editable) {
        if (_editable == editable) {
            return;
        }
        _editable = editable;
        // The drag listeners are attached only when a caption is built, so the captions are
        // rebuilt to apply the new mode.
        if (_view != null) {
            updateAll();
        }
    }

    /**
     * Tests if layers in the legend can be changed.
     */
    public boolean isEditable() {
        return _editable;
    }

    /**
     * Sets the text added to the name of filtered layers in the legend.
     */
    public void setFilteredText(String text) {
        _filteredText = text;
    }

    /**
     * Gets the text added to the name of filtered layers in the legend.
     */
    public String getFilteredText() {
        return _filteredText;
    }

    /**
     * Sets the text shown in the legend for a layer that does not have a name.
     */
    public void setUnnamedLayerText(String text) {
        _unnamedLayerText = text;
    }

    /**
     * Gets the text shown in the legend for a layer that does not have a name.
     */
    public String getUnnamedLayerText() {
        return _unnamedLayerText;
    }




    /*
     * Detaches this legend from a manager.
     */
    private void detachManager(IlvManager mgr) {
        mgr.removeManagerLayerListener(_managerLayerListener);
    }

    /*
     * Attaches this legend to a manager.
     */
    private void attachManager(IlvManager mgr) {
        mgr.addManagerLayerListener(_managerLayerListener);
    }

    /*
     * Detaches this legend from a view.
     */
    private void detachView(IlvManagerView view) {
        view.removeManagerChangedListener(_managerChangedListener);
        view.removeTransformerListener(_transformerListener);
    }

    /*
     * Attaches this legend to a view.
     */
    private void attachView(IlvManagerView view) {
        view.addManagerChangedListener(_managerChangedListener);
        view.addTransformerListener(_transformerListener);
    }

    /*
     * Counts the captions that are set to *dirty* state.
     */
    private void countDirtyCaptions() {
        // Every child of the caption panel is cast to _CaptionComponent. The panel must therefore
        // hold only captions.
        _dirtyCaptions = 0;
        Component[] comps = _captionPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (((_CaptionComponent) comps[i]).isDirty()) {
                _dirtyCaptions++;
            }
        }
    }

    /*
     * Builds the inner UI.
     */
    private void buildUI() {
        setLayout(new BorderLayout());

        _captionPanel = new JPanel();
        // Captions are stacked in the same order as the manager's layer indices.
        _captionPanel.setLayout(new StackLayout(2, 0));

        _scrollPane = new JScrollPane(_captionPanel);
        add(_scrollPane, BorderLayout.CENTER);

        _managerLayerListener = new ManagerLayerListener() {
            public void layerChanged(ManagerLayerEvent event) {
                updateAll();
            }

            // The dirty count is refreshed only after an insertion. Other layer events rebuild the
            // captions without recounting.
            public void layerInserted(ManagerLayerInsertedEvent event) {
                updateAll();
                countDirtyCaptionsOf(IlvJMapLegend.this);
            }

            public void layerMoved(ManagerLayerMovedEvent event) {
                updateAll();
            }

            public void layerRemoved(ManagerLayerRemovedEvent event) {
                // Removes the per-layer settings of the removed layer so the tables keep no
                // entries for layers that no longer exist. Only the stale captions are removed, so
                // the others keep their state.
                IlvManagerLayer removedLayer = event.getLayer();
                if (getLayerNames(IlvJMapLegend.this)
                        .containsKey(removedLayer)) {
                    getLayerNames(IlvJMapLegend.this).remove(removedLayer);
                }
                if (getLayerRepresentations(IlvJMapLegend.this)
                        .containsKey(removedLayer)) {
                    getLayerRepresentations(IlvJMapLegend.this)
                            .remove(removedLayer);
                }
                if (getLegendLayouts(IlvJMapLegend.this)
                        .containsKey(removedLayer)) {
                    getLegendLayouts(IlvJMapLegend.this)
                            .remove(removedLayer);
                }
                removeStaleCaptionsOf(IlvJMapLegend.this);
                repaint();
            }
        };

        _managerChangedListener = new ManagerChangedListener() {
            public void managerChanged(ManagerChangedEvent mce) {
                IlvManager oldMgr = mce.getOldValue();
                if (oldMgr != null) {
                    detachManagerOf(IlvJMapLegend.this, oldMgr);
                }
                IlvManager newMgr = mce.getNewValue();
                if (newMgr != null) {
                    attachManagerOf(IlvJMapLegend.this, newMgr);
                }
                // A new manager gets a fresh set of captions. The per-layer tables are not cleared
                // here.
                clearCaptionsOf(IlvJMapLegend.this);
                addCaptionsOf(IlvJMapLegend.this);
                repaint();
            }
        };

        _transformerListener = new TransformerListener() {
            // A zoom or pan can change what the visibility filters report, so each caption label
            // is refreshed with or without the filtered text.
            public void transformerChanged(TransformerChangedEvent evt) {
                Component[] captions =
                        getCaptionPanel(IlvJMapLegend.this).getComponents();
                for (int i = 0; i < captions.length; i++) {
                    _CaptionComponent caption =
                        (_CaptionComponent)captions[i];
                    caption.updateVisibility();
                }
            }
        };
    }

    /*
     * Removes all captions from the captionPanel.
     */
    private void clearCaptions() {
        _captionPanel.removeAll();
    }

    /*
     * Removes all captions references to a removed layer.
     */
    private void removeStaleCaptions() {
        // Without a view or manager, nothing can be compared and the captions are left unchanged.
        if (_view == null || _view.getManager() == null) {
            return;
        }
        IlvManager mgr = _view.getManager();
        int count = mgr.getLayersCount();

        // Works on a snapshot of the components, so removing captions inside the loop does not
        // shift the indices being visited.
        Component[] comps = _captionPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof _CaptionComponent) {
                IlvManagerLayer layer = ((_CaptionComponent) comps[i])
                        .getLayer();

                boolean found = false;
                for (int j = 0; (!found && j < count); j++) {
                    if (mgr.getManagerLayer(j) == layer) {
                        found = true;
                    }
                }

                if (!found) {
                    _captionPanel.remove(comps[i]);
                }
            }
        }

        // Relays out the panel after removals so the remaining captions close the gaps.
        invalidate();
        validate();
    }

    /*
     * Add captions to the captionPanel for all items in the manager.
     */
    private void addCaptions() {
        // Precondition: _view is non-null. With no manager, no caption is added.
        IlvManager mgr = _view.getManager();
        if (mgr == null) {
            return;
        }
        int count = mgr.getLayersCount();

        invalidate();
        for (int i = 0; i < count; i++) {
            IlvManagerLayer layer = mgr.getManagerLayer(i);
            // Layers marked with the "_IlvHiddenLayer" property never get a caption.
            if (layer.getProperty("_IlvHiddenLayer") == null) {
                _CaptionComponent legend = new _CaptionComponent(
                    layer, _editable);
                _captionPanel.add(legend);
            }
        }
        validate();
    }

    /*
     * Finds the index of a layer.
     */
    private static int indexOfLayer(IlvManager mgr, IlvManagerLayer layer) {
        // Linear search by identity. Returns -1 when the layer is not in the manager.
        int count = mgr.getLayersCount();
        for (int i = 0; i < count; i++) {
            if (mgr.getManagerLayer(i) == layer) {
                return i;
            }
        }
        return -1;
    }


    /**
     * <code>_CaptionComponent</code> is the renderer of each element (one for
     * each layer) of the legend.
     */
    private class _CaptionComponent extends JPanel {

        private JCheckBox _visibilityCheckBox = new JCheckBox();

        private JPanel _component = new JPanel();

        private JLabel _label;

        private Component _representation;

        private IlvManagerLayer _layer;

        private boolean _dirty;

        public void setDirty(boolean d) {
            _dirty = d;
        }

        public boolean isDirty() {
            return _dirty;
        }

        private String _layerName;

        public _CaptionComponent(IlvManagerLayer layer, boolean editable) {
            super();
            // The label starts with the unnamed-layer text. A null text becomes "" because JLabel
            // is given a string.
            _label = createLayerLabel(getUnnamedLayerText() == null ? ""
                    : getUnnamedLayerText());
            _representation = null;
            _layer = layer;
            setDirty(false);

            setLayout(new BorderLayout());
            setBorder(new BevelBorder(BevelBorder.RAISED));

            // Mouse listeners are added only in editable mode, so read-only captions cannot be
            // dragged.
            if (editable) {
                _Adapter adapter = new _Adapter();
                addMouseListener(adapter);
                addMouseMotionListener(adapter);
            }

            add(_visibilityCheckBox, BorderLayout.BEFORE_LINE_BEGINS);
            _visibilityCheckBox.setSelected(isLayerVisible());
            _visibilityCheckBox.addItemListener(new CaptionItemListener());

            // Layout, label and representation come from the legend's tables, so settings made
            // before the caption existed still apply.
            if (_legendLayouts.containsKey(layer)) {
                setLegendLayout((LayoutManager) _legendLayouts.get(layer));
            } else {
                setLegendLayout(new LeftRightLayout());
            }
            if (_names.containsKey(layer)) {
                setLegendLabel((String) _names.get(layer));
            } else {
                setLegendLabel(null);
            }

            // The label must be added before the representation, so with the default layout the
            // name comes first.
            _component.add(_label);

            if (_representations.containsKey(layer)) {
                setRepresentation((Component) _representations.get(layer));
            } else {
                setRepresentation(DefaultMapRepresentation
                        .GetRepresentation(layer));
            }
            add(_component, BorderLayout.CENTER);
            // Adds the filtered suffix straight away if a filter currently hides the layer.
            updateVisibility();
        }

        /**
         * A layer counts as visible only if it is visible both in this view and on the layer
         * itself. It counts as not visible when there is no view, no manager, or the layer is not
         * in the manager.
         */
        public boolean isLayerVisible() {
            if (_view == null) {
                return false;
            }
            IlvManager manager = _view.getManager();
            if (manager == null) {
                return false;
            }
            int layerIndex = IlvJMapLegend.findLayerIndex(manager, _layer);
            if (layerIndex == -1) {
                return false;
            }
            boolean visible = _view.isVisible(layerIndex);
            if (visible) {
                visible = _layer.isVisible();
            }
            return visible;
        }

        /*
         * Update the label according to the visibility filters.
         */
        public void updateVisibility() {
            String captionText = null;
            if (_layerName == null) {
                captionText = getUnnamedLayerText() == null ? ""
                        : getUnnamedLayerText();
            } else {
                captionText = _layerName;
            }

            // Verify the layer is in the manager
            IlvManager mgr = _view.getManager();
            // Leaves the label untouched when the layer has left the manager.
            if (IlvJMapLegend.findLayerIndex(mgr, _layer) == -1) {
                return;
            }

            boolean hasFilter = false;
            Enumeration enume = _layer.getVisibilityFilters();
            while (enume.hasMoreElements()) {
                IlvLayerVisibilityFilter filter = (IlvLayerVisibilityFilter) enume
                        .nextElement();
                // A single filter that hides the layer in this view is enough to add the suffix.
                if (!filter.isVisible(_layer, _view)) {
                    hasFilter = true;
                }
            }

            if (hasFilter) {
                String fText = getFilteredText();
                if (fText != null) {
                    captionText += fText;
                }
            }
            _label.setText(captionText);
        }

        JLabel getLabel() {
            return _label;
        }

        public void setLegendLabel(String text) {
            // A null text falls back to the layer's own name. The caption is marked dirty only
            // when neither name exists.
            if (text == null) {
                if (_layer.getName() != null) {
                    _layerName = _layer.getName();
                } else {
                    _layerName = null;
                    setDirty(true);
                }
            } else {
                _layerName = text;
            }

            if (_layerName != null) {
                _label.setText(_layerName);
            } else {
                _label.setText(getUnnamedLayerText() == null ? ""
                        : getUnnamedLayerText());
            }
        }

        public String getLegendLabel() {
            return _layerName;
        }

        public IlvManagerLayer getLayer() {
            return _layer;
        }

        public void setLegendLayout(LayoutManager layoutManager) {
            // A null layout keeps the current one. It is not reset to the default.
            if (layoutManager == null) {
                return;
            }
            _component.setLayout(layoutManager);
            _component.repaint();
        }

        /*
         * Shows or hides the layer when the visibility checkbox changes.
         */
        final class CaptionItemListener implements ItemListener {

            public void itemStateChanged(ItemEvent itemEvent) {
                // ensure a view is attached
                if (IlvJMapLegend.getViewOf(IlvJMapLegend.this) == null) {
                    return;
                }

                IlvManager manager = IlvJMapLegend
                        .getViewOf(IlvJMapLegend.this).getManager();
                int idx = IlvJMapLegend.findLayerIndex(manager, _layer);
                if (idx == -1) {
                    return;
                }

                boolean nvis = _visibilityCheckBox.isSelected();
                // In global mode the view's visibility is set first, then the manager-wide
                // visibility. Otherwise only this view changes.
                if (IlvJMapLegend.isLayerGlobalVisibilityOf(
                        IlvJMapLegend.this)) {
                    manager.setVisible(IlvJMapLegend.getViewOf(
                            IlvJMapLegend.this),
                            idx, nvis, true);
                    manager.setVisible(idx, nvis, true);
                } else {
                    manager.setVisible(IlvJMapLegend.getViewOf(
                            IlvJMapLegend.this),
                            idx, nvis, true);
                }

                // Triple-buffered layers keep a cached image that would still show the old
                // visibility.
                if (IlvJMapLegend.getViewOf(
                        IlvJMapLegend.this)
                        .getTripleBufferedLayerCount() > 0) {
                    IlvJMapLegend.getViewOf(
                            IlvJMapLegend.this)
                            .invalidateTripleBuffer(true);
                }

                // Only a layer that has just been shown needs its tiles for the current view
                // loaded.
                if (nvis) {
                    // If tiled layer, update tiles if needed.
                    IlvManagerLayer layer = manager.getManagerLayer(idx);
                    if (layer instanceof IlvTiledLayer) {
                        IlvTiledLayer jmvLayer = (IlvTiledLayer) layer;
                        IlvTileController ctrl = jmvLayer.getTileController();
                        if (ctrl != null) {
                            ctrl.updateView(IlvJMapLegend.getViewOf(
                                    IlvJMapLegend.this));
                        }
                    }
                }

                // Re-evaluates the filtered suffix after the visibility change.
                updateVisibility();
            }
        }

        public void setRepresentation(Component newRep) {
            // Swaps the component only when it changes, so the same component is never added
            // twice.
            if (newRep != _representation) {
                if (_representation != null) {
                    _component.remove(_representation);
                }
                _representation = newRep;
                if (_representation != null) {
                    _component.add(_representation);
                }
            }
            // Marked dirty whenever it ends up with no representation, even if it already had
            // none.
            if (_representation == null) {
                setDirty(true);
            }
        }

        public Component getRepresentation() {
            return _representation;
        }

    }



    /**
     * <code>_Adapter</code> is a mouse adapter to reorder the layers
     * in this legend.
     */
    private final class _Adapter implements MouseListener, MouseMotionListener {

        Container cp;

        int dragXOffset;

        int dragYOffset;

        Rectangle dragBounds;

        Graphics g;

        int grabOffsetY;

        Component pressedComponent;

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }

        /*
         * Returns which legend caption contains the specified coordinates. It
         * searches the caption panel component properly.
         */
        Component componentAt(int x, int y) {
            Rectangle box;
            for (int i = 0; i < cp.getComponentCount(); i++) {
                Component cp_i = cp.getComponent(i);
                box = cp_i.getBounds();
                if (box.contains(x, y)) {
                    return cp_i;
                }
            }
            return null;
        }

        /*
         * Handle mouse press.
         */
        public void mousePressed(MouseEvent e) {
            // These coordinates are relative to the pressed caption.
            dragXOffset = e.getX();
            dragYOffset = e.getY();

            Component comp = ((Component) e.getSource());
            dragBounds = comp.getBounds();
            cp = ((Component) e.getSource()).getParent();
            // XOR mode makes drawing the same rectangle twice erase it. Release and drag depend on
            // this to remove the outline.
            g = cp.getGraphics();
            g.setXORMode(Color.black);
            g.setColor(cp.getBackground());
            g.drawRect(dragBounds.x, dragBounds.y,
                       dragBounds.width, dragBounds.height);
            // For example, a press at y=5 on a caption with bounds y=40 gives grabOffsetY = -35.
            grabOffsetY = dragYOffset - dragBounds.y;
            pressedComponent = comp;
        }

        /*
         * Moves a layer `in` after another layer (`with`)
         */
        public void moveLayerAfter(IlvManagerLayer in, IlvManagerLayer with) {
            // Bubbles `in` upward one adjacent swap at a time until it takes `with`'s index. For
            // example, from 1 to 3 it swaps (1,2) and then (2,3). The order of the other layers is
            // kept.
            IlvManager mgr = in.getManager();
            int firstIx = in.getIndex();
            int secondIx = with.getIndex();

            for (int x = firstIx; x < secondIx; x++) {
                // Redraw is deferred to a single reDraw after all swaps.
                mgr.swapLayers(x, x + 1, false);
            }
            mgr.reDraw();
        }

        /*
         * Moves a layer `in` before another layer (`with`)
         */
        public void moveLayerBefore(IlvManagerLayer in, IlvManagerLayer with) {
            IlvManager mgr = in.getManager();
            int firstIx = in.getIndex();
            int secondIx = with.getIndex();

            // Bubbles `with` down to `in`'s index, which requires in.getIndex() < with.getIndex().
            // For example, with at 3 and in at 1, it swaps (3,2) and then (2,1).
            for (int x = secondIx; x > firstIx; x--) {
                mgr.swapLayers(x, x - 1, false);
            }

            mgr.reDraw();
        }

        /*
         * Handle mouse release.
         */
        public void mouseReleased(MouseEvent event) {
            // erase the drawing outline
            g.drawRect(dragBounds.x, dragBounds.y,
                       dragBounds.width, dragBounds.height);
            int x = event.getX();
            int y = event.getY();
            // Get the translation information from the source
            Point origin = ((Component) event.getSource()).getLocation();
            // Update the x,y
            x += origin.x;
            y += origin.y;

            // A drop outside every caption does not reorder the layers.
            Component droppedComponent = componentAt(x, y);

            if (droppedComponent != null) {
                IlvManagerLayer pressedLayer =
                    ((_CaptionComponent) pressedComponent).getLayer();
                IlvManagerLayer droppedLayer =
                    ((_CaptionComponent) droppedComponent).getLayer();

                if (droppedLayer != pressedLayer) {
                    // In both branches the pressed layer ends at the dropped layer's index.
                    if (droppedLayer.getIndex() < pressedLayer.getIndex()) {
                        moveLayerBefore(droppedLayer, pressedLayer);
                    } else {
                        moveLayerAfter(pressedLayer, droppedLayer);
                    }
                }
            } else {
                dragBounds = null;
            }
        }

        /*
         * Handle mouse drag.
         */
        public void mouseDragged(MouseEvent e) {
            int y = e.getY();
            /*
             * Update the outline of the caption being dragged, using
             * y - grabOffsetY so the outline keeps the same position relative
             * to the grab point.
             */
            // Erase the previous image position before redrawing
            g.drawRect(dragBounds.x, dragBounds.y,
                       dragBounds.width, dragBounds.height);
            // compute the new position from the current event position
            // and the offset of the initial drag position.
            dragBounds.y = y - grabOffsetY;
            // draw the new image position
            g.drawRect(dragBounds.x, dragBounds.y,
                       dragBounds.width, dragBounds.height);
        }
    }

    /**
     * Counts the dirty captions of a legend.
     */
    static void countDirtyCaptionsOf(IlvJMapLegend legend) {
        legend.countDirtyCaptions();
    }

    /**
     * Package-level accessors let the anonymous listeners reach the legend's private state.
     */
    static Hashtable getLayerNames(IlvJMapLegend legend) {
        return legend._names;
    }

    static Hashtable getLayerRepresentations(IlvJMapLegend legend) {
        return legend._representations;
    }

    static Hashtable getLegendLayouts(IlvJMapLegend legend) {
        return legend._legendLayouts;
    }

    /**
     * Removes all captions that don't correspond to current layers.
     */
    static void removeStaleCaptionsOf(IlvJMapLegend legend) {
        legend.removeStaleCaptions();
    }

    static void detachManagerOf(IlvJMapLegend legend, IlvManager mgr) {
        legend.detachManager(mgr);
    }

    static void attachManagerOf(IlvJMapLegend legend, IlvManager mgr) {
        legend.attachManager(mgr);
    }

    static void clearCaptionsOf(IlvJMapLegend legend) {
        legend.clearCaptions();
    }

    static void addCaptionsOf(IlvJMapLegend legend) {
        legend.addCaptions();
    }

    static JPanel getCaptionPanel(IlvJMapLegend legend) {
        return legend._captionPanel;
    }

    static IlvManagerView getViewOf(IlvJMapLegend legend) {
        return legend._view;
    }

    /**
     * Returns -1 when the layer is not in the manager. Callers treat that as a layer no longer
     * shown.
     */
    static int findLayerIndex(IlvManager mgr, IlvManagerLayer layer) {
        return indexOfLayer(mgr, layer);
    }

    static boolean isLayerGlobalVisibilityOf(IlvJMapLegend legend) {
        return legend._isLayerVisibilityGlobal;
    }
}
