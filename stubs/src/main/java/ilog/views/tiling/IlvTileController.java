/*
 * Stand-in for the graphics framework's IlvTileController: manages the tiles of one tiled layer
 * (IlvTiledLayer) and has them loaded for the views that show them. It holds only the members
 * the maps library calls (and those the layer and the tiles need).
 *
 * Tiles
 * -----
 * The grid: a tile origin rectangle gives the place and size of the tile at column 0, row 0;
 * the tile at (column, row) is that rectangle moved by column widths and row heights (rows grow
 * with y). Grid tiles are made when a view first shows them, within the size of the layer
 * (setSize; no size: no bound). An empty or missing origin means no grid. Free tiles
 * (IlvFreeTile, any bounding box) are added with addTile and removed with removeAllFreeTiles.
 *
 * Loading
 * -------
 * updateView(view) (the layer's draw calls it for each view before drawing) locks the tiles
 * that meet the visible area of the view, when the layer shows in that view and the lock
 * filter allows it, and unlocks the tiles that view locked before and no longer shows. A
 * locked tile that is not loaded is loaded: the tile listeners get a TileEvent (type 0), then
 * the tile loader's load method is called (through IlvThreadedTileLoader on its worker) and the
 * tile counts as loaded when load returns or the loader calls loadComplete. After the loads of
 * an update the listeners get an adjustment-end event. A loaded tile whose last lock goes goes
 * to the cache (IlvTileCache); the tiles the cache drops are released: the loader's release
 * method is called (deleteAll when there is no loader) and they count as not loaded.
 * Changing the loader or the tile origin releases the loaded tiles (the locked ones load again
 * at the next update).
 *
 * All the controllers share one lock (LOCK) for their bookkeeping; loaders, listeners and
 * filters are called outside it.
 */
