package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.io.IOException;

/**
 * This graphic object is a multiple line label that should be used to display
 * geographic data.
 * <p>
 * It supports 2D affine transformation methods. You can scale and
 * rotate this graphic object.
 */

public class IlvMapGraphicText
    extends IlvMapLabel
    implements IlvMapGraphic
{
    private static final String STYLE_KEY = "style";
    private IlvMapTextStyle textStyle;
    private StyleListener styleListener;

    /**
     * Builds a text with an initial position and text
     * @param location Initial location.
     * @param text     Initial text.
     */
    public IlvMapGraphicText(IlvPoint location, String text) {
        super(location, text);
        updateLayout();
    }

    /**
     * Builds a text with an initial rectangle and text.
     * @param boundingBox The bounding box of the label.
     * @param text        The initial text.
     */
    public IlvMapGraphicText(IlvRect boundingBox, String text) {
        super(boundingBox, text);
        updateLayout();
    }

    /**
     * Builds a text as a copy of another IlvMapGraphicText
     * @param t Text to be copied
     */
    public IlvMapGraphicText(IlvMapGraphicText t) {
        super(t);
        updateLayout();
        this.setStyle(t.getStyle());
    }

    /**
     * Builds a multiple line label from an input stream.
     * @param inputStream The used input stream.
     * @throws IlvReadFileException Occurs when a problem happens during
     * deserialization.
     */
    public IlvMapGraphicText(IlvInputStream inputStream)
        throws IlvReadFileException
    {
        super(inputStream);
        updateLayout();
        // The style is read after updateLayout so that the listener already exists when setStyle
        // registers it. A missing style field is not caught here, unlike the set and the marker.
        this.setStyle(
            (IlvMapStyle)inputStream.readPersistentObject(STYLE_KEY));
    }

    public void write(IlvOutputStream outputStream)
        throws IOException
    {
        super.write(outputStream);
        // The style is always written, even when null, so every stream from this class carries a
        // style field.
        outputStream.write(STYLE_KEY, this.textStyle);
    }

    public IlvGraphic copy() {
        IlvMapGraphicText newText = new IlvMapGraphicText(this);
        // The copy constructor has already set the style, so this second call only unregisters and
        // re-registers the listener on that same shared style.
        newText.setStyle(getStyle());
        return newText;
    }

    /**
     * This creates a new listener each time it is called. setStyle unregisters whichever instance
     * is current, so it must run before any style is attached.
     */
    private void updateLayout()
    {
        styleListener = new StyleListener () {
                public void styleChanged(StyleEvent e) {
                    String attribute = e.getAttribute();
                    Object newValue = e.getNewValue();
                    if ("antialiasing".equals(attribute)) {
                        // Style changes are applied straight to the superclass attributes, which
                        // avoids going back through this class's setters and writing to the style
                        // again.
                        applyAntialiasing(((Boolean) newValue).booleanValue());
                    } else if ("font".equals(attribute)) {
                        applyFont((Font) newValue);
                    }
                }
            };
        // A style created while the superclass was being built has no listener yet.
        if (this.textStyle != null) {
            this.textStyle.addStyleListener(styleListener);
        }
    }

    public IlvGraphic copy(IlvCoordinateTransformation out)
        throws IlvCoordinateTransformationException
    {
        IlvMapLabel newLabel = (IlvMapGraphicText) this.copy();
        IlvRect bbox = boundingBox();

        // Copying by transformation maps the old bounding box onto its projected box, so the label
        // is moved and stretched rather than having its individual points reprojected.
        IlvTransformer t =
            IlvTransformer.computeTransformer(bbox,
                                              IlvMapUtil.transform(bbox, out),
                                              null);
        newLabel.applyTransform(t);
        return newLabel;
    }

    // ________________________________________________________________
    // Layout
    /**
     * Returns the text style of this label, creating it when needed.
     */
    IlvMapTextStyle layoutLines() {
        if (this.textStyle == null) {
            setStyle(new IlvMapTextStyle());
        }
        return this.textStyle;
    }

    /**
     * Returns the style associated with this graphic.
     * @return The style of this graphic.
     */
    public IlvMapStyle getStyle() {
        return layoutLines();
    }

    /**
     * Sets the style of this graphic.
     * @param style The new style used.
     */
    public void setStyle(IlvMapStyle style) {
        // The listener is moved from the old style to the new one so that only the current style
        // drives this label.
        if (this.textStyle != null) {
            this.textStyle.removeStyleListener(styleListener);
        }
        // Any style that is not an IlvMapTextStyle causes a ClassCastException here.
        this.textStyle = (IlvMapTextStyle) style;
        if (this.textStyle != null) {
            this.textStyle.addStyleListener(styleListener);
            // The style's current values are pushed at once, since the listener only reports later
            // changes.
            applyAntialiasing(this.textStyle.isAntialiasing());
            applyFont(this.textStyle.getFont());
        }
        invalidate();
    }


    // ================================================================ //
    //  Layout -- Getters and Modifiers                                 //
    // ================================================================ //

    public int getAlignment() { return layoutLines().getAlignment(); }
    public int getAttachment() { return layoutLines().getAttachment(); }
    public Paint getBackgroundPaint() { return layoutLines().getBackgroundPaint(); }
    public Paint getFillPaint() { return layoutLines().getFillPaint(); }
    public Font getFont() { return layoutLines().getFont(); }
    public Paint getFramePaint() { return layoutLines().getFramePaint(); }
    public float getInnerMargin() { return layoutLines().getInnerMargin(); }
    public float getInterline() { return layoutLines().getInterline(); }
    public int getMaximumHeight() { return layoutLines().getMaximumHeight(); }
    public int getMinimunHeight() { return layoutLines().getMinimumHeight(); }
    public Paint getStrokePaint() { return layoutLines().getStrokePaint(); }
    public boolean isAntialiasing() { return layoutLines().isAntialiasing(); }

    public void setAlignment(int alignment) {
        layoutLines().setAlignment(alignment);
        invalidate();
    }

    void applyAntialiasing(boolean value) {
        super.setAntialiasing(value);
    }

    void applyFont(Font font) {
        super.setFont(font);
    }

    public void setAntialiasing(boolean antialiasing) {
        layoutLines().setAntialiasing(antialiasing);
        invalidate();
    }

    public void setAttachment(int attachment) {
        layoutLines().setAttachment(attachment);
        invalidate();
    }

    public void setBackgroundPaint(Paint bgPaint) {
        layoutLines().setBackgroundPaint(bgPaint);
        invalidate();
    }

    public void setFillPaint(Paint fillPaint) {
        layoutLines().setFillPaint(fillPaint);
        invalidate();
    }

    public void setFont(Font font) {
        layoutLines().setFont(font);
        invalidate();
    }

    public void setFramePaint(Paint framePaint) {
        layoutLines().setFramePaint(framePaint);
        invalidate();
    }

    public void setInnerMargin(float innerMargin) {
        layoutLines().setInnerMargin(innerMargin);
        invalidate();
    }

    public void setInterline(float interline) {
        layoutLines().setInterline(interline);
        invalidate();
    }

    public void setMaximumHeight(int maximumHeight) {
        layoutLines().setMaximumHeight(maximumHeight);
        invalidate();
    }

    public void setMinimumHeight(int minimumHeight) {
        layoutLines().setMinimumHeight(minimumHeight);
        invalidate();
    }

    public void setStrokePaint(Paint strokePaint) {
        layoutLines().setStrokePaint(strokePaint);
        invalidate();
    }

    public void setFitToRect(boolean fitToRect) {
        layoutLines().setFitToRect(fitToRect);
        invalidate();
    }

    public boolean isFitToRect() {
        return layoutLines().isFitToRect();
    }

    public void draw(Graphics graphics, IlvTransformer transformer) {
        // Rendering hints are set on a copy, so the caller's Graphics keeps its own hints.
        Graphics g = graphics.create();
        Graphics2D g2D = (Graphics2D)g;

        if (isAntialiasing()) {
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
        }
        if (isUsingFractionalMetrics()) {
            g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                                 RenderingHints.VALUE_STROKE_PURE);
        }
        super.draw(g, transformer);
        g.dispose();
    }

    public IlvMapGeometry makeGeometry() {
        // Calculate anchor
        IlvPoint point = getAnchor();
        IlvCoordinate coord;
        if (point == null) {
            IlvRect rect = getRectAnchor();
            // The rectangle centre, Y inverted as for the point anchor.
            coord = new IlvCoordinate(rect.getCenterX(), -rect.getCenterY());
        } else {
            // Invert Y axis
            coord = new IlvCoordinate(point.x, -point.y);
        }
        return new IlvMapText(coord, getLabel());
    }
}
