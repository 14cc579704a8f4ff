/*
 * Places a text and/or image label inside the polygon drawn by a polyline, working in view pixels.
 * placeLabels transforms the polyline, drops points closer than polylineThreshold to the last kept
 * one, builds an Area and clips it to the visible rectangle. It then tries candidate positions:
 * the center of the clipped bounds, then eight directions at two distances. The first candidate
 * whose padded box lies inside the area and misses every box in the shared IlvLabelingAreas is
 * used; its glyph outlines, optional stroked outlines and image anchor go into the inherited
 * lists, and its box is added to the shared areas so later labels avoid it. If none fits and
 * labelEvenIfLarger is set, a second pass drops the containment test.
 */
package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.graphic.IlvMapPolyline;

import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Vector;

public class IlvMapAreaLabel extends IlvMapLabelingLabel
{
    public static class ParameterRecord {

        /**
         * Sets the default clutterDistance, polylineThreshold,
         * imageLabelVerticalSpacing and labelEvenIfLarger.
         */
        public ParameterRecord() {
            clutterDistance = 1;
            polylineThreshold = 10;
            imageLabelVerticalSpacing = 2;
            labelEvenIfLarger = false;
        }

        /**
         * Pixels of padding added on every side of a label box, kept clear of other labels.
         */
        public int clutterDistance;
        /**
         * Minimum distance in pixels between polyline points kept for the area.
         */
        public int polylineThreshold;

        /**
         * Pixels between the image and the text below it.
         */
        public int imageLabelVerticalSpacing;
        /**
         * Allows a label that does not fit in its area; overwritten from the style by the
         * constructor.
         */
        public boolean labelEvenIfLarger;
    }

    public IlvMapAreaLabel(String text, Image image, IlvMapLabelStyle style,
                           IlvPolyline polyline, ParameterRecord param)
    {
        super(text, image, style);
        this.polyline = null;
        candidatePoints = new Vector();
        area = null;
        parameters = null;
        this.polyline = polyline;
        // Without a record the one shared by all labels of this style is used, so the next step
        // changes that shared record too, and also a record passed in.
        if(param != null)
            parameters = param;
        else
            parameters = getParameterRecord(style);
        // The style's flag always replaces the record's value.
        parameters.labelEvenIfLarger = style.isLabellingSmallAreas();
    }

    static ParameterRecord getParameterRecord(IlvMapLabelStyle style)
    {
        // Records are created on first use and kept for each style in a static map, so all labels
        // of a style share one.
        if(parameterRecordsByStyle == null)
            parameterRecordsByStyle = new HashMap();
        ParameterRecord ret = (ParameterRecord)parameterRecordsByStyle.get(style);
        if(ret == null)
        {
            ret = new ParameterRecord();
            parameterRecordsByStyle.put(style, ret);
        }
        return ret;
    }

    public IlvMapAreaLabel(String text, IlvMapLabelStyle style,
                           IlvMapPolyline polyline, ParameterRecord param)
    {
        // Same as the main constructor with no image.
        this(text, ((Image) (null)), style, ((IlvPolyline) (polyline)), param);
    }

