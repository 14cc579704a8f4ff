/*
 * Part of the stand-in for the graphics framework's tiling package (not a framework class): a
 * cell of the regular grid of a tile controller, made when a view first shows it.
 */
package ilog.views.tiling;

import ilog.views.IlvRect;

final class IlvGridTile extends IlvBaseTile {

    private final int column;
    private final int row;

    IlvGridTile(IlvTileController controller, int column, int row) {
        super(controller);
        this.column = column;
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public void boundingBox(IlvRect bbox) {
        controller.tileBBox(column, row, bbox);
    }

    public String toString() {
        return "tile[" + column + "," + row + "]";
    }
}
