package ilog.views.maps.grids;

import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A class representing an MGRS (Military Grid Reference System) grid.
 * <p>
 * The zones of the grid are divided into sub-grids of 100 km, 10 km and
 * 1 km cells that appear as soon as the zoom level is sufficient.
*/
public class IlvMGRSGrid extends IlvAbstractBaseGrid {

    /**
     * A "struct" class holding the coordinate and the direction of a grid line.
     */
    protected static class GridInfo {
        double coordinate;
        char direction;

        public GridInfo() { }

        protected void setProperties(double coordinate, char direction) {
            this.coordinate = coordinate;
            this.direction = direction;
        }
    }

    private final HashMap textAttributes = new HashMap();
    private final HashMap smallTextAttributes = new HashMap();
    private final Set zones;
    private double labelMaxScale = 1e8;
    private double labelMinScale = 5e6;
    private double subGridScaleBase = 200.;
    private boolean showThousands = false;
    private double viewScale;
    private transient IlvCoordinate lastCoordinate = new IlvCoordinate();
    private transient IlvPoint labelPoint = new IlvPoint();
    private transient IlvPoint linePoint = new IlvPoint();
    private transient GridInfo gridInfo = new GridInfo();

    /**
     * Constructor for a default military grid.
     */
    public IlvMGRSGrid() {
        setName(IlvMapUtil.getString(IlvMGRSGrid.class,
                "IlvMGRSGrid.Name"));
        this.zones   = new HashSet();
        initTextAttributes();
    }

    /**
     * Adds a grid zone to the grid.
     * @param aZone the grid zone to add.
     * @return <code>true</code> if <code>aZone</code> was 
     * successfully added; <code>false</code> otherwise.
     * @see ilog.views.maps.grids.IlvMGRSGrid#removeGridZone(IlvGridZone)
     * @see ilog.views.maps.grids.IlvGridZone
     */
    public boolean addGridZone(IlvGridZone aZone) {
        return zones.add(aZone);
    }

    /**
     * Returns the color for a given sub part size (in meters).
     * @param subPartSize the size (in meters).
     * @return a <code>java.awt.Color</code> object.
     * @see ilog.views.maps.grids.IlvMGRSGrid#getSubGridMaxScale(int)
     */
    public Color getSubGridColor(int subPartSize) {
        Color c = getGridColor();

        // Identity comparison: only the shared Color.black constant becomes dark gray, since
        // brighter() leaves pure black unchanged; other colors are brightened once.
        if (c != Color.black)
            c = c.brighter();
        else
            c = Color.darkGray;

        // One more brighter() step per factor of ten below 100 km, so 10 km lines are lighter than
        // 100 km lines and 1 km lines lighter still.
        for (; subPartSize < 100000; subPartSize *= 10) {
            c = c.brighter();
        }
        return c;
    }

    /**
     * Returns the view scale from which the sub grid of <code>subPartSize</code>
     * meters will be displayed.
     * @param subPartSize the sub grid size (in meters).
     * @return the view scale from which the sub grid will be displayed.
     * @see ilog.views.maps.grids.IlvMGRSGrid#getSubGridColor(int)
     */
    public double getSubGridMaxScale(int subPartSize) {
        // In light painting the thresholds are ten times lower, so sub-grids appear only at closer
        // zoom; e.g. 100000 m gives 2e7 normally and 2e6 in light mode.
        if (isLightPainting())
            return subGridScaleBase * subPartSize / 10.;
        return subGridScaleBase * subPartSize;
    }

    /**
     * Returns whether the coordinate labels are written in meters;
     * otherwise they are truncated to kilometers.
     * @return <code>true</code> if coordinate labels are written in 
     * meters; <code>false</code> otherwise.
     * @see ilog.views.maps.grids.IlvMGRSGrid#setShowThousands(boolean)
     */
    public boolean isShowThousands() {
        return showThousands;
    }

