package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.graphic.IlvMapPolyline;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * Labeling label that displays text or image (or both) along a poly-line feature in a map application.
 * <p>
 * An instance of this class contains the view position and the actual text and/or image for the labels of a
 * poly-line. The actual individual labels are built when the <code>placeLabels</code> method is called.
 * <p>
 * The text either follows the path of the poly-line or is drawn horizontally, depending on the label style.
 */
public class IlvMapLineLabel
    extends IlvMapLabelingLabel
{
    /** the labeled poly-line */
    IlvPolyline polyline = null;
    /** view-space parts of the poly-line, clipped to the view bounds */
    private Vector polylineParts = new Vector();
    private LabelStroke labelStroke = null;
    private GlyphVector glyphVector = null; // the letter visual blocks
    private Rectangle shapeBounds = null;
    private ParameterRecord parameters = null;

    private static HashMap parameterRecords;

    /**
     * Creates a map label accompanied by an image and a polyline feature with a given parameter record object. The
     * parameter record object is used to customize the label placement algorithm. All of the instances of the
     * <code>IlvMapLineLabel</code> class created with the same label style and using a <code>null</code> parameter
     * record share a common parameter record.
     * 
     * @param text
     *            The text of the label.
     * @param image
     *            The image of the label.
     * @param style
     *            The style that indicates how the label should be drawn.
     * @param polyline
     *            The feature whose label is created.
     * @param p
     *            The parameter record object used to customize the label placement algorithm. Passing a
     *            <code>null</code> <code>p</code> means that a default parameter record shared among all
     *            <code>IlvMapLineLabel</code> instances using the same label style will be used.
     */
    public IlvMapLineLabel(String text,
                           Image image,
                           IlvMapLabelStyle style,
                           IlvPolyline polyline,
                           ParameterRecord p)
    {
        super(text, image, style);
        this.polyline = polyline;
        if (p != null) {
            this.parameters = p;
        } else {
            this.parameters = getParameterRecord(style);
        }
        // Runs after a shared record is chosen, so the style's follow-path flag overwrites
        // followPath on every label sharing this record, and on a caller-supplied record too.
        this.parameters.followPath = style.isFollowPath();
    }

    /**
     * Returns one record per style key, created on first request, so all labels with an equal
     * style share and mutate the same object. The map is lazily created and unsynchronized.
     */
    static ParameterRecord getParameterRecord(IlvMapLabelStyle style)
    {
        if (parameterRecords == null) {
            parameterRecords = new HashMap();
        }
        Object o = parameterRecords.get(style);
        if (o == null) {
            o = new ParameterRecord();
            parameterRecords.put(style, o);
        }
        return (ParameterRecord) o;
    }

    /**
     * Creates a map label without image for a polyline feature with a given parameter record object. The
     * parameter record object is used to customize the label placement algorithm. All of the instances of the
     * <code>IlvMapLineLabel</code> class created with the same label style and using a <code>null</code> parameter
     * record share a common parameter record.
     * 
     * @param text
     *            The text of the label.
     * @param style
     *            The style that indicates how the label should be drawn.
     * @param polyline
     *            The feature whose label is created.
     * @param p
     *            The parameter record object used to customize the label placement algorithm. Passing a
     *            <code>null</code> <code>p</code> means that a default parameter record shared among all
     *            <code>IlvMapLineLabel</code> instances using the same label style will be used.
     */
    public IlvMapLineLabel(String text,
                           IlvMapLabelStyle style,
                           IlvMapPolyline polyline,
                           ParameterRecord p)
    {
        this(text, null, style, polyline, p);
    }

    /**
     * Returns the intersections of the segment (p1, p2) with the edges of the rectangle.
     */
    // return a vector of Point
    private Vector findBoundaryIntersections(Point p1, Point p2, Rectangle rectangle)
    {
        // Edges are tested in the order top, right, bottom, left. A segment crossing two edges
        // yields two points in that order, not in order along the segment, and a segment through a
        // corner can yield the same point twice.
        Vector v = new Vector();
        int x1 = (int) rectangle.getX();
        int x2 = (int) (rectangle.getX() + rectangle.getWidth());
        int y1 = (int) rectangle.getY();
        int y2 = (int) (rectangle.getY() + rectangle.getHeight());
        Point p;
        p = segmentIntersection(p1.x, p1.y, p2.x, p2.y, x1, y1, x2, y1);
        if (p != null) {
            v.add(p);
        }
        p = segmentIntersection(p1.x, p1.y, p2.x, p2.y, x2, y1, x2, y2);
        if (p != null) {
            v.add(p);
        }
        p = segmentIntersection(p1.x, p1.y, p2.x, p2.y, x1, y2, x2, y2);
        if (p != null) {
            v.add(p);
        }
        p = segmentIntersection(p1.x, p1.y, p2.x, p2.y, x1, y1, x1, y2);
        if (p != null) {
            v.add(p);
        }
        return v;
    }

    private Point segmentIntersection(double x1,
                                      double y1,
                                      double x2,
                                      double y2,
                                      double x3,
                                      double y3,
                                      double x4,
                                      double y4)
    {
        Point intersection = null;
        // compute denominator
        double d = ((y4 - y3) * (x2 - x1)) - ((x4 - x3) * (y2 - y1));
        // A zero denominator means the segments are parallel or collinear; that case reports no
        // intersection even when they overlap.
        if (d != 0.0) {
            // r is the parameter along (x1,y1)-(x2,y2) and s along (x3,y3)-(x4,y4); both must lie
            // in [0,1] for the crossing to be on both segments.
            double r = (((x4 - x3) * (y1 - y3)) - ((y4 - y3) * (x1 - x3))) / d;
            double s = (((x2 - x1) * (y1 - y3)) - ((y2 - y1) * (x1 - x3))) / d;
            if ((r >= 0.0)
                && (r <= 1)
                && (s >= 0.0)
                && (s <= 1)) {
                // There is an intersection
                intersection = new Point();
                // Point.setLocation(double, double) rounds to the nearest int, so the returned
                // point is on the integer grid.
                intersection.setLocation(x1 + r * (x2 - x1), y1 + r * (y2 - y1));
            }
        }
        return intersection; // returns null if no intersection
    }

    /*
     * Clips the poly-line, in view coordinates, to the view bounds. Each visible piece is stored
     * in p as an array of points.
     */
    private void clipPolylineToView(IlvManagerView view, Vector p)
    {
        // The vector is reused across calls; clearing it first keeps stale pieces from an earlier
        // view out of the result.
        p.removeAllElements();

        IlvTransformer t = view.getTransformer();
        IlvRect boundingBox = polyline.boundingBox(t);
        // The poly-line is clipped only if its view-space width or height reaches
        // minPolylineRadius; otherwise p stays empty and no label is placed.
        int width = boundingBox.widthFloor();
        int height = boundingBox.heightFloor();
        // if the canvas-space bounds is 'small' don't do clipping
        if ((width >= parameters.minPolylineRadius)
            || (height >= parameters.minPolylineRadius)) {
            // Clip the geometry to the view
            int pCardinal = polyline.getPointsCardinal();

            Vector v = new Vector();
            Point head = null;
            Point tail = null;
            Rectangle rectangle = view.visibleRect();
            Line2D line = new Line2D.Float();
            for (int i = 0; i < pCardinal; i++) {
                IlvPoint aPoint = polyline.getPointAt(i, t);
                // Save this point
                head = new Point(aPoint.xFloor(), aPoint.yFloor());
                // A vertex on the view's edge counts as inside only on the top and left sides,
                // since Rectangle.contains excludes the right and bottom edges.
                if (!rectangle.contains(head)) {

                    if (v.size() != 0) {
                        // the poly-line coming from inside the view is cut
                        // we close the last piece with the correct boundary cut
                        v.addAll(findBoundaryIntersections(tail, head, rectangle));
                        // A piece is stored as soon as the line leaves the view, so one poly-line
                        // crossing the view several times gives several pieces.
                        p.add(v.toArray(new Point[0]));
                        v.removeAllElements();
                    } else if (tail != null) {
                        line.setLine(tail.getX(),
                                     tail.getY(),
                                     head.getX(),
                                     head.getY());
                        // The test rectangle is shrunk by one pixel on each side, so a segment
                        // that only grazes the border is not taken as crossing it.
                        if (line.intersects(rectangle.getX() + 1,
                                            rectangle.getY() + 1,
                                            rectangle.getWidth() - 2,
                                            rectangle.getHeight() - 2)) {
                            // both points are outside the view but the segment crosses it
                            v.addAll(findBoundaryIntersections(tail, head, rectangle));
                            p.add(v.toArray(new Point[0]));
                            v.removeAllElements();
                        }
                        // else the segment is completely outside
                    }
                    tail = head;
                    continue;
                }

                // tail holds the previous vertex here, whether it was outside or a retained inside
                // vertex, so the entry crossing is computed from the actual segment.
                if (v.size() == 0 && tail != null) {
                    // the poly-line enters the view: start the piece at the boundary
                    v.addAll(findBoundaryIntersections(tail, head, rectangle));
                }

                // distance to the last retained point
                int dx = -1;
                if (tail != null) {
                    dx = (int) (head.getX() - tail.getX());
                    int dy = (int) (head.getY() - tail.getY());
                    dx = (int) Math.sqrt(dx * dx + dy * dy);
                }
                // if the two points are too close we won't consider them
                // except for the last point
                if (tail == null || i == pCardinal - 1 || dx > parameters.polylineThreshold) {
                    v.add(head);
                    tail = head;
                }
            }
            if (v.size() != 0) {
                p.add(v.toArray(new Point[0]));
            }
        }

    }

    private void computeLabelShapes(IlvManagerView view,
                                    IlvLabelingAreas labelingAreas,
                                    boolean accumulate,
                                    int initial)
    {
        // Earlier results are discarded first, so an empty clipping leaves the label with no
        // shapes at all.
        getLabelShapes().removeAllElements();
        getOutlineShapes().removeAllElements();
        getImageAnchorPoints().removeAllElements();

        if (polylineParts.size() == 0) {
            return;
        }
        String t = getText();

        Rectangle viewPort = view.visibleRect();
        Font f = getLabelStyle().getLabelFont();

        int stringWidth = 1;
        int ascent = 0;
        int descent = 0;
        if (t != null) {
            FontMetrics metrics = view.getFontMetrics(f);
            // The measured width is padded by the width of "oo", giving the label some slack along
            // the path. Without text it stays 1, so image placement still steps along segments.
            stringWidth = metrics.stringWidth(getText()) + metrics.stringWidth("oo");
            ascent = metrics.getAscent();
            descent = metrics.getDescent();
        }
        int imH = 0;
        int imW = 0;

        Rectangle shapeRectangle = null;
        Vector v = new Vector();
        Vector labels = new Vector();
        Vector images = new Vector();
        double angle = Double.NaN;
        double angleVar = 0.0;
        int dx_tot = 0;
        int dy_tot = 0;

        // distance along the path required between two labels
        int iglob = initial;
        // With repeat, the spacing between labels is the cycle value; otherwise candidateThreshold
        // is used and only the middle candidate is kept.
        if (!accumulate) {
            iglob = parameters.candidateThreshold;
        }
        // for every part of the clipped poly-line
        for (int k = 0; k < polylineParts.size(); k++) {
            v.removeAllElements();
            Point[] p = (Point[]) polylineParts.elementAt(k);
            v.removeAllElements();
            labels.removeAllElements();
            images.removeAllElements();

            int distance = 0;
            int i = 0;
            // index starts at the spacing so a label may be tried on the first segment of each
            // part.
            int index = iglob;
            // for every segment in the part
            for (i = 0; i < p.length - 1; i++) {
                int xi = (int) p[i].getX();
                int yi = (int) p[i].getY();
                int xf = (int) p[i + 1].getX();
                int yf = (int) p[i + 1].getY();
                int norm = (int) Math.sqrt((yf - yi) * (yf - yi)
                                           + (xf - xi) * (xf - xi));
                // Can we place a label in this segment
                if (index >= iglob && stringWidth > distance) {
                    if (t != null) {
                        // Collect the groups of points that can
                        // be used to base the label on
                        if (parameters.followPath) {
                            // Insert the point that initiates the pair
                            if (v.size() == 0) {
                                v.add(new Point(xi, yi));
                            }
                            distance += norm;

                            double newAngle = 0.0;
                            double dx = Math.atan2(yf - yi, xf - xi);
                            if (!Double.isNaN(angle)) {
                                // Turn between consecutive segments folded into [0, PI]. For
                                // example, headings of 0.1 and 6.2 give about 0.18 rather than
                                // 6.1.
                                newAngle = (dx - angle + 2 * Math.PI) % (2 * Math.PI);
                                if (newAngle > Math.PI) {
                                    newAngle = 2 * Math.PI - newAngle;
                                }
                            }
                            angleVar += newAngle;
                            angle = dx;

                            boolean ok = newAngle < parameters.maxAngleBreak
                                         && angleVar < parameters.maxAngleVariation;
                            ok: if (!ok) {
                                // the path bends too much: restart the base
                                // from this segment
                                v.removeAllElements();
                                distance = 0;
                                angle = Double.NaN;
                                angleVar = 0.0;
                                dx_tot = 0;
                                dy_tot = 0;
                                // Decrementing i makes the loop retry the segment that caused the
                                // break as the start of a new base, with a fresh angle. A single
                                // segment always passes because its turn is 0.
                                i--;
                            } else {
                                // Until the accumulated length reaches the text width, the whole
                                // segment joins the base and the next segment is examined.
                                if (distance < stringWidth) {
                                    v.add(new Point(xf, yf));
                                    dx_tot += xf - xi;
                                    dy_tot += yf - yi;
                                    break ok;
                                }

                                // The base is long enough for the label
                                double ratio = 1.0 - (double) (distance - stringWidth) / norm;
                                // Compute the last point of
                                // the pair
                                int xlast = xi + (int) (ratio * (xf - xi));
                                int ylast = yi + (int) (ratio * (yf - yi));
                                v.add(new Point(xlast, ylast));
                                dx_tot += xlast - xi;
                                dy_tot += ylast - yi;

                                // A base of one segment is shifted by half the unused remainder,
                                // which centres the text on that segment.
                                if (v.size() == 2) {
                                    ((Point) v.elementAt(0)).x += (xf - xlast) / 2;
                                    ((Point) v.elementAt(0)).y += (yf - ylast) / 2;
                                    ((Point) v.elementAt(1)).x += (xf - xlast) / 2;
                                    ((Point) v.elementAt(1)).y += (yf - ylast) / 2;
                                }
                                // reverse the base depending on its orientation
                                if (Math.cos(parameters.switchOrientationAngle) * dx_tot - Math.sin(parameters.switchOrientationAngle) * dy_tot < 0) {
                                    Collections.reverse(v);
                                }
                                GeneralPath generalPath = new GeneralPath();
                                Point pp = (Point) v.elementAt(0);
                                generalPath.moveTo((float) pp.getX(),
                                                   (float) pp.getY());
                                for (int m = 1; m < v.size(); m++) {
                                    Point ping = (Point) v.elementAt(m);
                                    generalPath.lineTo((float) ping.getX(),
                                                       (float) ping.getY());
                                }

                                Shape outline;
                                if (labelStroke == null) {
                                    // The stroke is built once from the first text and cached. A
                                    // later text change would not be picked up.
                                    labelStroke = new LabelStroke(" " + t, f, false, 0.0f);
                                }
                                // The first attempt offsets the text by distanceToPath plus
                                // descent to one side; the other side uses ascent instead.
                                outline = labelStroke.createStrokedShape(generalPath, parameters.distanceToPath + descent);
                                boolean ok2 = isPlacementFree(outline, parameters.clutterDistance, viewPort, labelingAreas);

                                if (!ok2) {
                                    // try the other side of the path
                                    outline = labelStroke.createStrokedShape(generalPath, -(parameters.distanceToPath + ascent));

                                    ok2 = isPlacementFree(outline, parameters.clutterDistance, viewPort, labelingAreas);
                                }
                                if (ok2) {
                                    labels.add(outline);
                                    // After a placement, index restarts at the unused part of the
                                    // segment, so the next label needs iglob more pixels of path.
                                    index = (int) ((1.0 - ratio) * norm);
                                }
                                v.removeAllElements();
                                distance = 0;
                                dx_tot = 0;
                                dy_tot = 0;
                            }
                        } else {
                            if (glyphVector == null) {
                                glyphVector = f.createGlyphVector(getFontRenderContext(), t);
                            }
                            // Compute position and draw the horizontal string
                            Shape outline = glyphVector.getOutline((xi + xf) / 2 - (stringWidth / 2),
                                                                   (yi + yf) / 2 + ((ascent + descent) / 2));
                            boolean ok2 = isPlacementFree(outline, parameters.clutterDistance, viewPort, labelingAreas);
                            if (ok2) {
                                labels.add(outline);
                                index = norm / 2;
                            }
                        }
                    }
                } else {
                    // Only segments where no label was tried add to the spacing counter.
                    index += norm;
                }
            }
            int size = labels.size();
            // Finally add the shape
            if (size > 0) {
                if (accumulate) {
                    // every label is a good label
                    for (i = 0; i < size; i++) {
                        Shape outline = (Shape) labels.elementAt(i);
                        getLabelShapes().add(outline);
                        if (getLabelStyle().isDrawOutline()) {
                            Shape stroked = getLabelStyle().getLabelStroke().createStrokedShape(outline);
                            getOutlineShapes().add(stroked);
                        }
                        labelingAreas.add(outline.getBounds());
                    }
                } else {
                    if (size > 0) {
                        // pick only the middle label
                        i = labels.size() / 2;
                        Shape outline = (Shape) labels.elementAt(i);
                        getLabelShapes().add(outline);
                        if (getLabelStyle().isDrawOutline()) {
                            outline = getLabelStyle().getLabelStroke().createStrokedShape(outline);
                            getOutlineShapes().add(outline);
                        }
                        labelingAreas.add(((Shape) labels.elementAt(i)).getBounds());
                    }
                }
            }
            // Now deal with images
            distance = 0;
            index = iglob;
            for (i = 0; i < p.length - 1; i++) {
                int xi = (int) p[i].getX();
                int yi = (int) p[i].getY();
                int xf = (int) p[i + 1].getX();
                int yf = (int) p[i + 1].getY();
                int norm = (int) Math.sqrt((yf - yi) * (yf - yi)
                                           + (xf - xi) * (xf - xi));
                // Images reuse the spacing rule but distance stays 0, so only index gates them. A
                // blocked image leaves index unchanged, and the next segment is tried.
                if (!(index >= iglob && stringWidth > distance)) {
                    index += norm;
                    continue;
                }
                if (getImage() != null) {
                    // center the image on the segment
                    imW = getImage().getWidth(null);
                    imH = getImage().getHeight(null);
                    shapeRectangle = new Rectangle((xi + xf) / 2 - imW / 2,
                                                   (yi + yf) / 2 - imH / 2,
                                                   imW,
                                                   imH);

                    // check available area
                    boolean ok2 = isPlacementFree(shapeRectangle, parameters.clutterDistance, viewPort, labelingAreas);
                    if (!ok2) {
                        continue;
                    }
                    // Add the anchor point to the vector
                    images.add(new Point((int) shapeRectangle.getX(),
                                         (int) shapeRectangle.getY()));
                    index = norm / 2;
                }
            }
            size = images.size();
            // Now add the image point
            if (size > 0) {
                if (size > 0) {
                    if (accumulate) {
                        // every image is a good image
                        for (i = 0; i < images.size(); i++) {
                            Point2D p2d = (Point2D) images.elementAt(i);
                            getImageAnchorPoints().add(p2d);
                            labelingAreas.add(new Rectangle((int) p2d.getX(),
                                                            (int) p2d.getY(),
                                                            getImage().getWidth(null),
                                                            getImage().getHeight(null)));
                        }
                    } else {
                        // pick only the middle image
                        Point2D p2d = (Point2D) images.elementAt(size / 2);
                        getImageAnchorPoints().add(p2d);
                        labelingAreas.add(new Rectangle((int) p2d.getX(),
                                                        (int) p2d.getY(),
                                                        getImage().getWidth(null),
                                                        getImage().getHeight(null)));
                    }
                }
            }
        }
    }

    private boolean isPlacementFree(Shape outline,
                                    int offset,
                                    Rectangle2D visibleRectangle,
                                    IlvLabelingAreas labelingAreas)
    {
        if (shapeBounds == null) {
            shapeBounds = new Rectangle();
        }
        // The bounds are grown by offset on every side. The placement is free only if this grown
        // box hits no taken area and lies fully in the visible rectangle.
        shapeBounds.setBounds((int) outline.getBounds().getX() - offset,
                              (int) outline.getBounds().getY() - offset,
                              (int) outline.getBounds().getWidth() + 2 * offset,
                              (int) outline.getBounds().getHeight() + 2 * offset);

        return (!labelingAreas.intersects(shapeBounds))
               && visibleRectangle.contains(shapeBounds);
    }

    /**
     * Each part of n points has n-1 segments.
     */
    private int countSegments(Vector v)
    {
        int count = 0;
        for (int m = 0; m < v.size(); m++) {
            count += ((Point[]) v.elementAt(m)).length - 1;
        }
        return count;
    }

    public void placeLabels(IlvManagerView view,
                            IlvLabelingAreas labelingAreas,
                            boolean isVisible)
    {
        // remember the previous clipping to detect changes
        int countSegments = 0;
        int countParts = polylineParts.size();
        // The previous segment count is recorded only when repeat is set; otherwise the
        // comparison relies on the part count alone.
        if (parameters.repeat) {
            countSegments = countSegments(polylineParts);
        }
        clipPolylineToView(view, polylineParts);
        // A new placement is forced when the flag passed in is set, when no label exists yet, or
        // when the clipping changed shape. Otherwise the old shapes are reused if they are still
        // free.
        boolean clipChange = (isVisible
                              || getLabelShapes().size() == 0
                              || polylineParts.size() != countParts
                              || parameters.repeat
                              && countSegments(polylineParts) != countSegments);
        if (!clipChange) {
            // the clipping is still corresponding to last clipping
            // check if labels are still available
            Rectangle viewRect = view.visibleRect();
            boolean allLabelsAvailable = true;
            Vector spots = new Vector();
            int size = getLabelShapes().size();
            for (int m = 0; m < size; m++) {
                Shape labelShape = (Shape) getLabelShapes().elementAt(m);
                if (isPlacementFree(labelShape, parameters.clutterDistance, viewRect, labelingAreas)) {
                    spots.add(labelShape.getBounds());
                } else {
                    allLabelsAvailable = false;
                    break;
                }
            }
            // Areas are registered only when every old label still fits, so a partial check never
            // leaves areas claimed by labels that are then recomputed.
            if (allLabelsAvailable) {
                size = spots.size();
                for (int m = 0; m < size; m++) {
                    labelingAreas.add((Rectangle) spots.get(m));
                }
                return;
            }
        }
        // parameters.cycle is used as the spacing only with repeat; otherwise computeLabelShapes
        // replaces it with candidateThreshold.
        computeLabelShapes(view, labelingAreas, parameters.repeat, parameters.cycle);
    } // placeLabels(view, labelingAreas)

/**
 * Customization parameters for the labeling poly-line label placement algorithm. The parameter record is taken into account during
 * the actual label placement, through the <code>placeLabels</code> method of the <code>IlvMapLineLabel</code>
 * class.
 *<p>
 * A parameter record has several parameters.
 *<ul>
 *<li>repeat: boolean to switch from single label to repeating text label for a poly-line feature.</li>
 *<li>cycle: number of pixels between labels.</li>
 *<li>followPath: whether the text follows the path of the line, set from the style.</li>
 *<li>distanceToPath: int, offset displacement.</li>
 *<li>clutterDistance: free distance kept around each label, in pixels.</li>
 *<li>polylineThreshold: Minimum space between retained polyline vertices.</li>
 *<li>minPolylineRadius: minimal view size (width or height) of the poly-line to be labeled.</li>
 *<li>maxAngleBreak: Maximum angle between two segments.</li>
 *<li>maxAngleVariation: Maximum variation of follow path angle. 180deg=PI rad.</li>
 *<li>candidateThreshold: distance between labels when they are not repeated.</li>
 *<li>switchOrientationAngle: angle used to decide the direction of the text.</li>
 *</ul>
 */
    public static class ParameterRecord
    {
        /**
         * Flag to switch from single label to repeating text label for a polyline geometry. The default value
         * is <code>false</code>.
         */
        public boolean repeat = false;
        /**
         * Number of pixel between the start of two labels. Only used if the "repeat" flag is set to
         * <code>true</code>
         */
        public int cycle = 50;
        /**
         * Flag <code>true</code> if the text of the label follows the natural flow of the geometry The default
         * value is <code>true</code>
         */
        public boolean followPath = true;
        /**
         * Distance in pixels between the path and the label text. The default value is <code>1</code>.
         */
        public int distanceToPath = 1;
        /**
         * No other label must be in that distance of the label. The default value is <code>3</code>.
         */
        public int clutterDistance = 3;
        /**
         * When clipped to the view port, the polyline may contain vertices that are very close to each other. Such
         * vertices are removed: the parameter is the minimum euclidian distance between two retained vertices. The
         * default value is <code>10</code>.
         */
        public int polylineThreshold = 10;
        /**
         * If both the width and the height of the view-space bounds of the label's associated geometry are less than
         * this value, no label is placed. The default value is <code>30</code>.
         */
        public int minPolylineRadius = 30;
        /**
         * Maximum angle between two segments of the poly-line, in radians. The default value is Pi.
         */
        public double maxAngleBreak = Math.PI;
        /**
         * Maximum angle changes to place the whole string along a singular path. The default value is Pi
         */
        public double maxAngleVariation = Math.PI;
        /**
         * The distance between labels when they are not repeated, <code>20</code> by default.
         */
        public int candidateThreshold = 20;
        /**
         * The orientation threshold used to decide whether the text direction is reversed.
         */
        public double switchOrientationAngle = 0.0;
    }
}
