package ilog.views.maps.grids;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewDecoration;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.print.IlvPrintUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedCharacterIterator;

import javax.swing.SwingConstants;

/**
 * The <CODE>IlvAbstractBaseGrid</CODE> class is the base implementation for a
 * map grid. It has to be added to a map layer.
 */
public abstract class IlvAbstractBaseGrid
    extends IlvManagerLayer
    implements IlvManagerViewDecoration, IlvManagerLightViewDecoration {

    protected static final FontRenderContext FRC =
        new FontRenderContext(new AffineTransform(), false, true);

    private boolean autoScaled = true;

    private transient double scale;
    private transient IlvTransformer transformer;
    private transient IlvCoordinateTransformation inverseCoordinateTransformation;

    private Color gridColor = Color.darkGray;
    private Color textColor = new Color(0, 0, 200);
    private Color textOutlineColor = Color.white;
    private Font textFont = new Font("Dialog", Font.PLAIN, 14);

    private boolean lightPainting = false;
    private int smoothness = 1;
    private double step = Math.toRadians(5);
    private transient IlvCoordinateTransformation coordinateTransformation;
    private IlvManagerView viewOnly = null;

    // intersections to draw text in the grid
    protected transient Line2D     bottomLine;
    protected transient Line2D     leftLine;
    protected transient Line2D     rightLine;
    protected final transient IlvPoint tmp1 = new IlvPoint();
    protected final transient IlvPoint tmp2 = new IlvPoint();
    protected transient Line2D     topLine;
    protected transient Rectangle2D visibleRect;

    private boolean  textVisible  = true;

    /**
     * Default constructor.
     */
    public IlvAbstractBaseGrid() {
        super();
    }

    /**
     * Constructs an <code>IlvAbstractBaseGrid</code> from its persistent form
     * @param stream The input stream from which the layer is read.
     */
    public IlvAbstractBaseGrid(IlvInputStream stream) {
        super();
        // Each attribute is read on its own, so a missing entry keeps the field's default and the
        // rest are still read. The read order matches write.
        try {
            autoScaled = stream.readBoolean("autoScaled");
        } catch (IlvReadFileException e) {
        }
        try {
            gridColor = stream.readColor("gridColor");
        } catch (IlvReadFileException e) {
        }
        try {
            smoothness = stream.readInt("smoothness");
        } catch (IlvReadFileException e) {
        }
        try {
            step = stream.readDouble("step");
        } catch (IlvReadFileException e) {
        }
        try {
            textColor = stream.readColor("textColor");
        } catch (IlvReadFileException e) {
        }
        try {
            textFont = stream.readFont("textFont");
        } catch (IlvReadFileException e) {
        }
        try {
            textOutlineColor = stream.readColor("textOutlineColor");
        } catch (IlvReadFileException e) {
        }
    }

    /**
     * This method is not supported. A grid is only supposed to be added as
     * a decoration to a manager. This method has no effect.
     * @param obj The graphic object.
     */
    public void addObject(IlvGraphic obj) {
        new IllegalArgumentException(IlvMapUtil.getString(getClass(), "IlvMGRSGrid.CannotAdd"));
    }

    /**
     * Paints the grid in a decoration pass.
     * @param g The graphic context to paint with.
     * @param view The view to paint the grid for.
     */
    public void draw(Graphics g, IlvManagerView view) {
        if (!isVisible(view))
            return;
        // Painting and parameter updates are serialized on this grid, so one view cannot replace
        // the transformer, scale or border lines while another view's drawGrid still uses them.
        synchronized(this) {
            // Must run before drawGrid: it sets the transformations, visible rectangle, border
            // lines, transformer and scale that paintGrid and drawLine read.
            updateViewParameters(view);
            drawGrid(g);
        }
    }

    /**
     * Updates internal grid parameters using current transformations and scale.
     * One has to call this method once the grid is added to the manager view and
     * once the transformations or the scale are changed before drawing the grid.
     * @param view The manager view to get parameters from.
     */
    public void updateViewParameters(IlvManagerView view) {
        updateStyleFromLayer();
        updateTransforms(view.getManager());
        setVisibleRect(view.visibleRect());
        setTransformer(view.getTransformer());
        setScale(IlvMapUtil.computeViewScale(view));
    }

    /**
     * When the layer carries a map layer property, the colors and font come from that layer's
     * style and override any values set directly or read from the stream. The style is cast to
     * IlvGridStyle with no type check.
     */
    void updateStyleFromLayer(){
        IlvMapLayerProperty property = (IlvMapLayerProperty)getNamedProperty("__IlvMapLayerProperty");
        if(property != null){
            IlvGridStyle gridStyle = (IlvGridStyle)property.getMapLayer().getStyle();
            this.gridColor = gridStyle.getGridColor();
            this.textColor = gridStyle.getTextColor();
            this.textOutlineColor = gridStyle.getTextOutlineColor();
            this.textFont = gridStyle.getTextFont();
        }
    }

    /**
     * Converts the specified geographic WGS84 coordinates into view coordinates.
     * @param lat geographic latitude
     * @param lon geographic longitude
     * @exception IlvCoordinateTransformationException thrown if occured during the coordinate transformation
     * @return view coordinates
     */
    public Point getAwtCoordinatesFromLatLon(double lat, double lon)
            throws IlvCoordinateTransformationException {
        IlvPoint pt = getGraphicFromLatLonCoordinate(lat, lon, null);
        getViewTransformer().apply(pt);
        return new Point((int)  pt.x, (int) pt.y);
    }

    /**
     * Converts the specified geographic WGS84 coordinates into map graphic
     * coordinates. The returned coordinates depend only on the current map
     * coordinate system.
     * @param lat      The geographic latitude.
     * @param lon      The geographic longitude.
     * @param res      The point in which the result is stored. If specified point is
     *                 <code>null</code> then a new point is created.
     * @return The computed <code>IlvPoint</code>.
     * @throws IlvCoordinateTransformationException If an error occured
     *                                              during the coordinate
     *                                              transformation
     */
    public IlvPoint getGraphicFromLatLonCoordinate(double lat,
                                                   double lon,
                                                   IlvPoint res)
            throws IlvCoordinateTransformationException {
        IlvCoordinate c = new IlvCoordinate(lat, lon);
        // The coordinate is transformed in place, so c holds the projected x and y afterwards.
        // This depends on updateTransforms having run, which updateViewParameters does on each
        // paint.
        getInverseCoordinateTransformation().transform(c, c);
         if (res == null) {
            res = new IlvPoint((float) c.x, - (float) c.y);
        } else {
            res.move((float) c.x, - (float) c.y);
        }
        return res;
    }

    /**
     * Get fill paint grid color
     * @return Color
     */
    public Color getGridColor() {
        return gridColor;
    }

    /**
     * Converts the specified view coordinates into geographic coordinates
     * (latitude and longitude).
     * @param x x coordinate
     * @param y y coordinate
     * @throws IlvCoordinateTransformationException If an error occured
     *                                              during the coordinate
     *                                              transformation
     */
    public IlvCoordinate getLatLonFromAwtCoordinates(int x, int y)
            throws IlvCoordinateTransformationException {
        IlvPoint p = new IlvPoint(x, y);
        getViewTransformer().inverse(p);
        return getLatLonFromGraphicCoordinate(p);
    }

    /**
     * Converts the kernel coordinate into a latitude and longitude position
     * (can be throw to geographic, spherical Mercator coordinates or
     * any coordinate system defined in the manager).
     * <p>
     * The returned coordinate depends only on the current map
     * coordinate system.
     * @param p        The graphic point.
     * @throws IlvCoordinateTransformationException If an error occurred
     *                                              during the coordinate
     *                                              transformation
     * @return The computed <code>IlvCoordinate</code>.
     */
    public IlvCoordinate getLatLonFromGraphicCoordinate(IlvPoint p)
        throws IlvCoordinateTransformationException {
        // Undoes the y flip of getGraphicFromLatLonCoordinate before the transformation to
        // geographic coordinates is applied.
        IlvCoordinate c = new IlvCoordinate(p.getX(), - p.getY());
        getCoordinateTransformation().transform(c, c);
        return c;
    }

    /**
     * Returns smoothness parameter used to draw the grid
     */
    public int getSmoothness() {
        return smoothness;
    }

    /**
     * Returns step parameter used to draw the grid
     */
    public double getStep() {
        return step;
    }

    /**
     * Returns text color
     */
    public Color getTextColor() {
        return textColor;
    }

    /**
     * Returns text outline color
     */
    public Color getTextOutlineColor() {
        return textOutlineColor;
    }

    /**
     * Returns text font
     */
    public Font getTextFont() {
        return textFont;
    }

    /**
     * True, if the scale is automatically adapted to the view scale
     */
    public boolean isAutoScaled() {
        return autoScaled;
    }

    /**
     * Returns <code>true</code> if the specified view is painted in the
     * specified view.
     * @param view The view.
     *
     * @return <code>true</code> if the specified view is painted in the specified view.
     */
    public boolean isVisible(IlvManagerView view) {
        // The grid is shown only where the superclass reports it visible and, once
        // setVisibleOnlyOnView has been given a view, only in that view.
        if (super.isVisible(view))
            if(viewOnly == null)
                return true;
            else
                return (view == viewOnly);
        return false;
    }

    /**
     * Paints the grid in a decoration pass.
     * @param g The graphic context to paint with.
     * @param view The view to paint the grid for.
     */
    public void paint(Graphics g, IlvManagerView view) {
        // Unlike draw, this checks the layer's global visibility and then applies the single view
        // restriction separately.
        if (!isVisible())
            return;
        if ((viewOnly != null) && (viewOnly != view))
            return;
        synchronized(this) {
            updateViewParameters(view);
            drawGrid(g);
        }
    }

    /**
     * Defines the process to paint the grid
     * @param g Graphics2D to draw into.
     * @param t Transformer
     */
    public abstract void paintGrid(Graphics2D g, IlvTransformer t);

    /**
     * Paints the grid in a decoration pass. This method is called if this
     * manager layer is used as a  <code>IlvManagerLightViewDecoration</code>.
     * @param g The graphic context to paint with.
     * @param view The view to paint the grid for.
     */
    public void paintLight(Graphics g, IlvManagerView view) {
        // The flag is shared state read by drawString and drawText, so text is skipped only during
        // this call. It is reset afterwards; an exception thrown from paint leaves it set.
        lightPainting = true;
        paint(g, view);
        lightPainting = false;
    }

    /**
     * Paints the grid in a printing context.
     * @param g The graphic context to paint with.
     * @param world Visible printable area bounding box, in map coordinates.
     * @param t Transformer to transform world into view coordinates.
     */
    public void print(Graphics g, IlvRect world, IlvTransformer t) {
        IlvRect view = new IlvRect(world);
        // The world rectangle is turned into view coordinates so the border lines used for label
        // placement match the printed area.
        t.applyFloor(view);
        setVisibleRect(view);

        AffineTransform trans = null;
        if (g instanceof Graphics2D)
            trans =
                (AffineTransform)((Graphics2D)g).getRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM);

        if (trans != null) {
            setTransformer(t);
            // When printing, the scale is derived from the print transform's x scale, for example
            // a scale factor of 2 gives 1750 / 2 = 875. Without a printing transform hint, the
            // previous transformer and scale are kept.
            setScale(1750 / trans.getScaleX());
        }
        drawGrid(g);
    }

    /**
     * When set to <code>true</code>, the grid will automatically be
     * adjusted to the scale of view.
     * Not implemented yet.
     * @param autoScaled True, if its parameters are adapted automatically.
     */
    public void setAutoScaled(boolean autoScaled) {
        this.autoScaled = autoScaled;
    }

    /**
     * Set fill paint grid color
     * @param paint Paint
     */
    public void setGridColor(Color paint) {
        // The value is written both to the map layer style, when one is attached, and to the
        // field. Without the style update, the next updateStyleFromLayer would restore the old
        // value.
        IlvMapLayerProperty theProperty = (IlvMapLayerProperty)this.getNamedProperty("__IlvMapLayerProperty");
        if (theProperty != null && theProperty.getMapLayer() != null
            && theProperty.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle theStyle = (IlvGridStyle)theProperty.getMapLayer().getStyle();
            theStyle.setGridColor(paint);
        }
        gridColor = paint;
    }

    /**
     * Set smoothness parameter to draw the grid
     * @param i int value
     */
    public void setSmoothness(int i) {
        // Values below 1 are ignored, so smoothness always stays at least 1.
        if ( i >= 1) {
            smoothness = i;
        }
    }

    /**
     * Set step parameter to draw the grid in rad
     * @param rad double value
     */
    public void setStep(double rad) {
        // The step is in radians; the default of 5 degrees is about 0.0873.
        step = rad;
    }

    /**
     * Set text color
     * @param color Color
     */
    public void setTextColor(Color color) {
        IlvMapLayerProperty theProperty = (IlvMapLayerProperty)this.getNamedProperty("__IlvMapLayerProperty");
        if (theProperty != null && theProperty.getMapLayer() != null
            && theProperty.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle theStyle = (IlvGridStyle)theProperty.getMapLayer().getStyle();
            theStyle.setTextColor(color);
        }
        textColor = color;
    }

    /**
     * Set text outline color
     * @param color Color
     */
    public void setTextOutlineColor(Color color) {
        IlvMapLayerProperty theProperty = (IlvMapLayerProperty)this.getNamedProperty("__IlvMapLayerProperty");
        if (theProperty != null && theProperty.getMapLayer() != null
            && theProperty.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle theStyle = (IlvGridStyle)theProperty.getMapLayer().getStyle();
            theStyle.setTextOutlineColor(color);
        }
        textOutlineColor = color;
    }

    /**
     * Set text font instance
     * @param font Font
     */
    public void setTextFont(Font font) {
        IlvMapLayerProperty theProperty = (IlvMapLayerProperty)this.getNamedProperty("__IlvMapLayerProperty");
        if (theProperty != null && theProperty.getMapLayer() != null
            && theProperty.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle theStyle = (IlvGridStyle)theProperty.getMapLayer().getStyle();
            theStyle.setTextFont(font);
        }
        textFont = font;
    }

    /**
     * Restricts the drawing of the contours in a single view.
     */
    public void setVisibleOnlyOnView(IlvManagerView view) {
        viewOnly = view;
    }

    /**
     * Draw the grid
     * @param g Graphics to draw into
     */
    private void drawGrid(Graphics g) {
        // Only Graphics2D contexts are painted; anything else leaves the grid undrawn.
        if (!(g instanceof Graphics2D)) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        // Translucency is applied only when alpha differs from 1, and SrcOver is restored
        // afterwards so later painting on the same Graphics is opaque.
        float alpha = getAlpha();
        if (alpha != 1.0f) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            alpha));
        }
        g.setColor(getGridColor());
        g.setFont(getTextFont());
        paintGrid(g2, transformer);

        if (alpha != 1.0f) {
            g2.setComposite(AlphaComposite.SrcOver);
        }
    }

    /**
     * Set the current scale
     * @param scale double
     */
    protected void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Sets the current transformer
     */
    protected void setTransformer(IlvTransformer t) {
        transformer = t;
    }

    /**
     * Set current visible graphic rectangle
     * @param rect Visible rectangle
     */
    protected void setVisibleRect(Rectangle2D rect) {
        // The four edges of the visible rectangle are kept as segments. drawLine intersects each
        // grid line with them to place labels at the view border.
        visibleRect = rect;
        topLine =
            new Line2D.Double(visibleRect.getMinX(),
                              visibleRect.getMinY(),
                              visibleRect.getMaxX(),
                              visibleRect.getMinY());
        bottomLine =
            new Line2D.Double(visibleRect.getMinX(),
                              visibleRect.getMaxY(),
                              visibleRect.getMaxX(),
                              visibleRect.getMaxY());
        leftLine =
            new Line2D.Double(visibleRect.getMinX(),
                              visibleRect.getMinY(),
                              visibleRect.getMinX(),
                              visibleRect.getMaxY());
        rightLine =
            new Line2D.Double(visibleRect.getMaxX(),
                              visibleRect.getMinY(),
                              visibleRect.getMaxX(),
                              visibleRect.getMaxY());
    }

    /**
     * Check if point is inside the view
     * @param lat double
     * @param lon double
     * @return boolean
     */
    protected boolean checkPointInsideView(double lat,
                                           double lon) {
        try {
            Point p = getAwtCoordinatesFromLatLon(lat, lon);
            // Points whose transformation fails count as outside the view.
            return visibleRect.contains(p);
        } catch (IlvCoordinateTransformationException e) {
            return false;
        }
    }

    /**
     * Draw a line for a grid
     * @param g Graphics to draw into
     * @param t Transform to apply to the line
     * @param p1 point1
     * @param p2 point2
     * @param label label string selector to draw the text
     * @param real true to draw the line
     */
    protected void drawLine(Graphics2D g,
                            IlvTransformer t,
                            IlvPoint p1,
                            IlvPoint p2,
                            Object label,
                            boolean real) {
        if (p1 == null || p2 == null) {
            return;
        }
        // A NaN x marks a point the projection could not produce; such segments are skipped.
        if (Float.isNaN(p1.x) || Float.isNaN(p2.x)) {
            return;
        }
        tmp1.setLocation(p1);
        tmp2.setLocation(p2);
        // Both ends are floored to whole view pixels. A segment that collapses to one pixel is
        // dropped, so no zero length line or labels are drawn.
        t.applyFloor(tmp1);
        t.applyFloor(tmp2);
        // check start and end points
        if (tmp1.x == tmp2.x && tmp1.y == tmp2.y) {
            return;
        }
        final Line2D.Double l2 =
            new Line2D.Double(tmp1.x, tmp1.y, tmp2.x, tmp2.y);
        // A label is drawn at each border the segment crosses: rotated along the top and bottom
        // edges, horizontal along the left and right edges. TRAILING places it before the crossing
        // point and LEADING after it.
        if (label != null && isTextVisible()) {
            final Point2D.Double topPt = IlvMapUtil.getIntersection(l2, topLine);
            if (topPt != null) {
                drawText(g, topPt, label, false, SwingConstants.TRAILING);
            }
            final Point2D.Double bottomPt = IlvMapUtil.getIntersection(l2, bottomLine);
            if (bottomPt != null) {
                drawText(g, bottomPt, label, false, SwingConstants.LEADING);
            }
            final Point2D.Double rightPt = IlvMapUtil.getIntersection(l2, rightLine);
            if (rightPt != null) {
                drawText(g, rightPt, label, true, SwingConstants.TRAILING);
            }
            final Point2D.Double leftPt = IlvMapUtil.getIntersection(l2, leftLine);
            if (leftPt != null) {
                drawText(g, leftPt, label, true, SwingConstants.LEADING);
            }
        }
        // With real false the segment is used only to place labels and is not stroked.
        if (real) {
            g.draw(l2);
        }
    }

    /**
     * Draw a string for a grid
     * @param g Graphics to draw into
     * @param t Transform to apply to the point
     * @param p position
     * @param label label string selector to draw the text
     */
    protected void drawString(Graphics2D g,
                              IlvTransformer t,
                              IlvPoint p,
                              String label) {
        if (isLightPainting() || !isTextVisible()) {
            return;
        }
        if (p != null) {
            if (Float.isNaN(p.x)) {
                return;
            }
            tmp1.setLocation(p);
            t.applyFloor(tmp1);
            drawText(g, tmp1, label, true, SwingConstants.CENTER);
        }
    }

    /**
     * Draws a text into the grid at the specified point.
     *
     * @param g Graphics to draw into
     * @param p Position
     * @param lbl Label string selector
     * @param horizontal True if the text has to be drawn in an horizontal orientation.
     * @param orientation Orientation of the text perpendicular to its direction.
     */
    protected void drawText(Graphics2D g, Point2D p, Object lbl, boolean horizontal, int orientation) {
        if (isLightPainting() || !isTextVisible())
            return;

        if (p == null || lbl == null)
            return;

        // Drawing works on a copy of the context, so the translations, rotation, scale and colors
        // set below do not leak to the caller's Graphics.
        g = (Graphics2D) g.create();

        // get current printing transform
        final AffineTransform pt =
                (AffineTransform) g.getRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM);

        // set the margin to the text
        final int TEXT_MARGIN = 2;

        // create text layout
        TextLayout tl;
        if (lbl instanceof AttributedCharacterIterator) {
            // An attributed label carries its own styling, so the grid font is used only for plain
            // labels. Empty plain labels draw nothing.
            tl = new TextLayout((AttributedCharacterIterator) lbl, FRC);
        } else {
            String s = lbl.toString();
            if (s == null || s.length() == 0) {
                return;
            }
            tl = new TextLayout(lbl.toString(), getTextFont(), FRC);
        }

        // translate graphics and apply text transformation (vertical/rotate)
        g.translate(p.getX(), p.getY());
        if (!horizontal) {
            g.rotate(- Math.PI / 2.);
        }
        // TRAILING ends the text TEXT_MARGIN pixels before the point, CENTER centers it on the
        // point, and any other value starts it TEXT_MARGIN pixels after. All three lift the
        // baseline by TEXT_MARGIN.
        if (orientation == SwingConstants.TRAILING) {
            g.translate(- tl.getAdvance() - TEXT_MARGIN, - TEXT_MARGIN);
        } else if (orientation == SwingConstants.CENTER) {
            g.translate(- tl.getAdvance() / 2, - TEXT_MARGIN);
        } else {
            g.translate(TEXT_MARGIN, -TEXT_MARGIN);
        }

        // account for current printing transform
        if (pt != null) {
            // When printing, the printing scale is divided out so labels keep the same size as on
            // screen.
            g.scale(1. / pt.getScaleX(), 1. / pt.getScaleY());
        }

        // draw text layout
        g.setColor(getTextOutlineColor());
        // The outline color is drawn one pixel down and to the right under the text color, which
        // keeps labels readable over the map.
        tl.draw(g, 1, 1);
        g.setColor(getTextColor());
        tl.draw(g, 0, 0);

        // reverse translation
        if (orientation == SwingConstants.TRAILING) {
            g.translate(tl.getAdvance() + TEXT_MARGIN, TEXT_MARGIN);
        } else if (orientation == SwingConstants.CENTER) {
            g.translate(tl.getAdvance() / 2, TEXT_MARGIN);
        } else {
            g.translate(-TEXT_MARGIN, TEXT_MARGIN);
        }
        if (!horizontal) {
            g.rotate(Math.PI / 2);
        }
        g.translate(- p.getX(), - p.getY());
        g.dispose();
    }

    /**
     * Get the coordinate transform to be applied
     * @return Transform
     */
    protected IlvCoordinateTransformation getCoordinateTransformation() {
        return coordinateTransformation;
    }

    /**
     * Get the inverse coordinate transform to be applied
     * @return Transform
     */
    protected IlvCoordinateTransformation getInverseCoordinateTransformation() {
        return inverseCoordinateTransformation;
    }

    /**
     * get current view scale
     * @return double
     */
    protected double getViewScale() {
        return scale;
    }

    /**
     * Get current view transformer
     * @return Transformer
     */
    protected IlvTransformer getViewTransformer() {
        return  transformer;
    }

    /**
     * is it the paint light state
     * @return boolean
     */
    protected boolean isLightPainting() {
        return lightPainting;
    }

    /**
     * Update transform to be applied
     */
    protected void updateTransforms(IlvManager mgr) {
        // The forward transformation goes from the manager's coordinate system to geographic
        // KERNEL coordinates; the inverse is used for lat/lon to graphic conversions.
        coordinateTransformation =
            IlvCoordinateTransformation.CreateTransformation(
                IlvCoordinateSystemProperty.GetCoordinateSystem(mgr),
                IlvGeographicCoordinateSystem.KERNEL);
        inverseCoordinateTransformation =
            coordinateTransformation.getInverse();
    }

    /**
     * Writes the object in a file.
     * @param file The writing stream file.
     */
    public void write(IlvOutputStream file)
        throws IOException {
        // Names must match those read by the stream constructor. Transformations, scale and view
        // state are transient and are not written.
        file.write("autoScaled", autoScaled);
        file.write("gridColor", gridColor);
        file.write("smoothness", smoothness);
        file.write("step", step);
        file.write("textColor", textColor);
        file.write("textFont", textFont);
        file.write("textOutlineColor", textOutlineColor);
    }

    /**
     * Return true if text has to be written on the grid lines.
     * @return boolean
     */
    public boolean isTextVisible() {
        return textVisible;
    }

    /**
     * Set if text has to be written on the grid lines.
     * @param visible boolean
     */
    public void setTextVisible(boolean visible) {
        textVisible = visible;
    }
}
