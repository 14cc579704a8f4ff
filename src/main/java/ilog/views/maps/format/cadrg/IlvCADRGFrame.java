/*
 * Holds one frame of a coverage grid: its file name, offset, directory path, row and column. Its
 * corners are derived lazily from the owning coverage's upper-left corner and frame size, and
 * makeReader joins the coverage's table-of-contents directory with the frame path and file name to
 * open an IlvCADRGFrameReader.
 */
package ilog.views.maps.format.cadrg;

import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.net.URL;

/**
 * A single frame of a CADRG coverage, located by its row and column
 * in the coverage and by its path and file name.
 */
public final class IlvCADRGFrame {
    private String fileName;
    private long offset;
    private String pathName;
    /**
     * Set by IlvCADRGCoverage.setFrame; the corner getters and makeReader require it.
     */
    private IlvCADRGCoverage coverage = null;
    /**
     * Cached corners, computed on first request; they stay null, and are recomputed on each call,
     * while the coverage has no corners.
     */
    private IlvCoordinate upperLeftCorner = null;
    private IlvCoordinate lowerRightCorner = null;

    private int row;
    private int column;

    IlvCADRGFrame(String fileName,
                  long offset,
                  int row,
                  int column) {
        this.fileName = fileName;
        this.offset = offset;
        this.row = row;
        this.column = column;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getPathName() {
        return pathName;
    }

    final long getOffset() {
        return offset;
    }

    final void setPathName(String pathName) {
        this.pathName = pathName;
    }

    final void setCoverage(IlvCADRGCoverage coverage) {
        this.coverage = coverage;
    }

    public final IlvCADRGCoverage getCoverage() {
        return coverage;
    }

    public final IlvCoordinate getUpperLeftCorner() {
        if (upperLeftCorner == null) {
            // Starts from a copy returned by the coverage, so shifting it leaves the coverage
            // unchanged.
            upperLeftCorner = coverage.getUpperLeftCorner();
            if (upperLeftCorner == null)
                return null;
            // Example: coverage corner (100, 50), frame size 10 by 5, column 3 and row 2 give
            // (130, 40); the lower-right corner of the same frame is (140, 35).
            upperLeftCorner.x += coverage.getFrameWidth() * column;
            upperLeftCorner.y -= coverage.getFrameHeight() * row;
        }
        // A copy is returned so callers cannot alter the cached value.
        return new IlvCoordinate(upperLeftCorner);
    }

    public final IlvCoordinate getLowerRightCorner() {
        if (lowerRightCorner == null) {
            lowerRightCorner = coverage.getUpperLeftCorner();
            if (lowerRightCorner == null)
                return null;
            lowerRightCorner.x += coverage.getFrameWidth() * (column + 1);
            lowerRightCorner.y -= coverage.getFrameHeight() * (row + 1);
        }
        return new IlvCoordinate(lowerRightCorner);
    }

    public final int getRow() {
        return row;
    }

    public final int getColumn() {
        return column;
    }

    public final String toString() {
        return pathName + fileName;
    }

    public final IlvCADRGFrameReader makeReader(boolean intensifyColors)
        throws IOException {
        String tocPathName = coverage.getTocPathName();
        int stringIndex = tocPathName.length();
        // Only the exact suffix "A.TOC" keeps the frame path and file name as stored; any other
        // suffix makes both lower case.
        String subString = tocPathName.substring(stringIndex - 5, stringIndex);
        boolean mac = true;
        if (subString.equals("A.TOC"))
            mac = false;
        String name;
        if (mac)
            name = coverage.getTocPathName().substring(0, stringIndex - 5) +
                getPathName().toLowerCase().substring(2) +
                getFileName().toLowerCase();
        else
            name = coverage.getTocPathName().substring(0, stringIndex - 5) +
                getPathName().substring(2) + getFileName();
        // In both cases the first two characters of the path are dropped, as in
        // IlvCADRGCoverage.getName.
        IlvCADRGFrameReader reader;
        // Remote coverages open the name as a URL, others as a local file.
        if (coverage.isRemote())
            reader = new IlvCADRGFrameReader(new URL(name), intensifyColors);
        else
            reader = new IlvCADRGFrameReader(name, intensifyColors);
        return reader;
    }
}
