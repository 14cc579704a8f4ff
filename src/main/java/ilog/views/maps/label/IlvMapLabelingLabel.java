package ilog.views.maps.label;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The base class of the labels computed and drawn by an {@link IlvMapLabelManager}.
 * <p>
 * A label holds a text, an image or both, and the {@link IlvMapLabelStyle} it is
 * drawn with. Subclasses place it in a view through {@link #placeLabels}: they fill
 * the label shapes (the outlines of the placed texts, in view coordinates), the
 * outline shapes (the halos drawn behind the texts when the style draws outlines)
 * and the anchor points of the images (their top-left corners). {@link #drawLabel}
 * then draws what was placed.
 *
 * @see IlvMapPointLabel
 * @see IlvMapLineLabel
 * @see IlvMapAreaLabel
 */
public abstract class IlvMapLabelingLabel
{
    /**
     * Texts are measured and turned into outlines with antialiasing and fractional
     * metrics, as the label manager draws them.
     */
    private static final FontRenderContext FRC =
        new FontRenderContext(null, true, true);

    private String text;
    private Image image;
    private IlvMapLabelStyle labelStyle;

    /**
     * These vectors are returned as they are, so subclasses fill them in place while placing.
     * Drawing reads them through toArray snapshots.
     */
    private Vector labelShapes = new Vector();
    private Vector outlineShapes = new Vector();
    private Vector imageAnchorPoints = new Vector();

    /**
     * Null until setManagerLayer is called.
     */
    private IlvManagerLayer managerLayer;
    /**
     * False until drawLabel has run once.
     */
    private boolean computed = false;
    /**
     * Only decides how an image that is still loading counts in computed.
     */
    private boolean bufferDrawing = false;

    /**
     * Creates a label.
     * @param text the text of the label, or <code>null</code>.
     * @param image the image of the label, or <code>null</code>.
     * @param labelStyle the style the label is drawn with.
     */
    public IlvMapLabelingLabel(String text, Image image, IlvMapLabelStyle labelStyle)
    {
        this.text = text;
        this.image = image;
        this.labelStyle = labelStyle;
    }

    /**
     * Places the label in a view.
     * <p>
     * The places taken by the label, in view coordinates, are added to the labeling
     * areas; places that intersect these areas are not taken.
     * @param view the view in which the label is placed.
     * @param labelingAreas the places already taken in the view.
     * @param newPlacement <code>true</code> when the label must be placed again,
     * <code>false</code> when it may keep its previous places if they are still free.
     */
    public abstract void placeLabels(IlvManagerView view,
                                     IlvLabelingAreas labelingAreas,
                                     boolean newPlacement);

    /**
     * Returns the text of the label.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns the image of the label.
     */
    public Image getImage()
    {
        return image;
    }

    /**
     * Returns the style of the label.
     */
    public IlvMapLabelStyle getLabelStyle()
    {
        return labelStyle;
    }

    /**
     * Returns the outlines of the placed texts (<code>Shape</code> objects, in view
     * coordinates).
     */
    public Vector getLabelShapes()
    {
        return labelShapes;
    }

    /**
     * Returns the halos drawn behind the placed texts (<code>Shape</code> objects, in
     * view coordinates).
     */
    public Vector getOutlineShapes()
    {
        return outlineShapes;
    }

    /**
     * Returns the top-left corners of the placed images (<code>Point2D</code>
     * objects, in view coordinates).
     */
    public Vector getImageAnchorPoints()
    {
        return imageAnchorPoints;
    }

    /**
     * Returns the font render context the texts are measured with.
     */
    public FontRenderContext getFontRenderContext()
    {
        return FRC;
    }

    /**
     * Returns the manager layer on which the label is drawn.
     */
    public IlvManagerLayer getManagerLayer()
    {
        return managerLayer;
    }

    /**
     * Sets the manager layer on which the label is drawn.
     */
    public void setManagerLayer(IlvManagerLayer layer)
    {
        managerLayer = layer;
    }

    /**
     * Returns <code>true</code> when the last drawing of the label was complete.
     * A label drawn in a buffer is not complete while one of its images is still
     * loading, so the buffer has to be drawn again.
     */
    public boolean isComputed()
    {
        return computed;
    }

    /**
     * Sets whether the label is being drawn in the buffer of the label manager.
     */
    public void setBufferDrawing(boolean buffer)
    {
        bufferDrawing = buffer;
    }

    /**
     * Draws the placed label: the halos in the outline color when the style draws
     * outlines, the texts in the foreground color, then the images.
     * @param g the graphics to draw with, in view coordinates.
     */
    public void drawLabel(Graphics2D g)
    {
        boolean complete = true;
        // setColor replaces the paint, so the paint is restored when drawing ends and the graphics
        // come back as they were given.
        Paint oldPaint = g.getPaint();
        IlvMapLabelStyle style = getLabelStyle();
        // The shapes are copied first, because the labels may be placed again in the
        // compute thread while they are drawn.
        if (style != null && style.isDrawOutline() && style.getOutlineColor() != null) {
            Object[] outlines = outlineShapes.toArray();
            g.setColor(style.getOutlineColor());
            for (int i = 0; i < outlines.length; i++) {
                g.fill((Shape) outlines[i]);
            }
        }
        Object[] shapes = labelShapes.toArray();
        // A label with no style, or a style with no foreground, is drawn in black.
        Color foreground = (style == null) ? null : style.getForeground();
        g.setColor(foreground == null ? Color.black : foreground);
        for (int i = 0; i < shapes.length; i++) {
            g.fill((Shape) shapes[i]);
        }
        // Images are drawn at whole pixels, truncated. With no observer, drawImage returns false
        // while the image is loading and nothing asks for a repaint, so isComputed reports it.
        if (image != null) {
            Object[] anchors = imageAnchorPoints.toArray();
            for (int i = 0; i < anchors.length; i++) {
                Point2D p = (Point2D) anchors[i];
                if (!g.drawImage(image, (int) p.getX(), (int) p.getY(), null)) {
                    complete = false;
                }
            }
        }
        g.setPaint(oldPaint);
        // Outside the buffer, a partly drawn image still counts as complete.
        computed = complete || !bufferDrawing;
    }
}