    /**
      * Paints the grid in the current graphic context 
      * (not thread-safe operation).
      * @param g the current graphic context.
      * @param transformer the coordinate transformer to use to paint each 
      * point and line.
      */
    public void paintGrid(Graphics2D g, IlvTransformer transformer) {
        // The scale is cached once per paint so every zone and recursion level uses the same
        // value; this and the shared scratch points make painting non-reentrant.
        this.viewScale = getViewScale();
        for (Iterator it = zones.iterator(); it.hasNext(); ) {
            IlvGridZone zone = (IlvGridZone) it.next();
            
            if (zone instanceof IlvLatLonRectangleGridZone) {
                IlvLatLonRectangleGridZone llr = (IlvLatLonRectangleGridZone) zone;
                // paint outline
                try {
                    boolean first = true;
                    GeneralPath sg = new GeneralPath();
                    // Outline is sampled every half degree (in radians) so edges bend with the
                    // projection; light painting uses just the corners.
                    double stepLat = Math.toRadians(0.5);
                    double stepLon = Math.toRadians(0.5);

                    if (isLightPainting()) {
                        // draw only the borders of the zone
                        stepLat = llr.getLatMax() - llr.getLatMin();
                        stepLon = llr.getLonMax() - llr.getLonMin();
                    }
                    
                    // Walks the boundary west edge up, north edge east, east edge down, south edge
                    // west, forming a closed ring for the clip and outline.
                    for (double lat = llr.getLatMin();
                         lat <= llr.getLatMax(); 
                         lat+=stepLat) {
                        getGraphicFromLatLonCoordinate(llr.getLonMin(), lat, labelPoint);                    
                        transformer.applyFloor(labelPoint);
                        if (first) {
                            sg.moveTo(labelPoint.x, labelPoint.y);
                            first = false;
                        } else
                            sg.lineTo(labelPoint.x, labelPoint.y);
                    }
                    for (double lon = llr.getLonMin();
                         lon <= llr.getLonMax(); 
                         lon+=stepLon) {
                        getGraphicFromLatLonCoordinate(lon, llr.getLatMax(), labelPoint);                    
                        transformer.applyFloor(labelPoint);
                        sg.lineTo(labelPoint.x, labelPoint.y);
                    }
                    for (double lat = llr.getLatMax();
                         lat >= llr.getLatMin(); 
                         lat-=stepLat) {
                        getGraphicFromLatLonCoordinate(llr.getLonMax(), lat, labelPoint);                    
                        transformer.applyFloor(labelPoint);
                        sg.lineTo(labelPoint.x, labelPoint.y);
                    }
                    for (double lon = llr.getLonMax();
                         lon >= llr.getLonMin(); 
                         lon-=stepLon) {
                        getGraphicFromLatLonCoordinate(lon, llr.getLatMin(), labelPoint);                    
                        transformer.applyFloor(labelPoint);
                        sg.lineTo(labelPoint.x, labelPoint.y);
                    }
                    sg.closePath();
                    Area a = new Area(sg);
                    // The zone is painted only if its outline overlaps the visible area.
                    a.intersect(new Area(visibleRect));
                    if (!a.isEmpty()) { // Draw grid
                        Shape oldClip = g.getClip();
                        Graphics2D g2 = (Graphics2D) g.create();
                        // set a clip to restrain the painting inside the zone
                        if (oldClip != null) {
                            // The clip is the zone outline intersected with any existing clip so
                            // nothing spills outside either.
                            a = new Area(sg); // set the clip
                            a.intersect(new Area(oldClip));
                            g2.setClip(a);
                        } else
                            g2.setClip(sg);
                        
                        getGraphicFromLatLonCoordinate(llr.getLonMed(), llr.getLatMed(), labelPoint);                    
                        // Draw the zone's name in the middle of the zone
                        if (viewScale < labelMaxScale && viewScale > labelMinScale)
                            drawString(g2, transformer, labelPoint, zone.toString());

                        // Draw the sub-parts of the zone
                        int subGridSize = 100000; // size in meters
                        if (viewScale < getSubGridMaxScale(subGridSize)) {
                            Rectangle2D.Double r = zone.computeXYBounds();
                            Rectangle2D.Double tr = new Rectangle2D.Double();
                            // Bounds are snapped outward to 100 km multiples, with one extra cell
                            // on the far side; e.g. x from 250000 to 480000 gives tr.x 200000 and
                            // width 600000 - 200000 = 400000.
                            tr.x = Math.floor(r.x / subGridSize) * subGridSize;
                            tr.y = Math.floor(r.y / subGridSize) * subGridSize;
                            tr.width = Math.ceil((r.x + r.width) / subGridSize + 1) * subGridSize - tr.x;
                            tr.height = Math.ceil((r.y + r.height) / subGridSize + 1) * subGridSize - tr.y;
                            drawGrid(g2, transformer, zone, tr, subGridSize, true);
                        }
                        g2.dispose();
                        // The outline is drawn on the original graphics, so it is not clipped to
                        // the zone and is drawn over the sub-grid.
                        g.setColor(getGridColor());
                        g.draw(sg);
                    }
                } catch (IlvCoordinateTransformationException e) {
                    // do nothing for this zone
                }
            } else {
                // Any other shape of zone
                Rectangle2D.Double r = zone.computeXYBounds();
                // Draw the zone's name in the middle of the zone
                if (viewScale < labelMaxScale && viewScale > labelMinScale) {
                    projectToPoint(zone, r.x + r.width / 2., r.y + r.height / 2., labelPoint);
                    drawString(g, transformer, labelPoint, zone.toString());
                }
                // Create the grid
                int subGridSize = 100000; // size in meters
                drawGrid(g, transformer, zone, r, subGridSize, false);
            }
        }
    }

