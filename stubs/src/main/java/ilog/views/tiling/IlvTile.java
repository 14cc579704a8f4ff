/*
 * Stand-in for the graphics framework's IlvTile: one tile of a tiled layer (IlvTiledLayer),
 * either a cell of the layer's regular grid or a free tile (IlvFreeTile) of any bounding box.
 * A tile loader fills it with graphic objects (addObject), which then show in the layer, and
 * empties it when the tile is released (deleteAll, removeObject). It holds only the members the
 * maps library calls.
 */
package ilog.views.tiling;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;

public interface IlvTile {

    /** The controller that manages this tile. */
    IlvTileController getController();

    /** The column of the tile in the grid (-1 for a free tile given none). */
    int getColumn();

    /** The row of the tile in the grid, growing with y (-1 for a free tile given none). */
    int getRow();

    /** Sets bbox to the bounding box of the tile, in manager coordinates. */
    void boundingBox(IlvRect bbox);

    /**
     * Adds obj to the tile and to the tile's layer; key (null for none) finds it again through
     * getObject, on this tile and on the other tiles of the controller.
     */
    void addObject(IlvGraphic obj, Object key);

    /** The object added under key to this tile or to another tile of its controller, or null. */
    IlvGraphic getObject(Object key);

    /**
     * Removes obj from the tile and from its layer. Throws IllegalArgumentException when obj
     * is not in the tile.
     */
    void removeObject(IlvGraphic obj);

    /** Removes all the objects of the tile from the tile and from its layer. */
    void deleteAll();

    /** Tells that the tile is loaded (it also is when the loader's load method returns). */
    void loadComplete();

    /** Reports an error met while loading the tile to the tile listeners of its controller. */
    void notifyError(Exception e);
}
