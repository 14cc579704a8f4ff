package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;

import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Label information associated with point features of a map.
 * <p>
 * An instance of this class contains everything that is needed to display the labels of point features in a viewer:
 * text, an image, and the points that the label identifies.
 * <p>
 * The text of the label is drawn horizontally at one of four candidate positions around each point. The image is
 * drawn above the text, horizontally centered on it. At least one of the text or the image must be specified.
 * 
 * @see IlvMapLabelStyle
 */
public class IlvMapPointLabel
    extends IlvMapLabelingLabel
{
    private IlvPoint[] points;
    private ArrayList candidatePoints = new ArrayList();
    private static ParameterRecord defaultParameters;

    private ParameterRecord parameters = null;

    /**
     * Creates a <code>IlvMapPointLabel</code> with a text, an image, a label style, the point feature and an optional
     * parameter record object to customize the label placement algorithm.
     * 
     * @param text
     *            <code>String</code>, the text of the label.
     * @param image
     *            the <code>Image</code> of the label.
     * @param labelStyle
     *            the <code>IlvMapLabelStyle</code> for this label.
     * @param point
     *            the features with this style / label
     * @param p
     *            An optional parameter record object for customizing the placement of the label. The default value is
     *            null.
     */
    public IlvMapPointLabel(String text,
                            Image image,
                            IlvMapLabelStyle labelStyle,
                            IlvPoint[] point,
                            ParameterRecord p)
    {
        super(text, image, labelStyle);
        points = point;
        if (p != null) {
            parameters = p;
        } else {
            // One default record is shared by every point label created without a record, so
            // changing it affects all of them.
            if (defaultParameters == null) {
                defaultParameters = new ParameterRecord();
            }
            parameters = defaultParameters;
        }
    }

    /**
     * Creates a <code>IlvMapPointLabel</code> with a text, a label style, the point feature and an optional
     * parameter record object to customize the label placement algorithm.
     * 
     * @param text
     *            <code>String</code>, the text of the label.
     * @param labelStyle
     *            the <code>IlvMapLabelStyle</code> for this label.
     * @param point
     *            the features with this style / label
     * @param p
     *            An optional parameter record object for customizing the placement of the label. The default value is
     *            null.
     */
    public IlvMapPointLabel(String text,
                            IlvMapLabelStyle labelStyle,
                            IlvPoint[] point,
                            ParameterRecord p)
    {
        this(text, null, labelStyle, point, p);
    }

    private Point2D[] findLabelPositions(String text,
                                         Font font,
                                         Point projection,
                                         IlvLabelingAreas labelingAreas,
                                         IlvManagerView view,
                                         Point dropPoint)
    {
        Point2D[] dropLocation = null;
        int offset = parameters.clutterDistance; // too near from other symbols
        int intersectWidth = 0;
        int intersectHeight = 0;
        int topShift = 0;
        float ascent = 0.0f;
        // String
        if (text != null) {
            // The ascent from TextLayout places the text baseline; getStringBounds gives the box
            // used for collision tests.
            ascent = new TextLayout(text, font, getFontRenderContext()).getAscent();
            Rectangle2D outline = font.getStringBounds(text, getFontRenderContext());
            intersectWidth = (int) outline.getWidth();
            intersectHeight = (int) outline.getHeight();
        }
        // Image
        int imageHeight = 0;
        int imageWidth = 0;
        int verticalSpacingImg = 0;
        if (getImage() != null) {
            imageHeight = getImage().getHeight(null);
            imageWidth = getImage().getWidth(null);
            verticalSpacingImg = parameters.imageLabelVerticalSpacing;
        }
        // The reserved box is as wide as the wider of text and image, and as tall as both stacked
        // with the spacing between them.
        intersectWidth = Math.max(intersectWidth, imageWidth);
        intersectHeight += (verticalSpacingImg + imageHeight);
        // Two extra pixels are added to each configured offset, so the default offset of 2 keeps
        // the label 4 pixels from the point.
        int offsetX = parameters.labelOffsetX + 2;
        int offsetY = parameters.labelOffsetY + 2;
        // four candidate positions around the point
        Point upleft = new Point((int) (projection.getX() + offsetX),
                                 (int) (projection.getY() - offsetY - topShift));
        Point downleft = new Point((int) (projection.getX() + offsetX),
                                   (int) (projection.getY() + offsetY + ascent + verticalSpacingImg + imageHeight));
        Point downright = new Point((int) (projection.getX() - offsetX - intersectWidth),
                                    (int) (projection.getY() + offsetY + ascent + verticalSpacingImg + imageHeight));
        Point upright = new Point((int) (projection.getX() - offsetX - intersectWidth),
                                  (int) (projection.getY() - offsetY - topShift));

        candidatePoints.add(upleft);
        candidatePoints.add(downleft);
        candidatePoints.add(downright);
        candidatePoints.add(upright);
        for (int i = 0; i < candidatePoints.size(); i++) {
            Point spot = (Point) candidatePoints.get(i);
            int posi = (int) spot.getX();
            // posj is the top of the reserved box: the baseline minus ascent, spacing and image
            // height.
            float posj = (int) spot.getY() - ascent - verticalSpacingImg - imageHeight;
            Rectangle2D.Float rec1 = new Rectangle2D.Float(posi - offset, posj - offset, intersectWidth + 2 * offset, intersectHeight + 2 * offset);
            boolean cond = labelingAreas.intersects(rec1);
            boolean cond2 = view.visibleRect().contains(rec1);
            if (!cond && cond2) {
                // The unpadded box is reserved, so clutterDistance applies only when testing, not
                // to the stored area.
                labelingAreas.add(new Rectangle2D.Float(posi, posj, intersectWidth, intersectHeight));
                dropPoint.setLocation(spot);
                // The candidate list is a shared field and must be emptied on every exit, or the
                // next point would test stale positions.
                candidatePoints.clear();
                dropLocation = new Point2D[2];
                if (getText() != null) {
                    dropLocation[0] = dropPoint;
                }
                if (getImage() != null) {
                    // The image is centred horizontally over the reserved width and sits above the
                    // text by the spacing.
                    dropLocation[1] = new Point2D.Float(dropPoint.x + Math.max(intersectWidth - imageWidth, 0) / 2,
                                                        dropPoint.y - ascent - parameters.imageLabelVerticalSpacing - imageHeight);
                }
                return dropLocation;
            }
        }
        candidatePoints.clear();
        // no free position found
        return null;
    }

    /**
     * Do the label placement for the features of a <code>IlvMapPointLabel</code> instance.
     */
    public void placeLabels(IlvManagerView view,
                            IlvLabelingAreas labelingAreas,
                            boolean isVisible)
    {
        getLabelShapes().removeAllElements();
        getOutlineShapes().removeAllElements();
        getImageAnchorPoints().removeAllElements();
        if (points == null) {
            return;
        }
        String text = getText();
        if (text == null && getImage() == null) {
            return;
        }
        Font f = getLabelStyle().getLabelFont();
        Point labelPoint = new Point();
        Point projection = new Point();
        // project each point into the view
        IlvTransformer transformer = view.getTransformer();
        for (int i = 0; i < points.length; i++) {
            // apply transforms its argument in place, so a copy is transformed and the feature's
            // points stay in manager coordinates.
            IlvPoint ilvpoint = new IlvPoint(points[i]);
            transformer.apply(ilvpoint);
            projection.setLocation(ilvpoint.x, ilvpoint.y);
            Point2D[] positions = findLabelPositions(text, f, projection, labelingAreas, view, labelPoint);
            if (positions == null) {
                // A point with no free candidate position gets no label; the remaining points are
                // still processed.
                continue;
            }
            if (positions[1] != null) {
                getImageAnchorPoints().add(positions[1]);
            }
            if (positions[0] != null) {
                Shape g = f.createGlyphVector(getFontRenderContext(), text).getOutline((float) positions[0].getX(), (float) positions[0].getY());
                getLabelShapes().add(g);
                if (getLabelStyle().isDrawOutline()) {
                    Shape outline = getLabelStyle().getLabelStroke().createStrokedShape(g);
                    getOutlineShapes().add(outline);
                }
            }
        }
    }

/**
 * Encapsulation of the parameters of the default <code>IlvMapPointLabel</code> label placement algorithm. The algorithm
 * puts the label at one of four positions around the point, offset by a given amount of pixels.
 */
    public static class ParameterRecord
    {
        /**
         * No other label must be in that distance of the label. Default value is 1.
         */
        public int clutterDistance = 1;
        /**
         * Horizontal offset in pixels from the point. The default is 2.
         */
        public int labelOffsetX = 2;
        /**
         * Vertical offset in pixels from the point. The default is 2.
         */
        public int labelOffsetY = 2;
        /**
         * Vertical spacing between the image of the label and the text. The default value is 2;
         */
        public int imageLabelVerticalSpacing = 2;
    }
}