    /**
     * Removes a grid zone from the grid.
     * @param aZone the grid zone to remove.
     * @return <code>true</code> if <code>aZone</code> was 
     * successfully removed; <code>false</code> otherwise.
     * @see ilog.views.maps.grids.IlvMGRSGrid#addGridZone(IlvGridZone)
     * @see ilog.views.maps.grids.IlvGridZone
     */
    public boolean removeGridZone(IlvGridZone aZone) {
        return zones.remove(aZone);
    }

    /**
     * Sets whether the coordinate labels are written in meters;
     * otherwise they are truncated to kilometers.
     * @param showThousands a boolean value.
     * @see ilog.views.maps.grids.IlvMGRSGrid#isShowThousands()
     */
    public void setShowThousands(boolean showThousands ) {
        this.showThousands = showThousands;
    }

    /**
     * Sets the font used to draw the text labels for the grid.
     * @param f a font to use to draw the labels of the grid.
     * @see ilog.views.maps.grids.IlvAbstractBaseGrid#getTextFont()
     */
    public void setTextFont(Font f) {
        super.setTextFont(f);
        // Sizes are kept in step with the font; small parts are drawn at 80 percent of its size.
        textAttributes.put(TextAttribute.SIZE, new Float(getTextFont().getSize()));
        smallTextAttributes.put(TextAttribute.SIZE, new Float(getTextFont().getSize() * 0.80));
    }

    /*
     * Initialize the labels' attributes.
     */
    private void initTextAttributes() {
        AffineTransform transform = new AffineTransform();
        // Small text is shifted up one unit relative to the full-size digits.
        transform.setToTranslation(0, -1);
        smallTextAttributes.put(TextAttribute.TRANSFORM, new TransformAttribute(transform));
        
        textAttributes.put(TextAttribute.SIZE,
                           new Float(getTextFont().getSize()));
        
        smallTextAttributes.put(TextAttribute.SIZE,
                                new Float(getTextFont().getSize() * 0.80));
    }

    /*
     * Unwraps the longitudes to avoid to have to special case at +/- 180.
     */
    private void unwrapLongitude(IlvGridZone zone) {
        if (zone instanceof IlvLatLonRectangleGridZone) {
            IlvLatLonRectangleGridZone llr = (IlvLatLonRectangleGridZone) zone;
            double lon = llr.getLonMin();
            // Moves the previous longitude by a full turn when it lies more than pi radians from
            // the zone's western longitude, so consecutive points near +/-180 degrees stay on the
            // same side.
            if (Math.abs(lon - lastCoordinate.x) > Math.PI) {
                if (lastCoordinate.x > lon)
                    lastCoordinate.x -= Math.PI * 2;
                else
                    lastCoordinate.x += Math.PI * 2;
            }
        }
    }