    public void placeLabels(IlvManagerView view, IlvLabelingAreas areas,
                            boolean antiOverlappingEnabled)
    {
        // Results of an earlier call are dropped so only the current view's placement remains.
        getLabelShapes().removeAllElements();
        getOutlineShapes().removeAllElements();
        getImageAnchorPoints().removeAllElements();
        String text = getText();
        if(text == null && getImage() == null)
            return;
        IlvTransformer t = view.getTransformer();
        int count = polyline.getPointsCardinal();
        int lastInsertedPoint = 0;
        int xs[] = new int[count];
        int ys[] = new int[count];
        // The last kept point starts at (-100,-100), so the first point is kept unless it lies
        // within the threshold of that spot.
        int lx = -100;
        int ly = -100;
        for(int i = 0; i < count; i++)
        {
            IlvPoint p = polyline.getPointAt(i, t);
            int slx = (int)(p.x - (double)lx);
            int sly = (int)(p.y - (double)ly);
            // The distance is truncated to int before the test; with threshold 10 and last point
            // (0,0), (6,8) gives 10 and (7,7) gives 9, both dropped, while (8,8) gives 11 and is
            // kept.
            if((int)Math.sqrt(slx * slx + sly * sly) <= parameters.polylineThreshold)
                continue;
            xs[lastInsertedPoint] = (int)p.x;
            lx = xs[lastInsertedPoint];
            ys[lastInsertedPoint] = (int)p.y;
            ly = ys[lastInsertedPoint];
            lastInsertedPoint++;
        }

        // Fewer than three kept points cannot enclose an area.
        if(lastInsertedPoint < 3)
            return;
        // Only the first lastInsertedPoint entries of the arrays are used.
        area = new Area(new Polygon(xs, ys, lastInsertedPoint));
        Area a2 = new Area(view.visibleRect());
        Font labelFont = getLabelStyle().getLabelFont();
        int textWidth = 0;
        int textHeight = 0;
        float textAscent = 0.0F;
        if(text != null)
        {
            // Width and height are truncated to int; the ascent is used later to put the text
            // baseline.
            Rectangle2D r = labelFont.getStringBounds(text, getFontRenderContext());
            textWidth = (int)r.getWidth();
            textHeight = (int)r.getHeight();
            TextLayout ltl = new TextLayout(text, labelFont, getFontRenderContext());
            textAscent = ltl.getAscent();
        }
        // Clipping keeps the label on the part of the area that is on screen.
        area.intersect((Area)a2.clone());
        int imageHeight = 0;
        int imageWidth = 0;
        int vd = 0;
        if(getImage() != null)
        {
            imageHeight = getImage().getHeight(null);
            imageWidth = getImage().getWidth(null);
            vd = parameters.imageLabelVerticalSpacing;
        }
        // Example: text 80x12, image 16x16 and spacing 2 give a label 80 wide and 30 tall.
        int labelWidth = Math.max(textWidth, imageWidth);
        int labelHeight = textHeight + vd + imageHeight;
        Rectangle2D r2 = area.getBounds();
        int w = (int)r2.getWidth();
        int h = (int)r2.getHeight();
        int cx = (int)r2.getCenterX();
        int cy = (int)r2.getCenterY();
        // Both zero means the clipped area is empty, as when the polygon lies outside the view.
        if(w == 0 && h == 0)
            return;
        Rectangle rl = new Rectangle();
        candidatePoints.removeAllElements();
        // Candidate 0 centers the label on the center of the clipped bounds.
        Point p = new Point(cx - labelWidth / 2, cy - labelHeight / 2);
        candidatePoints.add(p);
        // pas takes 4 then 2, giving two rings of eight candidates, 17 in all; offsets are a
        // quarter then half the bounds size, each less half the label size.
        for(int pas = 4; pas > 1; pas -= 2)
        {
            for(int a = 0; a < 8; a++)
            {
                // The step is pi/4, so a runs through 0, 45, ..., 315 degrees.
                double angle = 0.78539816339744828D * (double)a;
                // The sine term is subtracted because screen y grows downward, so a=2 moves up;
                // example with w=200 and labelWidth 80: the x offset is 50-40=10 for pas 4 and
                // 100-40=60 for pas 2.
                Point po = new Point(cx - labelWidth / 2 + (int)(Math.cos(angle) * (double)((w / pas) - (labelWidth / 2))), cy - labelHeight / 2 - (int)(Math.sin(angle) * (double)((h / pas) - (labelHeight / 2))));
                candidatePoints.add(po);
            }

        }

        int cd = parameters.clutterDistance;
        boolean labelPlaced = false;
        for(int k = 0; k < candidatePoints.size(); k++)
        {
            Point candidate = (Point)candidatePoints.elementAt(k);
            // Example: cd=1 and a label 80x30 give an 82x32 box starting one pixel up and left of
            // the candidate.
            rl.setRect(candidate.getX() - (double)cd, candidate.getY() - (double)cd, labelWidth + 2 * cd, labelHeight + 2 * cd);
            // The box must lie wholly inside the clipped area and miss every box placed earlier.
            if(!area.contains(rl) || areas.intersects(rl))
                continue;
            if(getImage() != null)
            {
                // The image sits on top at the candidate; when the text is wider, the image moves
                // right by half the difference to center over it.
                Point iap = new Point((int)candidate.getX() + Math.max(textWidth - imageWidth, 0) / 2, (int)candidate.getY());
                getImageAnchorPoints().add(iap);
            }
            if(getText() != null)
            {
                // When the image is wider, the text is moved right by half the difference to
                // center under it.
                GlyphVector gv = labelFont.createGlyphVector(getFontRenderContext(), text);
                // Text sits below the image and the spacing, shifted down by textAscent to reach
                // its baseline.
                Shape stringOutline = gv.getOutline((float)candidate.getX() + (float)Math.max(imageWidth - textWidth, 0) / 2.0F, (float)candidate.getY() + (float)imageHeight + (float)vd + textAscent);
                getLabelShapes().add(stringOutline);
                // The stroked outline is made only when the style asks for it.
                if(getLabelStyle().isDrawOutline())
                {
                    Shape textOutline = getLabelStyle().getLabelStroke().createStrokedShape(stringOutline);
                    getOutlineShapes().add(textOutline);
                }
            }
            // The padded box is stored so later labels keep the clutter distance from this one.
            areas.add(rl);
            labelPlaced = true;
            break;
        }

        // Only reached when no candidate fit inside the area.
        if(!labelPlaced && parameters.labelEvenIfLarger)
        {
            for(int k = 0; k < candidatePoints.size(); k++)
            {
                Point candidate = (Point)candidatePoints.elementAt(k);
                rl.setRect(candidate.getX() - (double)cd, candidate.getY() - (double)cd, labelWidth + 2 * cd, labelHeight + 2 * cd);
                // Only overlap with earlier labels is tested, so the label may reach past its
                // area.
                if(!areas.intersects(rl))
                {
                    if(getImage() != null)
                    {
                        Point iap = new Point((int)candidate.getX() + Math.max(textWidth - imageWidth, 0) / 2, (int)candidate.getY());
                        getImageAnchorPoints().add(iap);
                    }
                    if(getText() != null)
                    {
                        GlyphVector gv = labelFont.createGlyphVector(getFontRenderContext(), text);
                        Shape stringOutline = gv.getOutline((float)candidate.getX() + (float)Math.max(imageWidth - textWidth, 0) / 2.0F, (float)candidate.getY() + (float)imageHeight + (float)vd + textAscent);
                        getLabelShapes().add(stringOutline);
                        if(getLabelStyle().isDrawOutline())
                        {
                            Shape textOutline = getLabelStyle().getLabelStroke().createStrokedShape(stringOutline);
                            getOutlineShapes().add(textOutline);
                        }
                    }
                    areas.add(rl);
                    labelPlaced = true;
                    break;
                }
            }

        }
        // Candidates are cleared so the vector holds nothing between calls.
        candidatePoints.removeAllElements();
    }

    private IlvPolyline polyline;
    private Vector candidatePoints;
    private Area area;
    private ParameterRecord parameters;
    /**
     * Shared by every label and filled by getParameterRecord.
     */
    private static HashMap parameterRecordsByStyle = null;

}
