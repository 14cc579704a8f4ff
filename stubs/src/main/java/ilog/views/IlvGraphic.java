/*
 * Stand-in for the graphics framework's IlvGraphic: the base class of every graphic object a
 * manager holds. It holds only the members the maps library calls (and those needed for them to
 * work): drawing, bounds, transformation, copy, the bag the object lies in, named and client
 * properties, visibility, selection and persistence.
 */
package ilog.views;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class IlvGraphic implements IlvPersistentObject {

    /** The key under which the persistent named properties are saved. */
    static final String NAMED_PROPERTIES_KEY = "namedProperties";

    private IlvGraphicBag graphicBag;
    private boolean visible = true;
    /** Name to IlvNamedProperty, or null. */
    private HashMap namedProperties;
    /** Client properties (not saved), or null. */
    private HashMap properties;

    public IlvGraphic() {
    }

    /** Copy constructor: copies the visibility and a copy of each named property. */
    public IlvGraphic(IlvGraphic source) {
        visible = source.visible;
        if (source.namedProperties != null) {
            for (Iterator i = source.namedProperties.values().iterator(); i.hasNext();) {
                IlvNamedProperty p = ((IlvNamedProperty) i.next()).copy();
                if (p != null)
                    setNamedProperty(p);
            }
        }
        if (source.properties != null)
            properties = new HashMap(source.properties);
    }

    /** Reads the fields written by write(IlvOutputStream). */
    public IlvGraphic(IlvInputStream stream) throws IlvReadFileException {
        try {
            visible = stream.readBoolean("visible");
        } catch (IlvFieldNotFoundException e) {
            visible = true;
        }
        IlvPersistentObject[] props;
        try {
            props = stream.readPersistentObjects(NAMED_PROPERTIES_KEY);
        } catch (IlvFieldNotFoundException e) {
            props = null;
        }
        if (props != null)
            for (int i = 0; i < props.length; i++)
                if (props[i] instanceof IlvNamedProperty)
                    setNamedProperty((IlvNamedProperty) props[i]);
    }

    /** Returns a copy of this object. */
    public abstract IlvGraphic copy();

    /** Draws the object through the transformer t (null means identity). */
    public abstract void draw(Graphics dst, IlvTransformer t);

    /** The bounds of the object seen through t (null means identity). */
    public abstract IlvRect boundingBox(IlvTransformer t);

    /** Changes the geometry of the object by t. */
    public abstract void applyTransform(IlvTransformer t);

    /** The bounds of the object in manager coordinates. */
    public IlvRect boundingBox() {
        return boundingBox(null);
    }

    /**
     * Tells whether the point p (manager coordinates), tp (p seen through t), lies in the
     * object. The default tests the bounding box seen through t.
     */
    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        IlvRect r = boundingBox(t);
        return tp.x >= r.x && tp.x <= r.x + r.width && tp.y >= r.y && tp.y <= r.y + r.height;
    }

    /**
     * Tells whether the object meets the rectangle rect (manager coordinates), trect (rect
     * seen through t). The default tests the bounding box seen through t.
     */
    public boolean intersects(IlvRect rect, IlvRect trect, IlvTransformer t) {
        IlvRect r = boundingBox(t);
        return r.x <= trect.x + trect.width && trect.x <= r.x + r.width
            && r.y <= trect.y + trect.height && trect.y <= r.y + r.height;
    }

    /** Tells whether the object grows with the zoom (true) or keeps its size. */
    public boolean zoomable() {
        return true;
    }

    // ------------------------------------------------------------------
    // The bag

    /** The bag (manager or graphic set) holding the object, or null. */
    public IlvGraphicBag getGraphicBag() {
        return graphicBag;
    }

    /** Called by a bag when the object enters it (bag) or leaves it (null). */
    public void setGraphicBag(IlvGraphicBag bag) {
        graphicBag = bag;
    }

    /** The outermost bag holding the object, or null. */
    public IlvGraphicBag getTopLevelGraphicBag() {
        IlvGraphicBag bag = graphicBag;
        while (bag != null && bag.getGraphicBag() != null)
            bag = bag.getGraphicBag();
        return bag;
    }

    /** Asks the views of the manager holding the object to repaint it. */
    public void reDraw() {
        IlvGraphicBag bag = getTopLevelGraphicBag();
        if (bag instanceof IlvManager) {
            IlvRect r = boundingBox(null);
            IlvManager m = (IlvManager) bag;
            if (zoomable())
                m.invalidateRegion(r);
            else
                m.reDraw();
        }
    }

    // ------------------------------------------------------------------
    // Visibility and selection

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets whether the object is filled. Objects without an inside ignore it; the shapes that
     * can be filled override it.
     */
    public void setFillOn(boolean on) {
    }

    /** Makes the object that shows this object selected. */
    public IlvSelection makeSelection() {
        return new IlvDrawSelection(this);
    }

    // ------------------------------------------------------------------
    // Properties

    public IlvNamedProperty getNamedProperty(String name) {
        return namedProperties == null ? null : (IlvNamedProperty) namedProperties.get(name);
    }

    /** Sets a named property, replacing the one of the same name; returns the replaced one. */
    public IlvNamedProperty setNamedProperty(IlvNamedProperty property) {
        if (namedProperties == null)
            namedProperties = new HashMap();
        return (IlvNamedProperty) namedProperties.put(property.getName(), property);
    }

    /** Removes the named property of that name; returns it, or null. */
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
    // Persistence

    /** Writes the visibility and the persistent named properties. */
    public void write(IlvOutputStream stream) throws IOException {
        if (!visible)
            stream.write("visible", false);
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
}
