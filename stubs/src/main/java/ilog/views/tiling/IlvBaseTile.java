/*
 * Part of the stand-in for the graphics framework's tiling package (not a framework class):
 * what the grid tiles (IlvGridTile) and the free tiles (IlvFreeTile) share: the objects of the
 * tile and their keys, and the loading state the controller keeps.
 *
 * Objects go to the manager of the tile's layer, in that layer, as they are added. On a worker
 * thread of an IlvThreadedTileLoader the manager is changed on the Swing event thread
 * (EventQueue.invokeLater, in order); elsewhere it is changed at once, by the calling thread.
 */
package ilog.views.tiling;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvRect;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class IlvBaseTile implements IlvTile {

    /** Loading states. */
    static final int NOT_LOADED = 0;
    static final int LOADING = 1;
    static final int LOADED = 2;

    IlvTileController controller;

    /** The objects of the tile, in the order they were added. */
    private final ArrayList objects = new ArrayList();
    /** Key to object, for the objects added with a key. */
    private final HashMap keys = new HashMap();

    // The fields below are guarded by IlvTileController.LOCK.
    /** The number of views locking the tile. */
    int lockCount;
    /** NOT_LOADED, LOADING or LOADED. */
    int state = NOT_LOADED;
    /** Whether the tile sits in its controller's cache. */
    boolean cached;
    /** The last error reported by notifyError, or null. */
    Exception error;

    IlvBaseTile(IlvTileController controller) {
        this.controller = controller;
    }

    public IlvTileController getController() {
        return controller;
    }

    // ------------------------------------------------------------------
    // Objects

    public synchronized void addObject(IlvGraphic obj, Object key) {
        if (obj == null)
            return;
        if (!objects.contains(obj))
            objects.add(obj);
        if (key != null)
            keys.put(key, obj);
        toManager(obj, true);
    }

    /**
     * The object added under key to this tile or, failing that, to another tile of the
     * controller: a feature met by several tiles (loaded by groups of tiles) is found again, so
     * the loaders add it once to the layer.
     */
    public IlvGraphic getObject(Object key) {
        if (key == null)
            return null;
        IlvGraphic g = ownObject(key);
        IlvTileController c = controller;
        return g != null || c == null ? g : c.findObject(key);
    }

    /** The object added under key to this tile, or null. */
    synchronized IlvGraphic ownObject(Object key) {
        return (IlvGraphic) keys.get(key);
    }

    public synchronized void removeObject(IlvGraphic obj) {
        if (!objects.remove(obj))
            throw new IllegalArgumentException("the object is not in the tile");
        for (Iterator i = keys.values().iterator(); i.hasNext();)
            if (i.next() == obj)
                i.remove();
        toManager(obj, false);
    }

    public synchronized void deleteAll() {
        Object[] all = objects.toArray();
        objects.clear();
        keys.clear();
        for (int i = 0; i < all.length; i++)
            toManager((IlvGraphic) all[i], false);
    }

    /** Adds obj to (add) or removes it from the layer of the tile, in its manager. */
    private void toManager(final IlvGraphic obj, final boolean add) {
        final IlvTileController c = controller;
        if (c == null)
            return;
        final boolean deferred =
            IlvThreadedTileLoader.isWorkerThread() && !EventQueue.isDispatchThread();
        Runnable task = new Runnable() {
            public void run() {
                IlvTiledLayer layer = c.getLayer();
                IlvManager manager = layer.getManager();
                if (manager == null)
                    return;
                // Inside the layer's draw the view paints right after; elsewhere the views are
                // asked to repaint the object.
                boolean redraw = deferred || !IlvTiledLayer.isDrawingThread();
                if (add) {
                    manager.addObject(obj, layer.getIndex(), redraw);
                } else if (manager.getManagerLayer(obj) == layer) {
                    manager.removeObject(obj, redraw);
                }
            }
        };
        if (deferred)
            EventQueue.invokeLater(task);
        else
            task.run();
    }

    // ------------------------------------------------------------------
    // Loading

    public void loadComplete() {
        loadFinished();
    }

    /** Counts the tile loaded (when it was being loaded). */
    void loadFinished() {
        synchronized (IlvTileController.LOCK) {
            if (state == LOADING)
                state = LOADED;
        }
    }

    public void notifyError(Exception e) {
        synchronized (IlvTileController.LOCK) {
            error = e;
        }
        IlvTileController c = controller;
        if (c != null)
            c.fireTileEvent(new TileEvent(c, this, TileEvent.ERROR, false));
    }

    // ------------------------------------------------------------------
    // Geometry

    /** Tells whether the tile meets area (manager coordinates). */
    boolean meets(IlvRect area) {
        IlvRect b = new IlvRect();
        boundingBox(b);
        return overlaps(b.x, b.width, area.x, area.width)
            && overlaps(b.y, b.height, area.y, area.height);
    }

    /** Tells whether [x, x + w] and [ax, ax + aw] share more than an end (or w is 0 inside). */
    private static boolean overlaps(float x, float w, float ax, float aw) {
        if (w <= 0)
            return x >= ax && x <= ax + aw;
        return x < ax + aw && x + w > ax;
    }
}
