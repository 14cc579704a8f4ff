/*
 * Stand-in for the graphics framework's TileListener: told of the tile loading requests of a
 * tile controller (IlvTileController.addTileListener). It holds only the members the maps
 * library calls.
 */
package ilog.views.tiling;

import java.util.EventListener;

public interface TileListener extends EventListener {

    /** Called for each TileEvent of the controller. */
    void tileChanged(TileEvent event);
}
