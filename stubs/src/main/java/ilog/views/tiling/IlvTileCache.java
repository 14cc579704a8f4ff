/*
 * Stand-in for the graphics framework's IlvTileCache: keeps loaded tiles that no view shows
 * any more (unlocked tiles), so that they come back without loading when a view shows them
 * again, and says which of them to release. A cache may serve several tiled layers. It holds
 * only the members the maps library calls (and the package hooks the controller uses).
 *
 * The controller calls the hooks under IlvTileController.LOCK: tileUnlocked when a loaded (or
 * loading) tile loses its last lock, tileLocked when such a tile is locked again (or dropped).
 * The tiles tileUnlocked returns are released by their controllers.
 */
package ilog.views.tiling;

import ilog.views.io.IlvPersistentObject;

import java.util.List;

public abstract class IlvTileCache implements IlvPersistentObject {

    /** Keeps tile (just unlocked); returns the tiles to release now (possibly tile itself). */
    abstract List tileUnlocked(IlvTile tile);

    /** Forgets tile (locked again, or released by its controller). */
    abstract void tileLocked(IlvTile tile);
}
