/*
 * Draws latitude and longitude lines, in radians, over a map view. updateViewParameters picks a
 * step from the view scale, finds which sample indices around the view centre are visible, and
 * drops the cached paths. paintGrid must run after it, because it reads the index ranges and step2
 * that call sets. Each line is drawn twice: segment by segment through drawLine with a degree
 * label, and as one GeneralPath that breaks wherever projection fails or points jump too far. All
 * drawing methods share the two scratch points and the cached paths.
 */
package ilog.views.maps.grids;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * Displays latitude and longitude lines.
 * 
 * The grid uses conversion methods in {@link IlvLatLonGrid}'s superclass to
 * convert latitude/longitude coordinates to screen coordinates. It updates
 * its grid representation when the view parameters change. Finally, the grid
 * step is adapted to the view scale when the grid is automatically scaled.
 */
public class IlvLatLonGrid extends IlvAbstractBaseGrid {

    /**
     * The minimum latitude for this grid.
     */
    private double latMin = -Math.toRadians(90);
    /**
     * The maximum latitude for this grid.
     */
    private double latMax = Math.toRadians(90);
    
    /**
     * The minimum longitude for this grid.
     */
    private double lonMin = -Math.toRadians(180);
    
    /**
     * The maximum longitude for this grid.
     */
    private double lonMax = Math.toRadians(180);
    
    /**
     * Scratch points reused by every drawing method, so each call overwrites what the previous one
     * left there.
     */
    private transient IlvPoint currentPoint = new IlvPoint();
    private transient IlvPoint previousPoint = new IlvPoint();

    /**
     * Inclusive index ranges of sample rows and columns, set by computeVisibleRange; index i
     * stands for latStart + step2 * i, or lonStart + step2 * i.
     */
    private transient int latStartIndex;
    private transient int latEndIndex;
    private transient int lonStartIndex;
    private transient int lonEndIndex;
    /**
     * Bounds rounded outward to whole multiples of step2.
     */
    private transient double lonStart;
    private transient double lonEnd;
    private transient double latStart;
    private transient double latEnd;
    /**
     * Sample spacing along a line: the grid step divided by the smoothness.
     */
    private transient double step2;

    /**
     * Initializes a new IlvLatLonGrid.
     */
    public IlvLatLonGrid() {
        // Display name comes from the resource bundle for this class.
        super();
        setName(IlvMapUtil.getString(IlvLatLonGrid.class,
                "IlvLatLonGrid.Name")); //$NON-NLS-1$
    }

    /**
     * Constructor method used to restore an IlvLatLonGrid instance from a file.
     * 
     * @param input
     *            The input stream to read the attributes.
     */
    public IlvLatLonGrid(IlvInputStream input) {
        // Each bound is optional; a missing one keeps its default of ±90° or ±180°, expressed in
        // radians.
        try {
            latMax = input.readDouble("latMax"); //$NON-NLS-1$ 
        } catch (IlvReadFileException e) {
            // Field is optional.
        }
        try {
            latMin = input.readDouble("latMin"); //$NON-NLS-1$ 
        } catch (IlvReadFileException e) {
            // Field is optional.
        }
        try {
            lonMax = input.readDouble("lonMax"); //$NON-NLS-1$ 
        } catch (IlvReadFileException e) {
            // Field is optional.
        }
        try {
            lonMin = input.readDouble("lonMin"); //$NON-NLS-1$ 
        } catch (IlvReadFileException e) {
            // Field is optional.
        }
    }

    /**
     * Writes the attributes of the IlvLatLonGrid instance to a file.
     * 
     * @param output
     *            The output stream to write to.
     * @throws IOException
     *             When the writing of some attribute failed
     */
    public void write(IlvOutputStream output) throws IOException {
        // Field names match those read by the stream constructor, so written bounds round-trip.
        output.write("latMax", latMax); //$NON-NLS-1$
        output.write("latMin", latMin); //$NON-NLS-1$
        output.write("lonMax", lonMax); //$NON-NLS-1$
        output.write("lonMin", lonMin); //$NON-NLS-1$
    }

