/*
 * Stand-in for the graphics framework's IlvGraphicSet: a graphic made of other graphics, which
 * it holds as their bag, draws in order and can name. It holds only the members the maps library
 * calls, and those needed for them to work.
 */
package ilog.views.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Vector;

public class IlvGraphicSet extends IlvGraphic implements IlvGraphicBag {

    /** The graphics of the set, in drawing order. Subclasses may read it directly. */
    protected Vector<IlvGraphic> list = new Vector<IlvGraphic>();

    /** Graphic to name, for the graphics that have one. */
    private final IdentityHashMap<IlvGraphic, String> names = new IdentityHashMap<IlvGraphic, String>();

    /** Creates an empty set. */
    public IlvGraphicSet() {
    }

    /** Copy constructor: the set holds copies of the graphics of source, with their names. */
    public IlvGraphicSet(IlvGraphicSet source) {
        super(source);
        for (int i = 0; i < source.list.size(); i++) {
            IlvGraphic g = source.list.elementAt(i);
            IlvGraphic c = g.copy();
            if (c == null)
                continue;
            insert(c, list.size());
            String name = source.names.get(g);
            if (name != null)
                names.put(c, name);
        }
    }

    /** Reads the set that write(IlvOutputStream) wrote. */
    public IlvGraphicSet(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        IlvPersistentObject[] objects = stream.readPersistentObjects("objects");
        String[] objectNames = null;
        try {
            objectNames = stream.readStringArray("names");
        } catch (IlvFieldNotFoundException e) {
            // no names
        }
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (!(objects[i] instanceof IlvGraphic))
                continue;
            IlvGraphic g = (IlvGraphic) objects[i];
            insert(g, list.size());
            if (objectNames != null && i < objectNames.length && objectNames[i] != null)
                names.put(g, objectNames[i]);
        }
    }

    public IlvGraphic copy() {
        return new IlvGraphicSet(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        IlvPersistentObject[] objects = new IlvPersistentObject[list.size()];
        String[] objectNames = new String[list.size()];
        boolean named = false;
        for (int i = 0; i < objects.length; i++) {
            objects[i] = list.elementAt(i);
            objectNames[i] = names.get(list.elementAt(i));
            named |= objectNames[i] != null;
        }
        stream.write("objects", objects);
        if (named)
            stream.write("names", objectNames);
    }

    private void insert(IlvGraphic obj, int index) {
        list.insertElementAt(obj, Math.max(0, Math.min(index, list.size())));
        obj.setGraphicBag(this);
    }

    // ------------------------------------------------------------------
    // The graphics

    /** Adds obj at the end (through addObjectAt, which subclasses may override). */
    public void addObject(IlvGraphic obj, boolean redraw) {
        addObjectAt(obj, list.size(), redraw);
    }

    /** Inserts obj at index (clamped to the valid range); repaints the set if redraw. */
    public void addObjectAt(IlvGraphic obj, int index, boolean redraw) {
        if (redraw)
            changeBounds(new Insert(obj, index));
        else
            insert(obj, index);
    }

    public void removeObject(IlvGraphic obj, boolean redraw) {
        if (!list.contains(obj))
            return;
        Runnable r = new Remove(obj);
        if (redraw)
            changeBounds(r);
        else
            r.run();
    }

    public int getCardinal() {
        return list.size();
    }

    public IlvGraphic getObject(int index) {
        return list.elementAt(index);
    }

    /** Enumerates the graphics of the set (a snapshot: the set may change meanwhile). */
    public IlvGraphicEnumeration getObjects() {
        return new IlvGraphicEnumeration(list);
    }

    /** The name of obj in this set, or null. */
    public String getObjectName(IlvGraphic obj) {
        return names.get(obj);
    }

    /** Names obj in this set (null removes the name). */
    public void setObjectName(IlvGraphic obj, String name) {
        if (name == null)
            names.remove(obj);
        else
            names.put(obj, name);
    }

    /**
     * Applies f to obj, a graphic of the set; the bag holding the set keeps its bounds right
     * and repaints the old and new places if redraw.
     */
    public void applyToObject(final IlvGraphic obj, final IlvApplyObject f, Object arg, boolean redraw) {
        IlvGraphicBag bag = getGraphicBag();
        if (bag == null) {
            f.apply(obj, arg);
            return;
        }
        bag.applyToObject(this, new IlvApplyObject() {
            public void apply(IlvGraphic set, Object a) {
                f.apply(obj, a);
            }
        }, arg, redraw);
    }

    /** Runs a change of the graphics through the bag of the set, so that it repaints. */
    private void changeBounds(final Runnable change) {
        IlvGraphicBag bag = getGraphicBag();
        if (bag == null) {
            change.run();
            return;
        }
        bag.applyToObject(this, new IlvApplyObject() {
            public void apply(IlvGraphic set, Object arg) {
                change.run();
            }
        }, null, true);
    }

    private class Insert implements Runnable {
        private final IlvGraphic obj;
        private final int index;

        Insert(IlvGraphic obj, int index) {
            this.obj = obj;
            this.index = index;
        }

        public void run() {
            insert(obj, index);
        }
    }

    private class Remove implements Runnable {
        private final IlvGraphic obj;

        Remove(IlvGraphic obj) {
            this.obj = obj;
        }

        public void run() {
            list.remove(obj);
            names.remove(obj);
            if (obj.getGraphicBag() == IlvGraphicSet.this)
                obj.setGraphicBag(null);
        }
    }

    // ------------------------------------------------------------------
    // Graphic

    /** Draws the visible graphics in order. */
    public void draw(Graphics g, IlvTransformer t) {
        for (int i = 0; i < list.size(); i++) {
            IlvGraphic obj = list.elementAt(i);
            if (obj.isVisible())
                obj.draw(g, t);
        }
    }

    /** The union of the bounds of the graphics seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvRect r = null;
        for (int i = 0; i < list.size(); i++) {
            IlvRect b = list.elementAt(i).boundingBox(t);
            if (r == null)
                r = new IlvRect(b);
            else
                r.add(b);
        }
        return r == null ? new IlvRect() : r;
    }

    /** Tells whether a visible graphic of the set contains the point. */
    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        for (int i = list.size() - 1; i >= 0; i--) {
            IlvGraphic obj = list.elementAt(i);
            if (obj.isVisible() && obj.contains(p, tp, t))
                return true;
        }
        return false;
    }

    /** Transforms every graphic. */
    public void applyTransform(IlvTransformer t) {
        for (int i = 0; i < list.size(); i++)
            list.elementAt(i).applyTransform(t);
    }

    /** A set grows with the zoom only when all its graphics do. */
    public boolean zoomable() {
        for (int i = 0; i < list.size(); i++)
            if (!list.elementAt(i).zoomable())
                return false;
        return true;
    }
}
