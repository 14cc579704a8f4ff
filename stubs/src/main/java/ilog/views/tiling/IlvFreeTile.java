/*
 * Stand-in for the graphics framework's IlvFreeTile: a tile of any bounding box, given by two
 * opposite corners (manager coordinates), added to a controller with
 * IlvTileController.addTile; it may carry a column and a row for its loader. It holds only the
 * members the maps library calls.
 * Persistence: write saves the corners, the column and the row; a layer saves its free tiles
 * and puts them back in its controller when read.
 */
package ilog.views.tiling;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.geom.Point2D;
import java.io.IOException;

public class IlvFreeTile extends IlvBaseTile implements IlvPersistentObject {

    private final double x1, y1, x2, y2;
    private final int column;
    private final int row;

    /** A tile with corners p1 and p2, no column and no row (-1). */
    public IlvFreeTile(Point2D p1, Point2D p2, IlvTileController controller) {
        this(p1, p2, controller, -1, -1);
    }

    /** A tile with corners p1 and p2 at the given column and row. */
    public IlvFreeTile(Point2D p1, Point2D p2, IlvTileController controller,
                       int column, int row) {
        super(controller);
        x1 = p1.getX();
        y1 = p1.getY();
        x2 = p2.getX();
        y2 = p2.getY();
        this.column = column;
        this.row = row;
    }

    public IlvFreeTile(IlvInputStream stream) throws IlvReadFileException {
        super(null);
        x1 = stream.readDouble("x1");
        y1 = stream.readDouble("y1");
        x2 = stream.readDouble("x2");
        y2 = stream.readDouble("y2");
        column = readInt(stream, "column");
        row = readInt(stream, "row");
    }

    private static int readInt(IlvInputStream stream, String key) throws IlvReadFileException {
        try {
            return stream.readInt(key);
        } catch (IlvFieldNotFoundException e) {
            return -1;
        }
    }

    public void write(IlvOutputStream stream) throws IOException {
        stream.write("x1", x1);
        stream.write("y1", y1);
        stream.write("x2", x2);
        stream.write("y2", y2);
        if (column != -1)
            stream.write("column", column);
        if (row != -1)
            stream.write("row", row);
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /** Sets p1 and p2 to the two corners the tile was made with. */
    public void boundingPoints(Point2D.Double p1, Point2D.Double p2) {
        p1.setLocation(x1, y1);
        p2.setLocation(x2, y2);
    }

    public void boundingBox(IlvRect bbox) {
        bbox.setFrameFromDiagonal(x1, y1, x2, y2);
    }
}