    /**
     * Narrows the sample grid to the rows and columns reachable from the view centre without
     * passing a fully invisible one.
     */
    private void computeVisibleRange() {
        // WARNING, this method has a strong correlation with methods
        // drawLatitudeLine and drawLongitudeLine
        int lonCount = 0;
        int latCount = 0;

        // Example: a 10° step with smoothness 5 gives step2 = 2°.
        step2 = getStep() / getSmoothness();

        // With step2 = 2°, lonMin -180° gives lonStart -180° and lonMax 180° gives lonEnd 180°, up
        // to floating-point rounding; a bound such as 37° rounds out to 36° or 38°.
        lonStart = Math.floor(getLonMin() / step2) * step2;
        lonEnd = Math.ceil(getLonMax() / step2) * step2;
        latStart = Math.floor(getLatMin() / step2) * step2;
        latEnd = Math.ceil(getLatMax() / step2) * step2;

        // Counts steps by repeated addition, for example 180 for longitude at 2° and 90 for
        // latitude; rounding in the accumulation can shift a count by one.
        for (double lon = lonStart; lon < lonEnd; lon += step2) {
            ++lonCount;
        }
        for (double lat = latStart; lat < latEnd; lat += step2) {
            ++latCount;
        }

        IlvCoordinate coord = getVisibleCenterCoordinate();

        // Row and column indices of the cell holding the view centre, the start point of the four
        // scans below.
        int hori = (int) Math.floor((coord.x - lonStart) / step2);
        int vert = (int) Math.floor((coord.y - latStart) / step2);

        // Defaults used when a scan finds every row or column visible: the full grid.
        latStartIndex = 0;
        latEndIndex = latCount;
        lonStartIndex = 0;
        lonEndIndex = lonCount;
        boolean visible;

        // Scans rows upward from the centre row; a row counts as visible if any sample in it lies
        // in the view, searched rightward and then leftward from the centre column. The first
        // invisible row becomes latEndIndex, so lines extend one sample past the view edge.
        for (int i = vert; i <= latCount; ++i) {
            visible = false;
            for (int j = hori; j <= lonCount; ++j) {
                visible = checkPointInsideView(lonStart + step2 * j, latStart
                        + step2 * i);
                if (visible) {
                    break;
                }
            }
            if (!visible) {
                for (int j = hori; j >= 0; --j) {
                    visible = checkPointInsideView(lonStart + step2 * j,
                            latStart + step2 * i);
                    if (visible) {
                        break;
                    }
                }
            }
            if (!visible) {
                latEndIndex = i;
                break;
            }
        }
        // Same scan downward from the centre row; the first invisible row becomes latStartIndex.
        for (int i = vert; i >= 0; --i) {
            visible = false;
            for (int j = hori; j <= lonCount; ++j) {
                visible = checkPointInsideView(lonStart + step2 * j, latStart
                        + step2 * i);
                if (visible) {
                    break;
                }
            }
            if (!visible) {
                for (int j = hori; j >= 0; --j) {
                    visible = checkPointInsideView(lonStart + step2 * j,
                            latStart + step2 * i);
                    if (visible) {
                        break;
                    }
                }
            }
            if (!visible) {
                latStartIndex = i;
                break;
            }
        }
        // Same test on columns rightward from the centre column, setting lonEndIndex.
        for (int i = hori; i <= lonCount; ++i) {
            visible = false;
            for (int j = vert; j <= latCount; ++j) {
                visible = checkPointInsideView(lonStart + step2 * i, latStart
                        + step2 * j);
                if (visible) {
                    break;
                }
            }
            if (!visible) {
                for (int j = vert; j >= 0; --j) {
                    visible = checkPointInsideView(lonStart + step2 * i,
                            latStart + step2 * j);
                    if (visible) {
                        break;
                    }
                }
            }
            if (!visible) {
                lonEndIndex = i;
                break;
            }
        }
        // Same test on columns leftward, setting lonStartIndex.
        for (int i = hori; i >= 0; --i) {
            visible = false;
            for (int j = vert; j <= latCount; ++j) {
                visible = checkPointInsideView(lonStart + step2 * i, latStart
                        + step2 * j);
                if (visible) {
                    break;
                }
            }
            if (!visible) {
                for (int j = vert; j >= 0; --j) {
                    visible = checkPointInsideView(lonStart + step2 * i,
                            latStart + step2 * j);
                    if (visible) {
                        break;
                    }
                }
            }
            if (!visible) {
                lonStartIndex = i;
                break;
            }
        }
    }

