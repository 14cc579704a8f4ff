/*
 * Stand-in for the graphics framework's IlvTiledLayer: a manager layer whose graphic objects
 * come from tiles, loaded by a tile loader for the views that show them (see
 * IlvTileController). It holds only the members the maps library calls.
 *
 * Drawing: before the layer draws in a view, its controller updates the tiles of that view
 * (locking, loading and releasing tiles); a tile loader that does not run in a thread of its
 * own has added its objects before the layer draws them. When the transformer of a view
 * changes so that the layer no longer shows there, the tiles of that view are unlocked.
 *
 * Persistence: write saves what the ordinary layer saves (name, opacity, visibility, filters,
 * named properties), the tile origin, the size, the options, the cache (or that it is the
 * default cache), the tile loader and the lock filter when they are persistent, and the free
 * tiles. The objects of the tiles are not saved (isSavingObjects() is false): the tiles load
 * them again after reading.
 */
package ilog.views.tiling;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class IlvTiledLayer extends IlvManagerLayer {

    /** Set while a tiled layer updates its tiles for the draw of a view, in that thread. */
    private static final ThreadLocal drawing = new ThreadLocal();

    private final IlvTileController controller;
    private final int options;
    /** The views whose transformer this layer listens to. */
    private final Map watchedViews = new WeakHashMap();

    /** A layer whose grid has the given tile origin (null or empty: free tiles only). */
    public IlvTiledLayer(IlvRect tileOrigin, IlvTileCache cache) {
        this(tileOrigin, cache, 0);
    }

    /**
     * A layer whose grid has the given tile origin (null or empty: free tiles only), with the
     * given cache (null: the default cache). The options are kept with the layer; none
     * changes its behaviour here.
     */
    public IlvTiledLayer(IlvRect tileOrigin, IlvTileCache cache, int options) {
        controller = new IlvTileController(this, tileOrigin, cache);
        this.options = options;
    }

    public IlvTiledLayer(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        IlvRect origin = null;
        try {
            origin = stream.readRect("tileOrigin");
        } catch (IlvFieldNotFoundException e) {
        }
        IlvTileCache cache = null;
        try {
            if (stream.readBoolean("defaultCache"))
                cache = IlvDefaultTileCache.GetDefaultCache();
        } catch (IlvFieldNotFoundException e) {
        }
        if (cache == null) {
            try {
                cache = (IlvTileCache) stream.readPersistentObject("cache");
            } catch (IlvFieldNotFoundException e) {
            }
        }
        int opts = 0;
        try {
            opts = stream.readInt("options");
        } catch (IlvFieldNotFoundException e) {
        }
        options = opts;
        controller = new IlvTileController(this, origin, cache);
        try {
            controller.setSize(stream.readRect("size"));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            controller.setTileLoader((IlvTileLoader) stream.readPersistentObject("loader"));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            controller.setLockFilter((IlvTileLockFilter) stream.readPersistentObject("lockFilter"));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            IlvPersistentObject[] tiles = stream.readPersistentObjects("freeTiles");
            if (tiles != null)
                for (int i = 0; i < tiles.length; i++)
                    if (tiles[i] instanceof IlvFreeTile)
                        controller.addTile((IlvFreeTile) tiles[i]);
        } catch (IlvFieldNotFoundException e) {
        }
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        IlvRect origin = controller.getTileOrigin();
        if (origin != null)
            stream.write("tileOrigin", origin);
        IlvRect size = controller.getSize();
        if (size != null)
            stream.write("size", size);
        if (options != 0)
            stream.write("options", options);
        IlvTileCache cache = controller.getCache();
        if (cache == IlvDefaultTileCache.GetDefaultCache())
            stream.write("defaultCache", true);
        else
            stream.write("cache", cache);
        IlvTileLoader loader = controller.getTileLoader();
        if (loader != null && loader.isPersistent())
            stream.write("loader", loader);
        IlvTileLockFilter filter = controller.getLockFilter();
        if (filter instanceof IlvPersistentObject && filter.isPersistent())
            stream.write("lockFilter", filter);
        IlvFreeTile[] tiles = controller.getFreeTiles();
        if (tiles.length > 0)
            stream.write("freeTiles", tiles);
    }

    /** The tiles reload their objects after reading: the stream does not save them. */
    public boolean isSavingObjects() {
        return false;
    }

    // ------------------------------------------------------------------
    // Tiles

    public IlvTileController getTileController() {
        return controller;
    }

    public IlvTileLoader getTileLoader() {
        return controller.getTileLoader();
    }

    /** Sets the tile loader of the controller (null for none). */
    public void setTileLoader(IlvTileLoader loader) {
        controller.setTileLoader(loader);
    }

    /** The bounds of the grid (a copy), or null for none. */
    public IlvRect getSize() {
        return controller.getSize();
    }

    /** Bounds the grid to size (manager coordinates; null for no bound). */
    public void setSize(IlvRect size) {
        controller.setSize(size);
    }

    /** Sets the tile origin of the grid; the grid tiles loaded so far are released. */
    protected void initTileOrigin(IlvRect tileOrigin) {
        controller.setTileOrigin(tileOrigin);
    }

    /**
     * Tells whether the layer has no tiles to load for view: view does not show the manager of
     * the layer, or the layer does not show in it.
     */
    public boolean isIgnoringView(IlvManagerView view) {
        return view == null || getManager() == null || view.getManager() != getManager()
            || !isVisible(view);
    }

    // ------------------------------------------------------------------
    // Drawing

    /** Updates the tiles of view, then draws the layer. */
    protected void draw(Graphics dst, IlvManagerView view) {
        if (view != null) {
            watch(view);
            Object old = drawing.get();
            drawing.set(Boolean.TRUE);
            try {
                controller.updateView(view);
            } finally {
                drawing.set(old);
            }
        }
        super.draw(dst, view);
    }

    /** Tells whether the current thread updates tiles for the draw of a tiled layer. */
    static boolean isDrawingThread() {
        return drawing.get() != null;
    }

    /** Listens to the transformer of view, to unlock its tiles when the layer stops showing. */
    private void watch(final IlvManagerView view) {
        synchronized (watchedViews) {
            if (watchedViews.containsKey(view))
                return;
            watchedViews.put(view, Boolean.TRUE);
        }
        view.addTransformerListener(new TransformerListener() {
            public void transformerChanged(TransformerChangedEvent event) {
                if (isIgnoringView(view))
                    controller.updateView(view);
            }
        });
    }
}
