/*
 * Stand-in for the graphics framework's IlvDefaultFileTileCache: the directory of the tile files
 * of an IlvFileTileManager, counting the bytes of the tiles written into it. It holds only the
 * members the maps library calls.
 */
package ilog.views.util.servlet.tiling;

import java.io.File;

public class IlvDefaultFileTileCache {

    private final File directory;
    private long currentSize;

    IlvDefaultFileTileCache(File directory) {
        this.directory = directory;
    }

    File getDirectory() {
        return directory;
    }

    /** A tile file was written, or rewritten: its size changed by delta bytes. */
    void added(long delta) {
        currentSize += delta;
    }

    /** The bytes of the tile files written so far. */
    public long getCurrentSize() {
        return currentSize;
    }
}
