/*
 * Stand-in for the graphics framework's IlvTileLockFilter: decides whether a view may lock
 * (and so load) the tiles of a tile controller; a view that may not locks none. It holds only
 * the members the maps library calls. A filter that says it is persistent is saved with its
 * layer when it also is an IlvPersistentObject.
 */
package ilog.views.tiling;

import ilog.views.IlvManagerView;

public interface IlvTileLockFilter {

    /** Tells whether view may lock tiles of controller. */
    boolean isLockAllowed(IlvTileController controller, IlvManagerView view);

    /** Tells whether the filter is saved with its layer. */
    boolean isPersistent();
}