    /**
     * Order matters: the step must be rescaled before computeVisibleRange derives step2 and the
     * index ranges from it.
     */
    public void updateViewParameters(IlvManagerView view) {
        super.updateViewParameters(view);
        automaticScaling();
        computeVisibleRange();
        // Nulling the cached paths forces the next polyline calls to rebuild them for the new
        // view.
        latPath = null;
        lonPath = null;
    }

    /**
     * This method paints the latitude and longitude lines of the grid.
     */
    public void paintGrid(Graphics2D g2d, IlvTransformer t) {

        // Stepping by smoothness visits only whole grid steps, and the value is clamped at latEnd
        // because the last index may go past the ceiling-rounded bound.
        // Whole steps are counted from 0 degrees, as latStart and lonStart need not be on one.
        int smoothness = getSmoothness();
        // Example: latStart = -90°, step2 = 2°, smoothness 5, latStartIndex 12. Then floorMod(45 -
        // 12, 5) = 3, so latFirst is 15, and index 15 is -90° + 30° = -60°, a whole 10° line.
        int latFirst = latStartIndex + Math.floorMod(-(int) Math.round(latStart / step2) - latStartIndex, smoothness);
        int lonFirst = lonStartIndex + Math.floorMod(-(int) Math.round(lonStart / step2) - lonStartIndex, smoothness);
        for (int i = latFirst; i <= latEndIndex; i += smoothness) {
            double lat = latStart + step2 * i;
            if (lat > latEnd)
                lat = latEnd;
            // The labelled segment pass comes first, then the whole line is stroked as one path.
            drawLatitudeLine(g2d, t, lat);
            drawLatPolyline(g2d, t, lat);
        }

        for (int i = lonFirst; i <= lonEndIndex; i += smoothness) {
            double lon = lonStart + step2 * i;
            if (lon > lonEnd)
                lon = lonEnd;
            drawLongitudeLine(g2d, t, lon);
            drawLonPolyline(g2d, t, lon);
        }
    }

    /**
     * tmp aliases currentPoint, so both points start with NaN x and the first drawLine call has no
     * valid start. Each pass then projects the next sample into previousPoint, draws from the
     * prior sample to it, and copies it into currentPoint. A failed projection sets NaN x for that
     * sample. The final call repeats the last sample as both ends. The label is the DMS text of
     * the longitude, with the D marker replaced by a degree sign.
     */
    private void drawLongitudeLine(Graphics2D g2d, IlvTransformer t, double lon) {
        IlvPoint tmp = currentPoint;
        previousPoint.x = Float.NaN;
        tmp.x = Float.NaN;
        String lonLabel = IlvProjectionUtil.RadianToDMS(lon, false).replace(
                'D', '°');
        for (int i = latStartIndex; i <= latEndIndex; ++i) {
            double lat = latStart + step2 * i;
            if (lat > latEnd)
                lat = latEnd;
            try {
                getGraphicFromLatLonCoordinate(lon, lat, previousPoint);
            } catch (IlvCoordinateTransformationException e1) {
                previousPoint.x = Float.NaN;
            }

            drawLine(g2d, t, currentPoint, previousPoint, lonLabel, false);
            currentPoint.move(previousPoint.x, previousPoint.y);
        }
        drawLine(g2d, t, currentPoint, previousPoint, lonLabel, false);
    }

