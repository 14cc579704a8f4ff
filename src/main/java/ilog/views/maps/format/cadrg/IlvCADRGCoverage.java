/*
 * Describes one CADRG coverage: its projected bounding box, resolutions and intervals, and a
 * rows-by-columns grid of frames. The georeferenced constructor picks a projection from three
 * corner points, then projects the upper-left and lower-right corners into it; the other
 * constructor leaves corners, projection and coordinate system null. Frames are attached with
 * setFrame, which also links each frame back to this coverage. A frame can then derive its own
 * corners from the upper-left corner, getFrameWidth and getFrameHeight, and build its file name
 * from getTocPathName.
 */
package ilog.views.maps.format.cadrg;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvAzimuthalEquidistantProjection;
import ilog.views.maps.projection.IlvGeographicProjection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

/**
 * This class indicates the coordinates of the bounding box of a CADRG format
 * map, and has arrays indicating which frames are included.
 *
 */
public class IlvCADRGCoverage {

    /**
     * Reported by isRemote; IlvCADRGFrame.makeReader opens frames through a URL when it is true
     * and as local files otherwise.
     */
    private boolean fromUrl = false;
    private boolean georeferenced;
    private IlvCoordinate upperLeft;
    private IlvCoordinate lowerRight;
    private double verticalResolution;
    private double horizontalResolution;
    private double verticalInterval;
    private double horizontalInterval;
    private int rows;
    private int columns;
    private String scaleDescription;
    int scaleIndex;
    private IlvProjection projection;
    private IlvCoordinateSystem coordinateSystem;

    /**
     * Null until the first setFrame call; getFrame and getName both assume it has been allocated.
     */
    private IlvCADRGFrame[][] frames;
    /**
     * Path of the table-of-contents file; getName and IlvCADRGFrame.makeReader drop its last five
     * characters to get the directory that frame paths are appended to.
     */
    String tocPathName;

    IlvCADRGCoverage(int scaleIndex,
                     IlvCoordinate ul,
                     IlvCoordinate ur,
                     IlvCoordinate ll,
                     IlvCoordinate lr,
                     double verticalResolution,
                     double horizontalResolution,
                     double verticalInterval,
                     double horizontalInterval,
                     int rows,
                     int columns,
                     String tocPathName,
                     boolean fromURL) {
        // Must be set before initProjection, which builds a projection only when this flag is
        // true; without it projectCorner would find no projection.
        georeferenced = true;
        this.scaleIndex = scaleIndex;
        initProjection(ul, ur, ll);
        // Only the upper-left and lower-right corners are kept, in projected coordinates; the
        // upper-right and lower-left points serve only to choose the projection.
        upperLeft = projectCorner(ul);
        lowerRight = projectCorner(lr);
        this.verticalResolution = verticalResolution;
        this.horizontalResolution = horizontalResolution;
        this.verticalInterval = verticalInterval;
        this.horizontalInterval = horizontalInterval;
        this.rows = rows;
        this.columns = columns;
        this.tocPathName = tocPathName;
        fromUrl = fromURL;
    }

    IlvCADRGCoverage(int scaleIndex,
                     int rows,
                     int columns,
                     String tocPathName,
                     boolean fromURL) {
        // Without georeferencing, projection, coordinate system and corners stay null and
        // resolutions and intervals stay zero, so getFrameWidth and getFrameHeight cannot be used.
        georeferenced = false;
        this.scaleIndex = scaleIndex;
        this.rows = rows;
        this.columns = columns;
        this.fromUrl = fromURL;
        this.tocPathName = tocPathName;
    }

    final void setScaleDescription(String description) {
        scaleDescription = description;
    }

