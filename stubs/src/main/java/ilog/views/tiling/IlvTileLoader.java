/*
 * Stand-in for the graphics framework's IlvTileLoader: fills the tiles of a tiled layer with
 * graphic objects (load) and empties them (release). It holds only the members the maps
 * library calls.
 *
 * The controller counts a tile loaded when load returns (or when the loader calls
 * IlvTile.loadComplete); an exception thrown by load is reported through IlvTile.notifyError.
 * A persistent loader (isPersistent) is saved with its layer through write(IlvOutputStream)
 * and read back through its (IlvInputStream) constructor.
 */
package ilog.views.tiling;

import ilog.views.io.IlvPersistentObject;

public interface IlvTileLoader extends IlvPersistentObject {

    /** Loads the objects of tile (adding them with IlvTile.addObject). */
    void load(IlvTile tile) throws Exception;

    /** Removes the objects of tile (for instance with IlvTile.deleteAll). */
    void release(IlvTile tile);

    /** Tells whether the loader is saved with its layer. */
    boolean isPersistent();
}
