/*
 * Stand-in for the graphics framework's IlvManagerLayer: one layer of a manager, holding graphic
 * objects drawn in insertion order, with a name, an opacity, a visibility (for all views and per
 * view), visibility filters and named properties. It holds only the members the maps library
 * calls (and those the manager and the streams need).
 *
 * Persistence: write(IlvOutputStream) saves the name, the opacity, the visibility, the
 * persistent visibility filters and the persistent named properties; IlvOutputStream adds the
 * layer's graphics to the layer's fields (key "objects") unless isSavingObjects() says not to,
 * and the (IlvInputStream) constructor reads all of them back.
 */
package ilog.views;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public class IlvManagerLayer implements IlvPersistentObject {

    /** The key of the graphics among the fields of a saved layer. */
    public static final String OBJECTS_KEY = "objects";
    private static final String NAMED_PROPERTIES_KEY = "namedProperties";

    IlvManager manager;
    int index = -1;
    private String name;
    private float alpha = 1f;
    private boolean visible = true;
    /** View to Boolean: the visibility set for one view. */
    private final Map viewVisibility = new WeakHashMap();
    private final Vector filters = new Vector();
    /** The graphics, in drawing order. */
    final ArrayList objects = new ArrayList();
    private HashMap namedProperties;
    private HashMap properties;

    public IlvManagerLayer() {
    }

    /** Reads the fields write(IlvOutputStream) and IlvOutputStream saved. */
    public IlvManagerLayer(IlvInputStream stream) throws IlvReadFileException {
        try {
            name = stream.readString("name");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            alpha = stream.readFloat("alpha");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            visible = stream.readBoolean("visible");
        } catch (IlvFieldNotFoundException e) {
        }
        IlvPersistentObject[] list = readList(stream, "filters");
        for (int i = 0; i < list.length; i++)
            if (list[i] instanceof IlvLayerVisibilityFilter)
                filters.addElement(list[i]);
        list = readList(stream, NAMED_PROPERTIES_KEY);
        for (int i = 0; i < list.length; i++)
            if (list[i] instanceof IlvNamedProperty)
                setNamedProperty((IlvNamedProperty) list[i]);
        list = readList(stream, OBJECTS_KEY);
        for (int i = 0; i < list.length; i++)
            if (list[i] instanceof IlvGraphic) {
                IlvGraphic g = (IlvGraphic) list[i];
                objects.add(g);
                if (stream.getGraphicBag() != null)
                    g.setGraphicBag(stream.getGraphicBag());
            }
    }

    private static IlvPersistentObject[] readList(IlvInputStream stream, String key)
        throws IlvReadFileException {
        try {
            IlvPersistentObject[] list = stream.readPersistentObjects(key);
            if (list != null)
                return list;
        } catch (IlvFieldNotFoundException e) {
        }
        return new IlvPersistentObject[0];
    }

    /** Saves the name, opacity, visibility, filters and persistent named properties. */
    public void write(IlvOutputStream stream) throws IOException {
        if (name != null)
            stream.write("name", name);
        if (alpha != 1f)
            stream.write("alpha", alpha);
        if (!visible)
            stream.write("visible", false);
        if (!filters.isEmpty())
            stream.write("filters", filters.elements());
        if (namedProperties != null) {
            ArrayList list = new ArrayList();
            for (Iterator i = namedProperties.values().iterator(); i.hasNext();) {
                IlvNamedProperty p = (IlvNamedProperty) i.next();
                if (p.isPersistent())
                    list.add(p);
            }
            if (!list.isEmpty())
                stream.write(NAMED_PROPERTIES_KEY,
                             (IlvPersistentObject[]) list.toArray(new IlvPersistentObject[0]));
        }
    }

    /**
     * Tells whether IlvOutputStream saves the graphics of the layer with it (key "objects"):
     * true here; a layer whose graphics are made again after reading (a tiled layer) answers
     * false.
     */
    public boolean isSavingObjects() {
        return true;
    }

    // ------------------------------------------------------------------
    // Identity

    /** The manager holding the layer, or null. */
    public IlvManager getManager() {
        return manager;
    }

    /** The index of the layer in its manager (0 is drawn first), or -1. */
    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The opacity the layer is drawn with, 0 to 1. */
    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    // ------------------------------------------------------------------
    // Objects

    /** The number of graphics in the layer. */
    public int getCardinal() {
        return objects.size();
    }

    /** The graphics of the layer, in drawing order (a snapshot). */
    public IlvGraphicEnumeration getElements() {
        return new IlvGraphicEnumeration(objects);
    }

    /** Removes every graphic of the layer. */
    public void deleteAll() {
        for (int i = 0; i < objects.size(); i++) {
            IlvGraphic g = (IlvGraphic) objects.get(i);
            if (manager != null)
                manager.forget(g);
            g.setGraphicBag(null);
        }
        objects.clear();
    }

    /** Applies f (with arg) to every graphic of the layer. */
    public void map(IlvApplyObject f, Object arg) {
        Object[] all = objects.toArray();
        for (int i = 0; i < all.length; i++)
            f.apply((IlvGraphic) all[i], arg);
    }

    /**
     * Applies f (with arg) to the graphics of the layer that meet rect (manager coordinates);
     * trect is rect seen through t.
     */
    public void mapIntersects(IlvRect rect, IlvRect trect, IlvApplyObject f, Object arg,
                              IlvTransformer t) {
        // Every graphic is tested here, while the real layer narrows the search with its quadtree.
        Object[] all = objects.toArray();
        for (int i = 0; i < all.length; i++) {
            IlvGraphic g = (IlvGraphic) all[i];
            if (g.intersects(rect, trect, t))
                f.apply(g, arg);
        }
    }

    // ------------------------------------------------------------------
    // Visibility

    /** The visibility of the layer for all views. */
    public boolean isVisible() {
        return visible;
    }

    /** Sets the visibility of the layer for all views (the manager fires the event). */
    void setVisibleFlag(boolean visible) {
        this.visible = visible;
    }

    /**
     * Tells whether the layer shows in view: visible for all views, not hidden for that view,
     * and accepted by every visibility filter.
     */
    public boolean isVisible(IlvManagerView view) {
        if (!visible)
            return false;
        if (view != null) {
            Boolean b = (Boolean) viewVisibility.get(view);
            if (b != null && !b.booleanValue())
                return false;
        }
        for (int i = 0; i < filters.size(); i++)
            if (!((IlvLayerVisibilityFilter) filters.elementAt(i)).isVisible(this, view))
                return false;
        return true;
    }

    /** The visibility set for view alone (true unless hidden there). */
    public boolean isVisibleInView(IlvManagerView view) {
        Boolean b = (Boolean) viewVisibility.get(view);
        return b == null || b.booleanValue();
    }

    void setVisibleInView(IlvManagerView view, boolean visible) {
        viewVisibility.put(view, Boolean.valueOf(visible));
    }

    /** Tells whether view hides the layer for a while; no view does so here. */
    public boolean isTemporarilyHidden(IlvManagerView view) {
        return false;
    }

    public void addVisibilityFilter(IlvLayerVisibilityFilter filter) {
        if (!filters.contains(filter))
            filters.addElement(filter);
    }

    /** The visibility filters of the layer. */
    public Enumeration getVisibilityFilters() {
        return ((Vector) filters.clone()).elements();
    }

    // ------------------------------------------------------------------
    // Properties

    public IlvNamedProperty getNamedProperty(String name) {
        return namedProperties == null ? null : (IlvNamedProperty) namedProperties.get(name);
    }

    public IlvNamedProperty setNamedProperty(IlvNamedProperty property) {
        if (namedProperties == null)
            namedProperties = new HashMap();
        return (IlvNamedProperty) namedProperties.put(property.getName(), property);
    }

    public IlvNamedProperty removeNamedProperty(String name) {
        return namedProperties == null ? null : (IlvNamedProperty) namedProperties.remove(name);
    }

    /** A client property (not saved), or null. */
    public Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    /** Sets a client property (not saved); null removes it. */
    public void setProperty(String key, Object value) {
        if (value == null) {
            if (properties != null)
                properties.remove(key);
            return;
        }
        if (properties == null)
            properties = new HashMap();
        properties.put(key, value);
    }

    // ------------------------------------------------------------------
    // Drawing

    /**
     * Draws the visible graphics of the layer that meet the clip of dst, through the transformer
     * of view, with the opacity of the layer. Subclasses draw more (or other things) here.
     */
    protected void draw(Graphics dst, IlvManagerView view) {
        IlvTransformer t = view == null ? null : view.getTransformer();
        Rectangle clip = dst.getClipBounds();
        IlvRect area = clip == null ? null
            : new IlvRect(clip.x, clip.y, clip.width, clip.height);
        drawObjects(dst, area, t);
    }

    /**
     * Prints the layer: draws its visible graphics that meet area (seen through t) through t.
     */
    public void print(Graphics dst, IlvRect area, IlvTransformer t) {
        drawObjects(dst, area, t);
    }

    /** Draws the visible graphics meeting area (null: all) through t, with the layer opacity. */
    void drawObjects(Graphics dst, IlvRect area, IlvTransformer t) {
        Composite old = null;
        Graphics2D g2 = dst instanceof Graphics2D ? (Graphics2D) dst : null;
        if (alpha < 1f && g2 != null) {
            old = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }
        try {
            Object[] all = objects.toArray();
            for (int i = 0; i < all.length; i++) {
                IlvGraphic g = (IlvGraphic) all[i];
                if (!g.isVisible())
                    continue;
                if (area != null) {
                    IlvRect b = g.boundingBox(t);
                    if (b.x > area.x + area.width || b.x + b.width < area.x
                        || b.y > area.y + area.height || b.y + b.height < area.y)
                        continue;
                }
                g.draw(dst, t);
            }
        } finally {
            if (old != null)
                g2.setComposite(old);
        }
    }
}
