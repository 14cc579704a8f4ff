/*
 * Stand-in for the graphics framework's IlvDefaultTileCache: a tile cache that keeps at most a
 * given number of unlocked tiles and releases the least recently unlocked one beyond that (a
 * size of 0 releases tiles as soon as no view shows them). It holds only the members the maps
 * library calls. GetDefaultCache() is one cache shared by the layers that ask for it.
 * Persistence: write saves the size; the (IlvInputStream) constructor reads it back.
 */
package ilog.views.tiling;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class IlvDefaultTileCache extends IlvTileCache {

    /** The size of a cache made without one. */
    static final int DEFAULT_SIZE = 10;

    private static IlvTileCache defaultCache;

    private final int size;
    /** The cached tiles, least recently unlocked first. */
    private final LinkedList tiles = new LinkedList();

    /** A cache of DEFAULT_SIZE tiles. */
    public IlvDefaultTileCache() {
        this(DEFAULT_SIZE);
    }

    /** A cache keeping at most size unlocked tiles. */
    public IlvDefaultTileCache(int size) {
        this.size = Math.max(0, size);
    }

    public IlvDefaultTileCache(IlvInputStream stream) throws IlvReadFileException {
        int s = DEFAULT_SIZE;
        try {
            s = stream.readInt("size");
        } catch (IlvFieldNotFoundException e) {
        }
        size = Math.max(0, s);
    }

    /** The cache shared by the layers made with the default cache. */
    public static synchronized IlvTileCache GetDefaultCache() {
        if (defaultCache == null)
            defaultCache = new IlvDefaultTileCache();
        return defaultCache;
    }

    public void write(IlvOutputStream stream) throws IOException {
        stream.write("size", size);
    }

    List tileUnlocked(IlvTile tile) {
        tiles.remove(tile);
        tiles.addLast(tile);
        ArrayList dropped = new ArrayList();
        while (tiles.size() > size)
            dropped.add(tiles.removeFirst());
        return dropped;
    }

    void tileLocked(IlvTile tile) {
        tiles.remove(tile);
    }
}
