/*
 * Stand-in for the graphics framework's TileEvent: what a tile controller tells its tile
 * listeners. It holds only the members the maps library calls.
 *
 * Types: 0 when a tile is about to be loaded (sent just before the loader's load method is
 * called for it); 1 for the event that ends a series of those (isAdjustmentEnd() true, no tile),
 * sent once per view update that asked for loads; 2 when a tile reports a loading error
 * (IlvTile.notifyError).
 */
package ilog.views.tiling;

import java.util.EventObject;

public class TileEvent extends EventObject {

    static final int LOAD_REQUESTED = 0;
    static final int ADJUSTMENT_END = 1;
    static final int ERROR = 2;

    private final transient IlvTile tile;
    private final int type;
    private final boolean adjustmentEnd;

    TileEvent(IlvTileController source, IlvTile tile, int type, boolean adjustmentEnd) {
        super(source);
        this.tile = tile;
        this.type = type;
        this.adjustmentEnd = adjustmentEnd;
    }

    /** The tile the event is about, or null for the end of a series. */
    public IlvTile getTile() {
        return tile;
    }

    /** The type of the event (see the header). */
    public int getType() {
        return type;
    }

    /** Tells whether this event ends a series of loading requests. */
    public boolean isAdjustmentEnd() {
        return adjustmentEnd;
    }
}
