package ilog.views.maps.format.oracle;

import ilog.views.tiling.IlvTile;
import ilog.views.tiling.TileEvent;
import ilog.views.tiling.TileListener;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The tile listener of an <code>IlvSDOLayer</code> using an
 * <code>IlvDefaultSDOTileLoader</code>. The SDO codes of the tiles to load
 * are bound, one a parameter, into the tile statement of the loader, and
 * the group is loaded in a single query when it is full or when the
 * adjustment ends.
 */
final class _SDOTileListener
    implements TileListener
{
    /**
     * Number of codes bound in the current group. It is also the offset of the next JDBC
     * parameter, which counts from 1.
     */
    private short pendingCount = 0;
    private final IlvDefaultSDOTileLoader loader;
    private IlvTile lastTile = null;
    private long eventCount = 0;
    private boolean loading = false;
    private boolean skipNextEvent = false;

    _SDOTileListener(IlvDefaultSDOTileLoader loader)
	throws SQLException
    {
	this.loader = loader;
	// Without a connection yet, the statement is prepared on the first event.
	if (loader.queryHandler != null && loader.tileStatement == null)
	    loader.prepareTileStatement();
    }

    /**
     * Implementation of the TileListener.
     * @param e the tile event
     */
    public void tileChanged(TileEvent e)
    {
	if (skipNextEvent) {
	    skipNextEvent = false;
	    return;
	}
	try {
	    // The first event of a batch disables the loader, so that only the grouped load
	    // below reads the database.
	    if (eventCount == 0 && !loading) {
		loader.ready = false;
		if (loader.tileStatement == null)
		    loader.prepareTileStatement();
		lastTile = null;
	    }
	    ++eventCount;

	    // At the end of an adjustment the partial group is loaded.
	    if (e.isAdjustmentEnd() && !loading && eventCount > 0) {
		// The unused code parameters are bound to NULL, which matches no tile.
		for (int i = pendingCount; i < loader.tileGroupingCount; ++i)
		    loader.tileStatement.setNull(1 + i, Types.VARCHAR);
		if (pendingCount == 0) {
		    loading = false;
		    return;
		}
		pendingCount = 0;
		if (lastTile != null) {
		    loadGroup(lastTile);
		    // Resetting the count makes the next event start a new batch, which disables the
		    // loader again.
		    eventCount = 0;
		}
	    }

	    // Only events of type 0 queue a tile.
	    if (e.getType() == 0) {
		IlvTile tile = e.getTile();
		// The first pending tile binds parameter 1, and the n-th binds parameter n.
		loader.tileStatement.setString(1 + pendingCount,
					       loader.getSDOCode(tile));
		++pendingCount;
		lastTile = tile;
		// A full group is loaded at once.
		if (pendingCount == loader.tileGroupingCount) {
		    // The whole group is loaded through the last tile queued.
		    loadGroup(lastTile);
		    pendingCount = 0;
		}
	    }
	} catch (Exception ex) {
	    // The group is dropped; its bound codes are overwritten by the next group.
	    pendingCount = 0;
	    // The error goes to the tile, and the next event is ignored because notifying the
	    // tile may itself raise another event.
	    IlvTile tile = e.getTile() != null ? e.getTile() : lastTile;
	    if (tile != null) {
		skipNextEvent = true;
		tile.notifyError(ex);
	    }
	}
    }

    /**
     * Loads the features of every pending tile into the specified tile.
     */
    private void loadGroup(IlvTile tile)
	throws Exception
    {
	// The loader reads only inside this call. The flags are restored even when the load fails, and
	// loading keeps events raised during the load from starting or ending a batch.
	loader.ready = true;
	loading = true;
	try {
	    loader.load(tile);
	} finally {
	    loader.ready = false;
	    loading = false;
	}
    }
}
