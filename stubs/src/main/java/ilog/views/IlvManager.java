/*
 * Stand-in for the graphics framework's IlvManager: the container of the graphic objects of a
 * map. It holds layers (IlvManagerLayer) of graphics, named properties with their listeners,
 * layer listeners, the views that show it, a selection, and draws its visible layers into a
 * view. It holds only the members the maps library calls (and those needed for them to work).
 */
package ilog.views;

import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.ManagerLayerVisibilityEvent;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IlvManager implements IlvGraphicBag {

    /** The layers, by index. */
    private final ArrayList layers = new ArrayList();
    /** Graphic to the layer holding it. */
    private final IdentityHashMap layerOf = new IdentityHashMap();
    /** Graphics that cannot be moved by interactors. */
    private final IdentityHashMap unmovable = new IdentityHashMap();
    /** Selected graphic to its selection, in selection order. */
    private final Map selections = new LinkedHashMap();
    private final HashMap namedProperties = new HashMap();
    private final ArrayList namedPropertyListeners = new ArrayList();
    private final ArrayList layerListeners = new ArrayList();
    /** The views showing this manager. */
    private final ArrayList views = new ArrayList();
    private int insertionLayer = 0;
    private boolean selectionAdjusting = false;
    private boolean contentsAdjusting = false;

    /** Creates a manager with one layer. */
    public IlvManager() {
        addLayer(-1);
    }

    // ------------------------------------------------------------------
    // Layers

    public int getLayersCount() {
        return layers.size();
    }

    /** The layer at index, or null when there is none. */
    public IlvManagerLayer getManagerLayer(int index) {
        return index >= 0 && index < layers.size() ? (IlvManagerLayer) layers.get(index) : null;
    }

    /** The layer holding obj, or null. */
    public IlvManagerLayer getManagerLayer(IlvGraphic obj) {
        return (IlvManagerLayer) layerOf.get(obj);
    }

    /** The layers, by index. */
    public IlvManagerLayer[] getManagerLayers() {
        return (IlvManagerLayer[]) layers.toArray(new IlvManagerLayer[layers.size()]);
    }

    /** Inserts a new layer at index (-1 or past the end: on top). */
    public void addLayer(int index) {
        addLayer(new IlvManagerLayer(), index);
    }

    /**
     * Inserts layer at index (-1 or past the end: on top); the layers above move up. The
     * graphics the layer holds join this manager.
     */
    public void addLayer(IlvManagerLayer layer, int index) {
        if (layer.manager != null)
            layer.manager.removeLayer(layer.index, false);
        if (index < 0 || index > layers.size())
            index = layers.size();
        layers.add(index, layer);
        layer.manager = this;
        renumber();
        for (int i = 0; i < layer.objects.size(); i++) {
            IlvGraphic g = (IlvGraphic) layer.objects.get(i);
            layerOf.put(g, layer);
            g.setGraphicBag(this);
        }
        fireLayerEvent(new ManagerLayerInsertedEvent(this, layer));
        if (!layer.objects.isEmpty())
            reDraw();
    }

    /** Removes the layer at index with its graphics. */
    public void removeLayer(int index, boolean redraw) {
        IlvManagerLayer layer = getManagerLayer(index);
        if (layer == null)
            return;
        layers.remove(index);
        for (int i = 0; i < layer.objects.size(); i++)
            forget((IlvGraphic) layer.objects.get(i));
        layer.manager = null;
        layer.index = -1;
        renumber();
        fireLayerEvent(new ManagerLayerRemovedEvent(this, layer));
        if (redraw)
            reDraw();
    }

    /** Exchanges the layers at index1 and index2. */
    public void swapLayers(int index1, int index2, boolean redraw) {
        IlvManagerLayer l1 = getManagerLayer(index1);
        IlvManagerLayer l2 = getManagerLayer(index2);
        if (l1 == null || l2 == null || l1 == l2)
            return;
        layers.set(index1, l2);
        layers.set(index2, l1);
        renumber();
        fireLayerEvent(new ManagerLayerMovedEvent(this, l1));
        fireLayerEvent(new ManagerLayerMovedEvent(this, l2));
        if (redraw)
            reDraw();
    }

    public void setLayerName(int index, String name) {
        IlvManagerLayer layer = getManagerLayer(index);
        if (layer != null)
            layer.setName(name);
    }

    /** The layer addObject(obj, redraw) puts objects in. */
    public void setInsertionLayer(int index) {
        insertionLayer = index;
    }

    private void renumber() {
        for (int i = 0; i < layers.size(); i++)
            ((IlvManagerLayer) layers.get(i)).index = i;
    }

    /** The layer at index, created (with the ones below it) if missing. */
    private IlvManagerLayer layerForInsertion(int index) {
        if (index < 0)
            index = 0;
        while (layers.size() <= index)
            addLayer(-1);
        return (IlvManagerLayer) layers.get(index);
    }

    // ------------------------------------------------------------------
    // Layer visibility

    /** The visibility of the layer at index for all views. */
    public boolean isVisible(int layer) {
        IlvManagerLayer l = getManagerLayer(layer);
        return l != null && l.isVisible();
    }

    /** The visibility set for view on the layer at index (true unless hidden there). */
    public boolean isVisible(IlvManagerView view, int layer) {
        IlvManagerLayer l = getManagerLayer(layer);
        return l != null && l.isVisible() && l.isVisibleInView(view);
    }

    /** Shows or hides the layer at index in all views. */
    public void setVisible(int layer, boolean visible, boolean redraw) {
        IlvManagerLayer l = getManagerLayer(layer);
        if (l == null || l.isVisible() == visible)
            return;
        l.setVisibleFlag(visible);
        fireLayerEvent(new ManagerLayerVisibilityEvent(this, l, null, visible));
        if (redraw)
            reDraw();
    }

    /** Shows or hides the layer at index in view. */
    public void setVisible(IlvManagerView view, int layer, boolean visible, boolean redraw) {
        IlvManagerLayer l = getManagerLayer(layer);
        if (l == null || l.isVisibleInView(view) == visible)
            return;
        l.setVisibleInView(view, visible);
        fireLayerEvent(new ManagerLayerVisibilityEvent(this, l, view, visible));
        if (redraw && view != null)
            view.repaint();
    }

    // ------------------------------------------------------------------
    // Objects

    /** Adds obj to the insertion layer. */
    public void addObject(IlvGraphic obj, boolean redraw) {
        addObject(obj, insertionLayer, redraw);
    }

    /** Adds obj on top of the layer at index (created if missing). */
    public void addObject(IlvGraphic obj, int layer, boolean redraw) {
        if (obj.getGraphicBag() != null)
            obj.getGraphicBag().removeObject(obj, redraw);
        IlvManagerLayer l = layerForInsertion(layer);
        l.objects.add(obj);
        layerOf.put(obj, l);
        obj.setGraphicBag(this);
        if (redraw)
            obj.reDraw();
    }

    /** Removes obj from its layer. */
    public void removeObject(IlvGraphic obj, boolean redraw) {
        IlvManagerLayer l = (IlvManagerLayer) layerOf.get(obj);
        if (l == null)
            return;
        IlvRect bbox = redraw ? obj.boundingBox(null) : null;
        l.objects.remove(obj);
        forget(obj);
        if (redraw)
            invalidateRegion(bbox);
    }

    /** Drops what the manager knows of obj (it left its layer). */
    void forget(IlvGraphic obj) {
        layerOf.remove(obj);
        unmovable.remove(obj);
        selections.remove(obj);
        if (obj.getGraphicBag() == this)
            obj.setGraphicBag(null);
    }

    /** Removes every graphic of the layer at index. */
    public void deleteAll(int layer, boolean redraw) {
        IlvManagerLayer l = getManagerLayer(layer);
        if (l == null)
            return;
        l.deleteAll();
        if (redraw)
            reDraw();
    }

    /** Tells whether obj lies in this manager. */
    public boolean isManaged(IlvGraphic obj) {
        return layerOf.containsKey(obj);
    }

    /**
     * Applies f to obj (with arg); when redraw, repaints the old and the new place of obj.
     */
    public void applyToObject(IlvGraphic obj, IlvApplyObject f, Object arg, boolean redraw) {
        IlvRect before = redraw ? obj.boundingBox(null) : null;
        // This stub keeps no spatial index, so f simply runs on obj. The real manager takes obj
        // out of its layer's quadtree before f and puts it back after, so bounds changed by f stay
        // indexed.
        f.apply(obj, arg);
        if (redraw) {
            invalidateRegion(before);
            obj.reDraw();
        }
    }

    /** Applies f (with arg) to every graphic of every layer. */
    public void map(IlvApplyObject f, Object arg) {
        for (int i = 0; i < layers.size(); i++)
            ((IlvManagerLayer) layers.get(i)).map(f, arg);
    }

    /**
     * The bounding box of the graphics of all layers seen through t (null: manager
     * coordinates); an empty rectangle when there are none.
     */
    public IlvRect computeBBox(IlvTransformer t) {
        IlvRect result = null;
        for (int i = 0; i < layers.size(); i++) {
            IlvManagerLayer l = (IlvManagerLayer) layers.get(i);
            for (int j = 0; j < l.objects.size(); j++) {
                IlvRect b = ((IlvGraphic) l.objects.get(j)).boundingBox(t);
                if (result == null)
                    result = new IlvRect(b);
                else
                    result.add(b);
            }
        }
        return result == null ? new IlvRect() : result;
    }

    /** A manager is a top-level bag: null. */
    public IlvGraphicBag getGraphicBag() {
        return null;
    }

    // ------------------------------------------------------------------
    // Movability and selection

    public void setMovable(IlvGraphic obj, boolean movable) {
        if (movable)
            unmovable.remove(obj);
        else
            unmovable.put(obj, Boolean.TRUE);
    }

    /** Selects or deselects obj; a selected object is drawn with its selection. */
    public void setSelected(IlvGraphic obj, boolean selected, boolean redraw) {
        if (selected == selections.containsKey(obj))
            return;
        if (selected) {
            if (!isManaged(obj))
                return;
            selections.put(obj, obj.makeSelection());
        } else {
            selections.remove(obj);
        }
        if (redraw)
            reDraw();
    }

    public boolean isSelected(IlvGraphic obj) {
        return selections.containsKey(obj);
    }

    /** Marks the start (true) and end (false) of a series of selection changes. */
    public void setSelectionAdjusting(boolean adjusting) {
        // The flag is only stored and never read. This stub has no selection listeners, unlike the
        // real manager, which passes the flag on in its selection events.
        selectionAdjusting = adjusting;
    }

    /** Marks the start (true) and end (false) of a series of content changes. */
    public void setContentsAdjusting(boolean adjusting) {
        // This stub sends no content-change events, unlike the real manager, which marks the
        // events of a series as adjusting. Here, ending a series only repaints every view.
        contentsAdjusting = adjusting;
        if (!adjusting)
            reDraw();
    }

    // ------------------------------------------------------------------
    // Named properties

    public IlvNamedProperty getNamedProperty(String name) {
        return (IlvNamedProperty) namedProperties.get(name);
    }

    /** Sets property, replacing the one of the same name; returns the replaced one. */
    public IlvNamedProperty setNamedProperty(IlvNamedProperty property) {
        IlvNamedProperty old = (IlvNamedProperty) namedProperties.put(property.getName(), property);
        int type = old == null ? NamedPropertyEvent.PROPERTY_ADDED
            : NamedPropertyEvent.PROPERTY_REPLACED;
        fireNamedPropertyEvent(new NamedPropertyEvent(this, property.getName(), old, property,
                                                      type));
        return old;
    }

    /** Removes the property of that name; returns it, or null. */
    public IlvNamedProperty removeNamedProperty(String name) {
        IlvNamedProperty old = (IlvNamedProperty) namedProperties.remove(name);
        if (old != null)
            fireNamedPropertyEvent(new NamedPropertyEvent(this, name, old, null,
                                                          NamedPropertyEvent.PROPERTY_REMOVED));
        return old;
    }

    /** The named properties of the manager. */
    public IlvNamedProperty[] getNamedProperties() {
        return (IlvNamedProperty[]) namedProperties.values()
            .toArray(new IlvNamedProperty[namedProperties.size()]);
    }

    public void addNamedPropertyListener(NamedPropertyListener listener) {
        if (!namedPropertyListeners.contains(listener))
            namedPropertyListeners.add(listener);
    }

    public void removeNamedPropertyListener(NamedPropertyListener listener) {
        namedPropertyListeners.remove(listener);
    }

    private void fireNamedPropertyEvent(NamedPropertyEvent event) {
        Object[] all = namedPropertyListeners.toArray();
        for (int i = 0; i < all.length; i++)
            ((NamedPropertyListener) all[i]).propertyChanged(event);
    }

    // ------------------------------------------------------------------
    // Layer listeners

    public void addManagerLayerListener(ManagerLayerListener listener) {
        if (!layerListeners.contains(listener))
            layerListeners.add(listener);
    }

    public void removeManagerLayerListener(ManagerLayerListener listener) {
        layerListeners.remove(listener);
    }

    private void fireLayerEvent(ManagerLayerEvent event) {
        Object[] all = layerListeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ManagerLayerListener l = (ManagerLayerListener) all[i];
            if (event instanceof ManagerLayerInsertedEvent)
                l.layerInserted((ManagerLayerInsertedEvent) event);
            else if (event instanceof ManagerLayerRemovedEvent)
                l.layerRemoved((ManagerLayerRemovedEvent) event);
            else if (event instanceof ManagerLayerMovedEvent)
                l.layerMoved((ManagerLayerMovedEvent) event);
            else
                l.layerChanged(event);
        }
    }

    // ------------------------------------------------------------------
    // Views and drawing

    /** The views showing this manager. */
    public Enumeration getViews() {
        return Collections.enumeration(new ArrayList(views));
    }

    /** Called by a view that starts (add) or stops showing this manager. */
    void viewAttached(IlvManagerView view, boolean add) {
        if (add) {
            if (!views.contains(view))
                views.add(view);
        } else {
            views.remove(view);
        }
    }

    /** Repaints all the views. */
    public void reDraw() {
        for (int i = 0; i < views.size(); i++)
            ((IlvManagerView) views.get(i)).repaint();
    }

    /** Repaints, in every view, the part showing region (manager coordinates). */
    public void invalidateRegion(IlvRect region) {
        if (region == null) {
            reDraw();
            return;
        }
        for (int i = 0; i < views.size(); i++)
            ((IlvManagerView) views.get(i)).invalidateRect(region);
    }

    /** Draws, into dst, the layers visible in view in index order, then the selections. */
    public void draw(Graphics dst, IlvManagerView view) {
        for (int i = 0; i < layers.size(); i++) {
            IlvManagerLayer l = (IlvManagerLayer) layers.get(i);
            if (l.isVisible(view))
                l.draw(dst, view);
        }
        IlvTransformer t = view == null ? null : view.getTransformer();
        Object[] sel = selections.values().toArray();
        for (int i = 0; i < sel.length; i++) {
            IlvSelection s = (IlvSelection) sel[i];
            IlvManagerLayer l = getManagerLayer(s.getObject());
            if (l != null && l.isVisible(view) && s.getObject().isVisible())
                s.draw(dst, t);
        }
    }
}