package ilog.views.tiling;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IlvTileController {

    /** The lock of the tiling bookkeeping of all the controllers. */
    static final Object LOCK = new Object();

    private final IlvTiledLayer layer;
    private final IlvTileCache cache;
    private IlvRect tileOrigin;
    private IlvRect size;
    private IlvTileLoader loader;
    private IlvTileLockFilter lockFilter;
    /** Grid tiles in use, by cell key. */
    private final Map gridTiles = new HashMap();
    /** The free tiles, in the order they were added. */
    private final ArrayList freeTiles = new ArrayList();
    /** View to the set of tiles it locks. */
    private final Map viewLocks = new WeakHashMap();
    private final ArrayList listeners = new ArrayList();

    IlvTileController(IlvTiledLayer layer, IlvRect tileOrigin, IlvTileCache cache) {
        this.layer = layer;
        this.tileOrigin = tileOrigin == null ? null : new IlvRect(tileOrigin);
        this.cache = cache == null ? IlvDefaultTileCache.GetDefaultCache() : cache;
    }

    // ------------------------------------------------------------------
    // The layer and its settings

    /** The tiled layer of this controller. */
    public IlvTiledLayer getLayer() {
        return layer;
    }

    /** The manager of the layer, or null. */
    public IlvManager getManager() {
        return layer.getManager();
    }

    public IlvTileCache getCache() {
        return cache;
    }

    public IlvTileLoader getTileLoader() {
        synchronized (LOCK) {
            return loader;
        }
    }

    /**
     * Sets the tile loader (null for none). The tiles loaded by the previous loader are
     * released by it; the locked ones load with the new loader at the next update.
     */
    public void setTileLoader(IlvTileLoader newLoader) {
        IlvTileLoader old;
        List released = new ArrayList();
        synchronized (LOCK) {
            if (newLoader == loader)
                return;
            old = loader;
            loader = newLoader;
            for (Iterator i = allTiles().iterator(); i.hasNext();)
                unload((IlvBaseTile) i.next(), released);
        }
        release(released, old);
        IlvManager manager = getManager();
        if (manager != null)
            manager.reDraw();
    }

    public IlvTileLockFilter getLockFilter() {
        synchronized (LOCK) {
            return lockFilter;
        }
    }

    /** Sets the filter that decides which views may lock tiles (null: all may). */
    public void setLockFilter(IlvTileLockFilter filter) {
        synchronized (LOCK) {
            lockFilter = filter;
        }
    }

    /** The tile origin rectangle (a copy), or null when there is no grid. */
    public IlvRect getTileOrigin() {
        synchronized (LOCK) {
            return tileOrigin == null ? null : new IlvRect(tileOrigin);
        }
    }

    /** Sets the tile origin rectangle; the grid tiles of the previous one are released. */
    void setTileOrigin(IlvRect origin) {
        List released = new ArrayList();
        IlvTileLoader l;
        synchronized (LOCK) {
            tileOrigin = origin == null ? null : new IlvRect(origin);
            for (Iterator i = gridTiles.values().iterator(); i.hasNext();) {
                IlvBaseTile t = (IlvBaseTile) i.next();
                dropLocks(t);
                unload(t, released);
            }
            gridTiles.clear();
            l = loader;
        }
        release(released, l);
    }

    /** The bounds of the grid (a copy), or null for none. */
    IlvRect getSize() {
        synchronized (LOCK) {
            return size == null ? null : new IlvRect(size);
        }
    }

    /** Bounds the grid to size (manager coordinates; null for no bound). */
    public void setSize(IlvRect size) {
        synchronized (LOCK) {
            this.size = size == null ? null : new IlvRect(size);
        }
    }

    // ------------------------------------------------------------------
    // The grid

    /**
     * The grid cells meeting rect: {first column, last column, first row, last row} (a cell
     * that begins on the right or bottom edge of rect is in, so that the last cell of a grid
     * made to cover an extent, whose last column and row begin on its far edges, is found);
     * null when there is no grid.
     */
    public int[] getTileIndexes(IlvRect rect) {
        IlvRect o = getTileOrigin();
        if (o == null || o.width <= 0 || o.height <= 0)
            return null;
        int c0 = (int) Math.floor((rect.x - o.x) / (double) o.width);
        int c1 = (int) Math.floor((rect.x + rect.width - o.x) / (double) o.width);
        int r0 = (int) Math.floor((rect.y - o.y) / (double) o.height);
        int r1 = (int) Math.floor((rect.y + rect.height - o.y) / (double) o.height);
        return new int[] { c0, Math.max(c0, c1), r0, Math.max(r0, r1) };
    }

    /** Like getTileIndexes, but a cell that only touches rect is left out (what a view shows). */
    private int[] cellsInside(IlvRect rect) {
        IlvRect o = getTileOrigin();
        int c0 = (int) Math.floor((rect.x - o.x) / (double) o.width);
        int c1 = (int) Math.ceil((rect.x + rect.width - o.x) / (double) o.width) - 1;
        int r0 = (int) Math.floor((rect.y - o.y) / (double) o.height);
        int r1 = (int) Math.ceil((rect.y + rect.height - o.y) / (double) o.height) - 1;
        return new int[] { c0, Math.max(c0, c1), r0, Math.max(r0, r1) };
    }

    /** Sets bbox to the bounding box of the grid cell at (column, row). */
    public void tileBBox(int column, int row, IlvRect bbox) {
        IlvRect o = getTileOrigin();
        if (o == null) {
            bbox.reshape(0, 0, 0, 0);
            return;
        }
        bbox.setRect(o.x + column * (double) o.width, o.y + row * (double) o.height,
                     o.width, o.height);
    }

    // ------------------------------------------------------------------
    // Free tiles

    /** Adds a free tile; the views showing it have it loaded at their next update. */
    public void addTile(IlvFreeTile tile) {
        synchronized (LOCK) {
            if (freeTiles.contains(tile))
                return;
            tile.controller = this;
            freeTiles.add(tile);
        }
        IlvManager manager = getManager();
        if (manager != null) {
            IlvRect bbox = new IlvRect();
            tile.boundingBox(bbox);
            manager.invalidateRegion(bbox);
        }
    }

    /** Removes all the free tiles, releasing the loaded ones. */
    public void removeAllFreeTiles() {
        List released = new ArrayList();
        IlvTileLoader l;
        synchronized (LOCK) {
            for (Iterator i = freeTiles.iterator(); i.hasNext();) {
                IlvBaseTile t = (IlvBaseTile) i.next();
                dropLocks(t);
                unload(t, released);
            }
            freeTiles.clear();
            l = loader;
        }
        release(released, l);
    }

    /** The free tiles. */
    IlvFreeTile[] getFreeTiles() {
        synchronized (LOCK) {
            return (IlvFreeTile[]) freeTiles.toArray(new IlvFreeTile[freeTiles.size()]);
        }
    }

    // ------------------------------------------------------------------
    // Listeners

    public void addTileListener(TileListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    void fireTileEvent(TileEvent event) {
        Object[] all;
        synchronized (listeners) {
            all = listeners.toArray();
        }
        for (int i = 0; i < all.length; i++)
            ((TileListener) all[i]).tileChanged(event);
    }

    // ------------------------------------------------------------------
    // Views

    /**
     * Locks the tiles that meet the visible area of view and unlocks the others that view
     * locked, loading and releasing tiles as the header says.
     */
    public void updateView(IlvManagerView view) {
        if (view == null)
            return;
        IlvRect area = null;
        IlvManager manager = getManager();
        if (manager != null && view.getManager() == manager && layer.isVisible(view)) {
            IlvTileLockFilter filter = getLockFilter();
            if (filter == null || filter.isLockAllowed(this, view))
                area = visibleArea(view);
        }
        List toLoad = new ArrayList();
        List released = new ArrayList();
        IlvTileLoader l;
        synchronized (LOCK) {
            Set old = (Set) viewLocks.get(view);
            Set now = area == null ? new HashSet() : tilesMeeting(area);
            // Locking first takes the tiles shown again out of the cache before the tiles no
            // longer shown go in.
            for (Iterator i = now.iterator(); i.hasNext();) {
                IlvBaseTile t = (IlvBaseTile) i.next();
                if (old == null || !old.contains(t))
                    lock(t);
            }
            if (old != null) {
                for (Iterator i = old.iterator(); i.hasNext();) {
                    IlvBaseTile t = (IlvBaseTile) i.next();
                    if (!now.contains(t))
                        unlock(t, released);
                }
            }
            if (now.isEmpty())
                viewLocks.remove(view);
            else
                viewLocks.put(view, now);
            l = loader;
            if (l != null) {
                for (Iterator i = now.iterator(); i.hasNext();) {
                    IlvBaseTile t = (IlvBaseTile) i.next();
                    if (t.state == IlvBaseTile.NOT_LOADED) {
                        t.state = IlvBaseTile.LOADING;
                        t.error = null;
                        toLoad.add(t);
                    }
                }
            }
        }
        releaseDropped(released);
        if (toLoad.isEmpty())
            return;
        for (Iterator i = toLoad.iterator(); i.hasNext();) {
            IlvBaseTile t = (IlvBaseTile) i.next();
            fireTileEvent(new TileEvent(this, t, TileEvent.LOAD_REQUESTED, false));
            try {
                l.load(t);
            } catch (Exception e) {
                t.notifyError(e);
            } finally {
                // A threaded loader says itself when the load is over.
                if (!(l instanceof IlvThreadedTileLoader))
                    t.loadFinished();
            }
        }
        fireTileEvent(new TileEvent(this, null, TileEvent.ADJUSTMENT_END, true));
    }

    /** The part of the manager view shows, in manager coordinates; null when none. */
    private static IlvRect visibleArea(IlvManagerView view) {
        Rectangle r = view.visibleRect();
        if (r.width <= 0 || r.height <= 0)
            return null;
        IlvRect area = new IlvRect(r.x, r.y, r.width, r.height);
        IlvTransformer t = view.getTransformer();
        if (t != null) {
            if (t.getDeterminant() == 0)
                return null;
            t.inverse(area);
        }
        return area;
    }

    /** The tiles meeting area (manager coordinates); grid tiles are made as needed. */
    private Set tilesMeeting(IlvRect area) {
        HashSet result = new HashSet();
        if (tileOrigin != null && tileOrigin.width > 0 && tileOrigin.height > 0) {
            IlvRect region = new IlvRect(area);
            boolean empty = false;
            if (size != null) {
                double x0 = Math.max(region.x, size.x);
                double y0 = Math.max(region.y, size.y);
                double x1 = Math.min(region.x + region.width, size.x + size.width);
                double y1 = Math.min(region.y + region.height, size.y + size.height);
                empty = x1 <= x0 || y1 <= y0;
                if (!empty)
                    region.setRect(x0, y0, x1 - x0, y1 - y0);
            }
            if (!empty) {
                int[] idx = cellsInside(region);
                for (int c = idx[0]; c <= idx[1]; c++)
                    for (int r = idx[2]; r <= idx[3]; r++)
                        result.add(gridTile(c, r));
            }
        }
        for (int i = 0; i < freeTiles.size(); i++) {
            IlvBaseTile t = (IlvBaseTile) freeTiles.get(i);
            if (t.meets(area))
                result.add(t);
        }
        return result;
    }

    /** The grid tile at (column, row), made if missing. */
    private IlvBaseTile gridTile(int column, int row) {
        Long key = Long.valueOf(((long) column << 32) ^ (row & 0xffffffffL));
        IlvBaseTile t = (IlvBaseTile) gridTiles.get(key);
        if (t == null) {
            t = new IlvGridTile(this, column, row);
            gridTiles.put(key, t);
        }
        return t;
    }

    /** The object added under key to one of the tiles, or null (IlvTile.getObject). */
    IlvGraphic findObject(Object key) {
        List all;
        synchronized (LOCK) {
            all = allTiles();
        }
        for (int i = 0; i < all.size(); i++) {
            IlvGraphic g = ((IlvBaseTile) all.get(i)).ownObject(key);
            if (g != null)
                return g;
        }
        return null;
    }

    /** The grid and free tiles. */
    private List allTiles() {
        ArrayList all = new ArrayList(gridTiles.values());
        all.addAll(freeTiles);
        return all;
    }

    // ------------------------------------------------------------------
    // Bookkeeping (under LOCK)

    private void lock(IlvBaseTile t) {
        t.lockCount++;
        if (t.cached) {
            t.cached = false;
            cache.tileLocked(t);
        }
    }

    /** Removes a lock of t; when none is left, gives a loaded t to the cache. */
    private void unlock(IlvBaseTile t, List released) {
        if (t.lockCount > 0)
            t.lockCount--;
        if (t.lockCount > 0)
            return;
        if (t.state != IlvBaseTile.NOT_LOADED) {
            t.cached = true;
            List dropped = cache.tileUnlocked(t);
            for (int i = 0; i < dropped.size(); i++) {
                IlvBaseTile d = (IlvBaseTile) dropped.get(i);
                d.cached = false;
                if (d.controller != null)
                    d.controller.unload(d, released);
            }
        } else if (t instanceof IlvGridTile) {
            forgetGridTile(t);
        }
    }

    /** Removes t from the lock sets of all views. */
    private void dropLocks(IlvBaseTile t) {
        for (Iterator i = viewLocks.values().iterator(); i.hasNext();) {
            Set s = (Set) i.next();
            s.remove(t);
            if (s.isEmpty())
                i.remove();
        }
        t.lockCount = 0;
    }

    /** Takes t out of the cache and, when loaded (or loading), counts it to release. */
    private void unload(IlvBaseTile t, List released) {
        if (t.cached) {
            t.cached = false;
            cache.tileLocked(t);
        }
        if (t.state != IlvBaseTile.NOT_LOADED) {
            t.state = IlvBaseTile.NOT_LOADED;
            released.add(t);
        }
        if (t.lockCount == 0 && t instanceof IlvGridTile)
            forgetGridTile(t);
    }

    private void forgetGridTile(IlvBaseTile t) {
        Long key = Long.valueOf(((long) t.getColumn() << 32) ^ (t.getRow() & 0xffffffffL));
        if (gridTiles.get(key) == t)
            gridTiles.remove(key);
    }

    // ------------------------------------------------------------------
    // Releasing (outside LOCK)

    /** Releases tiles dropped by a cache, each through its own controller's loader. */
    private static void releaseDropped(List tiles) {
        for (int i = 0; i < tiles.size(); i++) {
            IlvBaseTile t = (IlvBaseTile) tiles.get(i);
            IlvTileController c = t.controller;
            release(t, c == null ? null : c.getTileLoader());
        }
    }

    private static void release(List tiles, IlvTileLoader l) {
        for (int i = 0; i < tiles.size(); i++)
            release((IlvBaseTile) tiles.get(i), l);
    }

    private static void release(IlvBaseTile t, IlvTileLoader l) {
        try {
            if (l != null)
                l.release(t);
            else
                t.deleteAll();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
