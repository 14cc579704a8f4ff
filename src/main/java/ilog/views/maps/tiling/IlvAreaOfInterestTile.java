package ilog.views.maps.tiling;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvGeoreferencedTile;
import ilog.views.maps.IlvMapFreeTile;
import ilog.views.tiling.IlvTileController;

import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * An <code>IlvAreaOfInterestTile</code> is a free tile that has an
 * associated area of interest in terms of <em>geographical
 * coordinates</em> (longitude, latitude).
 *
 **/
public class IlvAreaOfInterestTile
    extends IlvMapFreeTile
    implements IlvGeoreferencedTile {

    /**
     * Creates an area of interest tile.
     *
     * @param ll Coordinates of the lower left corner of this tile.
     * @param ur Coordinates of the upper right corner of this tile.
     * @param controller The controller where this tile is to be
     * inserted.
     * @param lonMin Minimum longitude of the area of interest of this
     * tile.
     * @param latMin Minimum latitude of the area of interest of this
     * tile.
     * @param lonMax Maximum longitude of the area of interest of this
     * tile.
     * @param latMax Maximum latitude of the area of interest of this
     * tile.
     */
    public IlvAreaOfInterestTile(Point2D ll,
                                 Point2D ur,
                                 IlvTileController controller,
                                 double lonMin,
                                 double latMin,
                                 double lonMax,
                                 double latMax) {
        // The area of interest is stored as given, with no ordering or range check between the min
        // and max values.
        super(ll,
              ur,
              controller,
              -1,
              -1);
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
    }

    /**
     * Loads a tile from a given input stream.
     *
     * @param in The input stream that contains the tile info.
     * @throws IlvReadFileException if the tile data cannot be read from the
     *                              stream.
     */
    public IlvAreaOfInterestTile(IlvInputStream in) throws IlvReadFileException{
        super(in);
        // These reads must stay in the same order and use the same keys as write(); the base class
        // reads its own fields first in super(in).
        this.lonMin = in.readDouble("lonMin");
        this.latMin = in.readDouble("latMin");
        this.lonMax = in.readDouble("lonMax");
        this.latMax = in.readDouble("latMax");
    }

    /**
     * Writes this tile to the given output stream.
     *
     * @param out The output stream where the tile is stored.
     * @throws IOException if the tile data could not be written to the stream.
     */
    public void write(IlvOutputStream out) throws IOException{
        // The superclass fields are written first, matching the stream constructor, which calls
        // super(in) before reading the four bounds.
        super.write(out);
        out.write("lonMin", this.lonMin);
        out.write("latMin", this.latMin);
        out.write("lonMax", this.lonMax);
        out.write("latMax", this.latMax);
    }

    public void getGeoreferencedBounds(IlvRect bounds) {
        // This fills the caller's rectangle instead of allocating one, with longitude on x and
        // latitude on y, in the units given at construction.
        bounds.setFrameFromDiagonal(lonMin, latMin, lonMax, latMax);
    }

    private double lonMin;
    private double latMin;
    private double lonMax;
    private double latMax;
}