    /**
     * Mirror of drawLongitudeLine along a parallel: it walks the longitude indices and passes true
     * to RadianToDMS for a latitude label.
     */
    private void drawLatitudeLine(Graphics2D g2d, IlvTransformer t, double lat) {
        IlvPoint tmp = currentPoint;
        previousPoint.x = Float.NaN;
        tmp.x = Float.NaN;
        String latLabel = IlvProjectionUtil.RadianToDMS(lat, true).replace('D',
                '°');
        for (int i = lonStartIndex; i <= lonEndIndex; ++i) {
            double lon = lonStart + step2 * i;
            if (lon > lonEnd)
                lon = lonEnd;
            try {
                getGraphicFromLatLonCoordinate(lon, lat, previousPoint);
            } catch (IlvCoordinateTransformationException e1) {
                previousPoint.x = Float.NaN;
            }

            drawLine(g2d, t, currentPoint, previousPoint, latLabel, false);
            currentPoint.move(previousPoint.x, previousPoint.y);
        }
        drawLine(g2d, t, currentPoint, previousPoint, latLabel, false);
    }

    double lastLon;
    double lastLat;
    GeneralPath latPath;
    GeneralPath lonPath;

    /**
     * Only the most recently built path is kept, so it is reused only when consecutive calls ask
     * for the same longitude, as when one meridian is in range across repaints. A null path always
     * forces a rebuild.
     */
    public void drawLonPolyline(Graphics2D g2d, IlvTransformer t, double lon) {
        if (lon == lastLon && lonPath != null) {
            g2d.draw(lonPath);
            return;
        }
        boolean first = true;
        lonPath = new GeneralPath();
        // Projected points farther apart than half the sphere's semi-major axis, measured in
        // kernel units, start a new subpath instead of being joined.
        double threshold = IlvEllipsoid.SPHERE.getA() / 2;
        // Unit of the target system's first axis, used to convert projected distances to kernel
        // units for the threshold test.
        IlvUnit unit = getCoordinateTransformation().getTargetCS().getUnit(0);
        for (int i = latStartIndex; i <= latEndIndex; ++i) {
            double lat = latStart + step2 * i;
            if (lat > latEnd)
                lat = latEnd;
            try {
                getGraphicFromLatLonCoordinate(lon, lat, currentPoint);
                // Distance is measured from previousPoint, which holds the last successfully
                // projected sample.
                if (i > latStartIndex) {
                    double meters = unit.toKernel(
                            previousPoint.distance(currentPoint));
                    if (meters > threshold) {
                        first = true;
                    }
                }
            } catch (IlvCoordinateTransformationException e1) {
                // A failed projection skips the sample and makes the next good one start a new
                // subpath.
                first = true;
                continue;
            }
            previousPoint.setLocation(currentPoint);
            // tmp1 gets a floored view-space copy, leaving currentPoint in manager coordinates for
            // the next distance test.
            tmp1.setLocation(currentPoint);
            t.applyFloor(tmp1);
            if (first) {
                lonPath.moveTo(tmp1.x, tmp1.y);
                first = false;
            } else {
                lonPath.lineTo(tmp1.x, tmp1.y);
            }
        }
        // Recorded so an identical following call can reuse lonPath.
        lastLon = lon;
        g2d.draw(lonPath);
    }