    /**
     * The grid is allocated lazily as [rows][columns]; callers pass the row as the first index
     * and the column as the second.
     */
    final void setFrame(short col, short row,
                        IlvCADRGFrame frame) {
        if (frames == null)
            frames = new IlvCADRGFrame[rows][columns];
        frames[col][row] = frame;
        // Linking back lets the frame compute its corners and file name from this coverage; grid
        // size is fixed by rows and columns, so an index beyond them throws
        // ArrayIndexOutOfBoundsException.
        frame.setCoverage(this);
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public String getScaleDescription() {
        return scaleDescription;
    }

    /**
     * Returns the width of an individual frame.
     * @return the width of an individual frame.
     */
    public double getFrameWidth() {
        // Example: upperLeft.x = 0, lowerRight.x = 12 and columns = 4 give a frame width of 3 in
        // projected units; columns = 0 gives Infinity or NaN.
        return (lowerRight.x - upperLeft.x) / columns;
    }

    /**
     * Returns the height of an individual frame.
     * @return the height of an individual frame.
     */
    public double getFrameHeight() {
        // y decreases downward, so upper minus lower is positive; for example 50 and 20 with rows
        // = 6 give 5.
        return (upperLeft.y - lowerRight.y) / rows;
    }

    final boolean isGeoreferenced() {
        return georeferenced;
    }

    /**
     * Returns the frame stored at the given position of this coverage.
     */
    public final IlvCADRGFrame getFrame(int col, int row) {
        // Returns null for a cell never filled; the grid must have been allocated by a setFrame
        // call first.
        return frames[col][row];
    }

    public IlvCoordinate getUpperLeftCorner() {
        // A copy is returned so callers cannot move the stored corner; null for a coverage built
        // without georeferencing.
        if (upperLeft != null)
            return new IlvCoordinate(upperLeft);
        return null;
    }

    public IlvCoordinate getLowerRightCorner() {
        if (lowerRight != null)
            return new IlvCoordinate(lowerRight);
        return null;
    }

    public double getVerticalInterval() {
        return verticalInterval;
    }

    public double getHorizontalInterval() {
        return horizontalInterval;
    }

    /**
     * Returns the projection of this coverage.
     * @return the projection of this coverage.
     */
    public IlvProjection getProjection() {
        return projection;
    }

    /**
     * Returns the coordinate system of this coverage.
     * @return the coordinate system of this coverage.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    private void initProjection(IlvCoordinate ul,
                                IlvCoordinate ur,
                                IlvCoordinate ll) {
        if (georeferenced) {
            // Equal x for the two upper corners and equal y for the two left corners select a
            // plain geographic projection on WGS84; any other arrangement selects an azimuthal
            // equidistant projection centred at (0, π/2) when ul.y is positive and at (0, -π/2)
            // otherwise.
            if (ul.x == ur.x && ul.y == ll.y) {
                projection = new IlvGeographicProjection();
                projection.setDatum(IlvHorizontalShiftDatum.WGS84);
                coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
            } else {
                projection = new IlvAzimuthalEquidistantProjection();
                projection.setDatum(IlvHorizontalShiftDatum.WGS84);
                if (ul.y > 0)
                    projection.setLLCenter(0, Math.PI / 2);
                else
                    projection.setLLCenter(0, -(Math.PI / 2));
                coordinateSystem =
                    new IlvProjectedCoordinateSystem("CADRG polar coordinate system",
                                                     projection);
            }
        } else {
            projection = null;
            coordinateSystem = null;
        }
    }

    private IlvCoordinate projectCorner(IlvCoordinate c) {
        // Corners arrive in degrees and are converted to radians before projection.forward
        // overwrites res in place; if the projection throws, the radian values are returned
        // unprojected.
        IlvCoordinate res = new IlvCoordinate(IlvProjectionUtil.DegreeToRadian(c.x),
                                              IlvProjectionUtil.DegreeToRadian(c.y));
        try {
            projection.forward(res);
        } catch (IlvProjectionException ex) {
        }
        return res;
    }

    
    public final String getTocPathName() {
        return tocPathName;
    }

    
    public String getName() {
        String tocPath = getTocPathName();
        if (tocPath == null)
            return null;
        // Drops the last five characters of the path; for example "/maps/A.TOC" leaves "/maps/".
        String tocName = tocPath.substring(0, tocPath.length() - 5);
        int columns = getColumns();
        int rows = getRows();
        IlvCADRGFrame frame = null;
        // Scans for the first non-null frame; the outer break ends both loops once one is found,
        // and if every cell is empty the name is null.
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                // getFrame takes the row first, as the reader and the layer call it.
                frame = getFrame(j, i);
                if (frame != null) {
                    break;
                }
            }
            if (frame != null) {
                break;
            }
        }
        if (frame != null) {
            // The first two characters of the frame path are dropped before appending; a path
            // "./RPF/" after "/maps/" gives "/maps/RPF/".
            return tocName + frame.getPathName().substring(2);
        }
        return null;
    }

    final boolean isRemote() {
        return fromUrl;
    }

    
    public double getVerticalResolution() {
        return verticalResolution;
    }

    
    public double getHorizontalResolution() {
        return horizontalResolution;
    }



}