    /*
     * Draws the grid.
     */
    private void drawGrid(Graphics2D g, IlvTransformer transformer,
                          IlvGridZone zone, Rectangle2D.Double r,
                          int subGridSize, boolean drawIds) {
        // Recursion stops at 1 km cells (1000 < 10000), and a finer level is only entered when the
        // view scale is below that level's threshold, e.g. 10 km cells need viewScale <
        // getSubGridMaxScale(10000).
        boolean drawSubParts = subGridSize >= 10000 && viewScale < getSubGridMaxScale(subGridSize/10);
        if (drawSubParts) {
            // Draw the sub-parts
            for (double y = r.y; y < r.y + r.height + subGridSize; y += subGridSize) {
                // Any corner that fails to project leaves NaN and the cell is skipped, so a cell
                // is only refined when all four corners map to pixels.
                labelPoint.x = linePoint.x = Float.NaN;
                for (double x = r.x; x < r.x + r.width + subGridSize; x += subGridSize) {
                    GeneralPath sg = new GeneralPath();
                    projectToPoint(zone, x, y, linePoint);
                    transformer.applyFloor(linePoint);
                    if (!Float.isNaN(linePoint.x)) {
                        sg.moveTo(linePoint.x, linePoint.y);
                        projectToPoint(zone, x + subGridSize, y, linePoint);
                        transformer.applyFloor(linePoint);
                        if (!Float.isNaN(linePoint.x)) {
                            sg.lineTo(linePoint.x, linePoint.y);
                            projectToPoint(zone, x + subGridSize, y + subGridSize, linePoint);
                            transformer.applyFloor(linePoint);
                            if (!Float.isNaN(linePoint.x)) {
                                sg.lineTo(linePoint.x, linePoint.y);
                                projectToPoint(zone, x, y + subGridSize, linePoint);
                                transformer.applyFloor(linePoint);
                                if (!Float.isNaN(linePoint.x)) {
                                    sg.lineTo(linePoint.x, linePoint.y);
                                    sg.closePath();
                                    Area a = new Area(sg);
                                    a.intersect(new Area(visibleRect));
                                    // Only cells whose outline touches the visible rectangle are
                                    // refined, keeping the recursion limited to what is on screen.
                                    if (!a.isEmpty()) { // do recursive drawing
                                        drawGrid(g, transformer, zone,
                                        new Rectangle2D.Double(x, y, subGridSize, subGridSize),
                                        subGridSize / 10,
                                        drawIds);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Draw the names of the sub-parts if any (like AA, BB, ...)
        // only the first level of resolution is named.
        if (!isLightPainting() && subGridSize == 100000 &&
            viewScale < labelMaxScale / 10. && viewScale > labelMinScale / 10.) {
            for (double y = r.y + (int)(subGridSize / 2.f);
                 y < r.y + r.height;
                 y += subGridSize) {
                labelPoint.x = linePoint.x = Float.NaN;
                for (double x = r.x + (int)(subGridSize / 2.f);
                     x < r.x + r.width;
                     x += subGridSize) {
                    projectToPoint(zone, x, y, linePoint);
                    String id = zone.getSubgridIdentification(x, y);
                    if (id != null)
                        drawString(g, transformer, linePoint, id);
                }
            }
        }

        // Labels of the lines drawn next show meters only when a finer level was drawn at this
        // size; the flag is overwritten on every call, so its value after painting reflects the
        // last drawGrid level.
        setShowThousands(drawSubParts);
        g.setColor(getSubGridColor(subGridSize));
        // Draw the lines of constant easting
        double okft = drawIds ? 1 : 0;
        // Lines are sampled at a fraction of the cell size so projected grid lines follow the
        // curvature of the projection.
        double step = subGridSize * getSmoothness();
        for (double x = r.x + okft * subGridSize;
                x < r.x + r.width + (1-okft) * subGridSize;
                x += subGridSize) {
            // NaN as the previous point marks the start of a new polyline so no segment joins it
            // to the previous line.
            labelPoint.x = linePoint.x = Float.NaN;
            gridInfo.setProperties(x, 'E');
            for (double y = r.y; y <= r.y + r.height; y += step) {
                projectToPoint(zone, x, y, linePoint);
                if (isLightPainting())
                    drawLine(g, transformer, labelPoint, linePoint,
                            null, true);
                else
                    drawLine(g, transformer, labelPoint, linePoint,
                            gridInfo, true);
                labelPoint.move(linePoint.x, linePoint.y);
            }
            // Final call with the last point at both ends, always with the grid info, so the line
            // can carry its coordinate label even in light painting.
            drawLine(g, transformer, labelPoint, linePoint, gridInfo, true);
        }
        
        // Draw the lines of constant northing
        for (double y = r.y + okft * subGridSize;
                y < r.y + r.height + (1-okft) * subGridSize;
                y += subGridSize) {
            labelPoint.x = linePoint.x = Float.NaN;
            gridInfo.setProperties(y, 'N');
            for (double x = r.x; x <= r.x + r.width; x += step) {
                // These assignments are overwritten by projectToPoint right after.
                lastCoordinate.x = x;
                lastCoordinate.y = y;
                projectToPoint(zone, x, y, linePoint);
                if (isLightPainting())
                    drawLine(g, transformer, labelPoint, linePoint,
                            null, true);
                else
                    drawLine(g, transformer, labelPoint, linePoint,
                            gridInfo, true);
                labelPoint.move(linePoint.x, linePoint.y);
            }
            drawLine(g, transformer, labelPoint, linePoint, gridInfo, true);
        }
    }

    /*
     * Projects the <code>x</code> and <code>y</code>
     * easting and northing coordinates and fills the 
     * <code>point</code> object (in pixels).
     */
    private void projectToPoint(IlvGridZone zone, double x, double y, IlvPoint point) {
        try {
            // lastCoordinate is reused as a scratch buffer; inverse projection converts it in
            // place from easting/northing to longitude/latitude in radians.
            lastCoordinate.x = x;
            lastCoordinate.y = y;
            zone.getProjection().inverse(lastCoordinate);
            unwrapLongitude(zone);
            getGraphicFromLatLonCoordinate(lastCoordinate.x, lastCoordinate.y, point);
        } catch (IlvCoordinateTransformationException e) {
            // NaN signals to callers that this point could not be projected; callers test point.x.
            point.x = Float.NaN;
        }
    }

    /*
     * Draws the label of the grid. 
     */
    protected void drawText(Graphics2D g,
                            Point2D pos,
                            Object line,
                            boolean isX,
                            int index) {
        if (line instanceof GridInfo) {
            AttributedString string;
            GridInfo info = (GridInfo)line;
            if (isShowThousands()) {
                String text;
                // Draw coordinate numbers with six digits
                DecimalFormat df = new DecimalFormat("000000m");
                text = df.format(info.coordinate)+info.direction;

                // Left-pads to at least 9 characters so the fixed attribute ranges below stay in
                // bounds; a value over six digits simply yields a longer string.
                while ( text.length() <= 8 )
                    text = " "+text;

                // Text is at least 9 chars, e.g. " 123456mE": chars 0-1 are drawn small and raised
                // one pixel, 2-3 at full size (the 10 km and 1 km digits), 4-7 small; the last
                // char (the direction) gets no size attribute.
                string = new AttributedString(text);
                string.addAttributes(smallTextAttributes,0,2);
                string.addAttributes(textAttributes,2,4);
                string.addAttributes(smallTextAttributes,4,8);
            } else {
                String text;
                // Draw coordinate numbers with three digits
                DecimalFormat df = new DecimalFormat("000");
                // Truncates to whole kilometers before formatting, e.g. 4567890 m gives "4567"
                // plus the direction, while 123400 m gives "123N" padded to " 123N".
                text = df.format((int)(info.coordinate / 1000.))+info.direction;

                while (text.length() <= 4)
                    text = " "+text;

                string = new AttributedString(text);
                // Chars 0-1 of the padded text are drawn small, 2-3 at full size; the direction
                // letter at index 4 keeps only the family attribute.
                string.addAttributes(smallTextAttributes,0,2);
                string.addAttributes(textAttributes,2,4);
            }
            string.addAttribute(TextAttribute.FAMILY, getTextFont().getFamily());
            super.drawText(g, pos, string.getIterator(), true, index);
            return;
        }
        super.drawText(g, pos, line, isX, index);
    }

    /**
     * Returns an iterator of the grid zones that compose this grid.
     * @return an iterator of the zones of this grid.
     */
    Iterator zoneIterator() {
        return zones.iterator();
    }

    /**
     * Reads an MGRS grid from an input stream.
     * @see ilog.views.io.IlvInputStream
     */
    public IlvMGRSGrid(IlvInputStream in) throws IlvReadFileException {
        setName(IlvMapUtil.getString(IlvMGRSGrid.class,
                "IlvMGRSGrid.Name"));
        this.zones = new HashSet();
        this.showThousands = in.readBoolean("showThousands");
        int count = in.readInt("zoneCount");
        for (int i = 0; i < count; i++) {
            try {
                // A zone that fails to read is skipped silently, so fewer zones than zoneCount may
                // be loaded.
                addGridZone((IlvGridZone) in.readPersistentObject("zone" + i));
            } catch (IlvReadFileException e) { }
        }
        initTextAttributes();
    }

    /**
     * Writes this grid into the output stream passed in parameter
     * @param out the output stream to write to.
     * @throws java.io.IOException
     * @see ilog.views.io.IlvOutputStream
     */
    public void write(IlvOutputStream out) throws IOException {
        out.write("showThousands", showThousands);
        int no = 0;
        // Zones are counted first because the count must precede the zones so the reading
        // constructor knows how many "zone" + i entries to read.
        for (Iterator i = zones.iterator(); i.hasNext(); no++) { i.next(); }
        out.write("zoneCount", no);
        no = 0;
        // Zones are numbered 0..count-1 to match the keys read back by the stream constructor.
        for (Iterator i = zones.iterator(); i.hasNext(); no++) {
            IlvGridZone zone = (IlvGridZone) i.next();
            out.write("zone"+no, zone);
        }
    }
}