    /**
     * Same algorithm as drawLonPolyline along a parallel, caching in latPath keyed by lastLat.
     */
    public void drawLatPolyline(Graphics2D g2d, IlvTransformer t, double lat) {
        if (lat == lastLat && latPath != null) {
            g2d.draw(latPath);
            return;
        }
        boolean first = true;
        double threshold = IlvEllipsoid.SPHERE.getA() / 2;
        IlvUnit unit = getCoordinateTransformation().getTargetCS().getUnit(0);
        latPath = new GeneralPath();
        for (int i = lonStartIndex; i <= lonEndIndex; ++i) {
            double lon = lonStart + step2 * i;
            if (lon > lonEnd)
                lon = lonEnd;
            try {
                getGraphicFromLatLonCoordinate(lon, lat, currentPoint);
                if (i > lonStartIndex) {
                    double meters = unit.toKernel(
                            previousPoint.distance(currentPoint));
                    if (meters > threshold) {
                        first = true;
                    }
                }
            } catch (IlvCoordinateTransformationException e1) {
                first = true;
                continue;
            }
            previousPoint.setLocation(currentPoint);
            tmp1.setLocation(currentPoint);
            t.applyFloor(tmp1);
            if (first) {
                latPath.moveTo(tmp1.x, tmp1.y);
                first = false;
            } else {
                latPath.lineTo(tmp1.x, tmp1.y);
            }

        }
        lastLat = lat;
        g2d.draw(latPath);
    }

    /**
     * Sets the latitude maximum.
     * 
     * @param value
     *            The maximum latitude in radians.
     */
    public void setLatMax(double value) {
        // Bounds are stored without checks; the visible range and cached paths follow them only
        // after the next updateViewParameters.
        latMax = value;
    }

    /**
     * Sets the latitude minimum.
     * 
     * @param value
     *            The minimum latitude in radians.
     */
    public void setLatMin(double value) {
        latMin = value;
    }

    /**
     * Sets the longitude maximum.
     * 
     * @param value
     *            The maximum longitude in radians.
     */
    public void setLonMax(double value) {
        lonMax = value;
    }

    /**
     * Sets the longitude minimum.
     * 
     * @param value
     *            The minimum longitude in radians.
     */
    public void setLonMin(double value) {
        lonMin = value;
    }

    /**
     * Converts the centre pixel of visibleRect to longitude (x) and latitude (y). If that fails,
     * it falls back to the middle of the bounds, which is (0, 0) with the defaults.
     */
    private IlvCoordinate getVisibleCenterCoordinate() {
        IlvCoordinate center = null;
        try {
            center = getLatLonFromAwtCoordinates(
                    (int) visibleRect.getCenterX(),
                    (int) visibleRect.getCenterY());
        } catch (IlvCoordinateTransformationException e) {
            center = new IlvCoordinate((getLonMin() + getLonMax()) / 2,
                    (getLatMin() + getLatMax()) / 2);
        }
        return center;
    }

    /**
     * Picks a step in degrees from the view scale, dividing the thresholds by ten on each pass.
     * Scale 30,000,000 gives 10°. Scale 3,000,000 passes through 2° on the first round, then gives
     * 1° on the second round, since it is below 5,000,000 but not below 2,000,000. A scale of
     * 50,000,000 or more keeps 20°.
     */
    protected void automaticScaling() {
        if (!isAutoScaled()) {
            return;
        }
        double scale = getViewScale();
        double step = 20;
        double coef = 1;
        for (;;) {
            if (scale < 50000000 / coef) {
                step = 10 / coef;
            }
            if (scale < 20000000 / coef) {
                step = 5 / coef;
            }
            if (scale < 10000000 / coef) {
                step = 2 / coef;
                coef *= 10;
            } else {
                break;
            }
        }
        setStep(Math.toRadians(step));
    }

    /**
     * Bounds are in radians; computeVisibleRange rounds them outward to multiples of step2.
     */
    public double getLatMax() {
        return latMax;
    }

    public double getLatMin() {
        return latMin;
    }

    public double getLonMax() {
        return lonMax;
    }

    public double getLonMin() {
        return lonMin;
    }

}
