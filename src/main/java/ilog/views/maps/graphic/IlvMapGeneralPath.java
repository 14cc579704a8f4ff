package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;

/**
 * A general path graphic for the maps framework. This class implements
 * the map generic style policy, and provides some accessors which retrieving
 * information from the GeneralPathStyle.
 */

public class IlvMapGeneralPath
    extends IlvGeneralPath
    implements IlvMapGraphic {

    /**
     * Field name used both by write and by the stream constructor. The two must stay identical.
     */
    private final static String styleKey = "style";
    IlvGeneralPathStyle pathStyle;
    StyleListener styleListener;

    /**
     * An empty constructor.
     */
    public IlvMapGeneralPath() {
        super();
    }

    /**
     * A copy constructor.
     */
    public IlvMapGeneralPath(IlvMapGeneralPath path) {
        super(path);
        // The copy shares the same style instance, so later changes to that style reach both
        // paths. A null style leaves the copy without one.
        setStyle(path.getStyle());
    }

    /**
     * The constructor from an input stream.
     */
    public IlvMapGeneralPath(IlvInputStream input) throws IlvReadFileException {
        super(input);
        // A stream without a style field is accepted. pathStyle then stays null until getPathStyle
        // creates a default one.
        try {
            setStyle((IlvMapStyle)input.readPersistentObject(styleKey));
        } catch (IlvFieldNotFoundException ex) {
            // the style is optional
        }
    }

    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        // A path whose style was never created writes no style field, which the optional read
        // above accepts.
        if (pathStyle != null) {
            output.write(styleKey, pathStyle);
        }
    }

    /**
     * A constructor from a Shape.
     */
    public IlvMapGeneralPath(Shape s) {
        super(s);
    }

    /**
     * Return the fill paint
     */
    public Paint getFillPaint() {
        return getPathStyle().getFillPaint();
    }

    /**
     * Set the fill paint.
     */
    public void setFillPaint(Paint paint) {
        getPathStyle().setFillPaint(paint);
    }

    /**
     * The apply methods write straight to the graphic. Calling the public setter here would go
     * back through the style and loop through the listener.
     */
    void applyFillPaint(Paint paint) {
        super.setFillPaint(paint);
    }

    /**
     * Return the stroke paint
     */
    public Paint getStrokePaint() {
        return getPathStyle().getStrokePaint();
    }

    /**
     * Set the stroke paint.
     */
    public void setStrokePaint(Paint paint) {
        getPathStyle().setStrokePaint(paint);
    }

    void applyStrokePaint(Paint paint) {
        super.setStrokePaint(paint);
    }

    /**
     * Sets the paint absolute property of the style.
     * 
     * @param flag
     *            set the paint absolute property
     * @see #setPaintZoomed(boolean)
     * @see #isPaintAbsolute()
     */
    public void setPaintAbsolute(boolean flag) {
        getPathStyle().setPaintAbsolute(flag);
    }

    /**
     * Returns the paint absolute property of this object.
     * 
     * @see #setPaintAbsolute(boolean)
     */
    public boolean isPaintAbsolute() {
        return getPathStyle().isPaintAbsolute();
    }

    /**
     * Returns the stroke width of the style.
     * 
     * @return the stroke width
     */
    public float getStrokeWidth() {
        return getPathStyle().getStrokeWidth();
    }

    /**
     * When painting the Curve, if the zoom factor is < 1, the stroke width is
     * divided by the zoom factor.
     * 
     */
    @Override
    public void draw(Graphics g, IlvTransformer transformer) {
        IlvTransformer t = transformer;
        if (t == null) {
            // A null transformer counts as zoom 1 for the width, but super.draw still receives the
            // original null.
            t = new IlvTransformer();
        }
        double z = t.zoomFactor();
        Stroke stroke = getStroke();
        BasicStroke oldStroke = null;
        if (stroke instanceof BasicStroke) {
            BasicStroke bs = (BasicStroke) stroke;
            oldStroke = bs;
            // Only zooms below 1 thicken the stroke, so it keeps its on-screen width when zoomed
            // out. With width 2, zoom 0.5 gives 4, and zoom 3 leaves 2. The join is always forced
            // to bevel.
            double w = getStrokeWidth() / (Math.min(z, 1.0));
            bs = new BasicStroke((float) w, bs.getEndCap(), BasicStroke.JOIN_BEVEL, bs
                    .getMiterLimit(), bs.getDashArray(), bs.getDashPhase());
            // Keeps the maximum stroke width in step with the enlarged width actually drawn.
            setMaximumStrokeWidth((float) w);
            setStroke(bs);
        }
        super.draw(g, transformer);
        // The temporary stroke was set through the style, so the original is put back after
        // drawing.
        if (oldStroke != null) {
            setStroke(oldStroke);
        } 
    }

    /**
     * Set the stroke width.
     * 
     */
    public void setStrokeWidth(float w) {
        getPathStyle().setStrokeWidth(w);
    }

    /**
     * Set the doPaintZoomed property.
     * 
     */
    public void setPaintZoomed(boolean doPaint) {
        getPathStyle().setPaintZoomed(doPaint);
    }

    /**
     * Returns the doPaintZoomed property.
     * 
     * @see #setPaintZoomed(boolean)
     */
    public boolean isPaintZoomed() {
        return getPathStyle().isPaintZoomed();
    }

    /**
     * Set the stroke on property.
     * <P>
     * This property states if the stroke is to be drawn.
     * 
     */
    public void setStrokeOn(boolean strokeOn) {
        getPathStyle().setStrokeOn(strokeOn);
    }

    /**
     * Returns the stroke on property.
     * 
     * @see #setStrokeOn(boolean)
     */
    public boolean isStrokeOn() {
        return getPathStyle().isStrokeOn();
    }

    /**
     * Set the fill flag on property.
     * <P>
     * This property states if the curve area is to be filled.
     * 
     */
    public void setFillOn(boolean fillOn) {
        getPathStyle().setFillOn(fillOn);
    }

    /**
     * Returns the fill on property.
     * 
     * @see #setFillOn(boolean)
     */
    public boolean isFillOn() {
        return getPathStyle().isFillOn();
    }

    /**
     * Returns the object stroke.
     */
    public Stroke getStroke() {
        return getPathStyle().getStroke();
    }

    /**
     * Set the object stroke.
     */
    public void setStroke(Stroke stroke) {
        getPathStyle().setStroke(stroke);
    }

    void applyStroke(Stroke stroke) {
        super.setStroke(stroke);
    }

    /**
     * The default style is created lazily. Every style-backed accessor therefore works, while
     * getStyle may still return null.
     */
    IlvGeneralPathStyle getPathStyle() {
        if (pathStyle == null) {
            setStyle(new IlvGeneralPathStyle());
        }
        return pathStyle;
    }

    @Override
    public IlvMapStyle getStyle() {
        return pathStyle;
    }

    StyleListener getStyleListener() {
        if (styleListener == null) {
            styleListener = new StyleListener() {
                @Override
                public void styleChanged(StyleEvent e) {
                    // Only these three attributes are mirrored onto the graphic. Other style
                    // properties are read from the style on demand.
                    if ("fillPaint".equals(e.getAttribute())) {
                        applyFillPaint((Paint) e.getNewValue());
                    }
                    if ("strokePaint".equals(e.getAttribute())) {
                        applyStrokePaint((Paint) e.getNewValue());
                    }
                    if ("stroke".equals(e.getAttribute())) {
                        applyStroke((Stroke) e.getNewValue());
                    }

                }
            };
        }
        return styleListener;
    }

    @Override
    public void setStyle(IlvMapStyle style) {
        // Styles of any other type, including null, are ignored and the current style is kept.
        if (style instanceof IlvGeneralPathStyle) {
            if (pathStyle != null) {
                // Detaches from the previous style so its later changes no longer reach this path.
                pathStyle.removeStyleListener(styleListener);
            }
            pathStyle = (IlvGeneralPathStyle) style;

            IlvGeneralPathStyle icons = (IlvGeneralPathStyle) style;
            // Null values in the new style leave the path's current paint or stroke unchanged.
            if (icons.getFillPaint() != null) {
                super.setFillPaint(icons.getFillPaint());
            }
            if (icons.getStrokePaint() != null) {
                super.setStrokePaint(icons.getStrokePaint());
            }
            if (icons.getStroke() != null) {
                super.setStroke(icons.getStroke());
            }
            setMaximumStrokeWidth(icons.getStrokeWidth());

            style.addStyleListener(getStyleListener());
        }
    }

    /**
     * Cloning method
     */

    @Override
    public IlvGraphic copy() {
        IlvMapGeneralPath o = new IlvMapGeneralPath(this);
        // The copy ends up sharing this path's style instance.
        o.setStyle(getStyle());
        return o;
    }

    /**
     * Copy with coordinate transformation
     * 
     * @exception ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException
     */

    public IlvGraphic copy(IlvCoordinateTransformation t)
            throws IlvCoordinateTransformationException {
        IlvMapGeneralPath o = (IlvMapGeneralPath) copy();

        // Iterate over all the points of the geometry to transform the
        // coordinates
        int count = getPointsCardinal();
        for (int i = 0; i < count; i++) {
            IlvPoint p = IlvMapUtil.transform(getPointAt(i, null), t);
            // Points are moved by index on the copy, which starts with the same points, so each
            // index matches.
            o.movePoint(i, p.x, p.y, null);
        }

        return o;
    }

    /**
     * For general path, make a polygon geometry (IlvMapPolygon)
     */

    public IlvMapGeometry makeGeometry() {
        // build a polygon from the geo path, with the y axis inverted.
        IlvMapLineString path = new IlvMapLineString();
        int count = getPointsCardinal();
        for (int i = 0; i < count; i++) {
            IlvPoint pt = getPointAt(i, null);
            // The y value is negated, so the point (10, 20) becomes the coordinate (10, -20).
            IlvCoordinate c = new IlvCoordinate(pt.x,-pt.y);
            path.addPoint(c);
        }
        // All points form a single ring with no holes, whatever subpaths the path holds.
        return new IlvMapPolygon(new IlvMapSegmentRing(path));
    }
}
