/*
 * A path graphic for maps whose fill, outline, line width, dash pattern and decoration are read
 * from and written to an IlvGraphicPathStyle rather than kept in the base class. Most appearance
 * setters and getters delegate to that style, and getStyle creates a default one on first use.
 * When printing, draw uses float coordinates and transformed copies of the point arrays. Otherwise
 * drawFast rounds points down to integer device coordinates in static buffers that every instance
 * shares under one lock. A decoration widens boundingBox and contains, and the style is saved
 * under its own key after the base fields.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvPointArray;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * An IlvGraphicPath whose rendering is defined using a style.
 *
 */
public class IlvMapGraphicPath
    extends IlvGraphicPath implements IlvMapGraphic
{
    /**
     * Field key under which write stores the style and the stream constructor reads it back.
     */
    private static final String STYLE_KEY = "style";

    /**
     * Null until setStyle is called or getStyle creates a default; while it is null, getDrawRule
     * falls back to the base class rule.
     */
    IlvGraphicPathStyle style;

    /**
     * Copy
     */
    public IlvMapGraphicPath(IlvMapGraphicPath p){
        super(p);
        // p.getStyle() creates a default style on the source if it had none, and setStyle stores
        // that same reference, so source and copy share one style object.
        setStyle(p.getStyle());
    }

    /**
     * IlvMapGraphicPath constructor.
     */
    public IlvMapGraphicPath(IlvPointArray[] paths, boolean filled) {
        super(paths, filled);
    }

    /**
     * IlvMapGraphicPath file constructor.
     */
    public IlvMapGraphicPath(IlvInputStream stream) throws IlvReadFileException {
        // The base class reads the geometry first, so the style must be read after it, in the same
        // order that write uses.
        super(stream);

        //read style to see the MapGraphic 
        try{
            // The value is cast to IlvMapStyle here and to IlvGraphicPathStyle in setStyle, so a
            // stored style of any other type raises a ClassCastException.
            setStyle((IlvMapStyle)stream.readPersistentObject(STYLE_KEY));
        }catch(IlvFieldNotFoundException ex){
            // the style field is optional
        }
    }

    public void write(IlvOutputStream stream) throws IOException{
        super.write(stream);

        // The style is written only when set, which is why the stream constructor treats a missing
        // style field as normal.
        if(style!=null)
            stream.write(STYLE_KEY,style);
    }

    /**
     * Creates a <CODE>IlvMapGraphicPath</CODE> graphic object from
     * the specified array of points.
     * @param points The specific list of points
     */
    public IlvMapGraphicPath(IlvPoint [] points, boolean filled) {
        super(points, filled);
    }

    /**
     * Draws this path.
     * When not printing, the path is drawn using integer device coordinates.
     * Otherwise the rendering rules are the following:
     * <UL>
     * <LI> If the draw rule is not stroke only, the paths are filled with the paint, or with the background if one is defined.</LI>
     * <LI> If the draw rule is not fill only and a foreground is defined, the outlines are drawn.</LI>
     * <LI> If a decoration is defined, it is drawn along the path.</LI>
     * </UL>
     * Filling and outlines are skipped when only the decoration is drawn.
     * @param g The specified <CODE>Graphics</CODE> object where <CODE>this
     * </CODE> path object is drawn.
     * @param t The specified transformer.
     */
    public void draw(Graphics g, IlvTransformer t) {
        // Screen drawing goes through the integer fast path; only printing uses the float code
        // below.
        if (!ilog.views.IlvGraphicUtil.isPrinting(g)) {
            drawFast(g, t);
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        if (!isDecorationOnly()) {
            final IlvPointArray[] points = getPaths();
            IlvPointArray[] points2 = points;
            // With a null or identity transformer the original arrays are drawn as they are;
            // otherwise transformed copies are made so the stored points are never changed.
            if (t != null && !t.isIdentity()) {
                final int aLen = (points == null) ? 0 : points.length;
                points2 = (aLen == 0) ? null : new IlvPointArray[aLen];
                // make a copy for transform
                if (points != null) {
                    for (int i = 0; i < aLen; i++) {
                        // TODO: find a way to optimize
                        IlvPoint[] pts = points[i].getPoints();
                        // Only the first getNumberOfPoints entries of each array are copied and
                        // transformed.
                        final int bLen = points[i].getNumberOfPoints();
                        IlvPoint[] points3 = new IlvPoint[bLen];
                        for (int j = 0; j < bLen; j++) {
                            points3[j] = new IlvPoint(pts[j].x, pts[j].y);
                            t.apply(points3[j]);
                        }
                        points2[i] = new IlvPointArray(points3, false);
                    }
                }
            }
            
            // Draw rule values come from getDrawRule: 0 is stroke only, 1 is fill only, 2 is fill
            // and stroke; so fill is true for 1 and 2, and draw is true for 0 and 2.
            final int drawRule = getDrawRule();
            final boolean fill = (drawRule != 0);
            final boolean draw = (drawRule != 1);

            if (fill) {
                final Paint paint = getPaint();
                if (paint != null)
                    g2d.setPaint(paint);
                // A paint takes precedence; without one, the fill uses the style background, and
                // nothing is filled when the style has no background, because getBackground alone
                // would fall back to black.
                if (paint != null)
                    IlvPointArray.FillPaths(g, null, points2);
                else if (getPolylineStyle().getBackground() != null)
                    IlvPointArray.FillPaths(g, getBackground(), points2);
            }

            // Tests the style's own foreground, not getForeground, so no outline is drawn when the
            // style has no foreground; the points passed in are already transformed.
            if (draw && getPolylineStyle().getForeground() != null)
                drawPolylines(g, getForeground(), points2, t);
        }
        // decoration
        IlvPathDecoration pathDecoration = getDecoration();
        // The decoration is drawn even in decoration-only mode, using the untransformed shape and
        // letting the decoration apply t itself.
        if (pathDecoration != null) {
            if (getPolylineStyle().getForeground() != null)
                g2d.setColor(getPolylineStyle().getForeground());
            final Paint paint = getDecorationPaint();
            if (paint != null)
                g2d.setPaint(paint);
            pathDecoration.draw(g2d, getPathShape(), t);
        }
    }

    /**
     * Shared fill polygon buffers; they only grow, and they are read or replaced only while
     * holding lock.
     */
    static int[] xBuffer = new int[100];

    static int[] yBuffer = new int[100];

    /**
     * Single monitor that guards every static buffer and tmpPoint below.
     */
    static final Object lock = Boolean.TRUE;

    /**
     * Returns the current buffer when it is long enough; otherwise it replaces it with an array of
     * exactly l entries. Old contents are not kept, so callers must overwrite what they use.
     * Example: with length 100 and l = 150, a new int[150] is created.
     */
    static final int[] ensureXBuffer(int l) {
        synchronized (lock) {
            if (xBuffer.length >= l)
                return xBuffer;
            return xBuffer = new int[l];
        }
    }

    static final int[] ensureYBuffer(int l) {
        synchronized (lock) {
            if (yBuffer.length >= l)
                return yBuffer;
            return yBuffer = new int[l];
        }
    }

    /**
     * Per-part integer polylines filled by drawFast; pointCounts[i] holds how many entries of
     * xPoints[i] and yPoints[i] are valid after duplicates are removed.
     */
    static int[][] xPoints;

    static int[][] yPoints;

    static int[] pointCounts;

    /**
     * Scratch point for rounding coordinates, changed only inside drawFast's synchronized block.
     */
    static final IlvPoint tmpPoint = new IlvPoint();

    // draws the path using integer device coordinates and shared buffers
    final void drawFast(Graphics g, IlvTransformer t) {
        Graphics2D g2d = (Graphics2D) g;
        final IlvPointArray[] points = getPaths();
        final int nParts = (points == null) ? 0 : points.length;
        final int drawRule = getDrawRule();
        final boolean fill = (drawRule != 0);
        // The whole conversion and every drawing call below hold the lock, so fast draws of any
        // instances run one at a time.
        synchronized (lock) {
            // The outer arrays are reallocated only when there are more parts than before;
            // existing per-part arrays are otherwise reused.
            if (xPoints == null || xPoints.length < nParts) {
                xPoints = (nParts == 0) ? null : new int[nParts][];
                yPoints = (nParts == 0) ? null : new int[nParts][];
                pointCounts = (nParts == 0) ? null : new int[nParts];
            }
            // TODO: find a way to optimize
            int nP = 0;
            if (points != null) {
                for (int i = 0; i < nParts; i++) {
                    final int anN = points[i].getNumberOfPoints();
                    nP += anN;
                    // A per-part array is replaced when it is no longer than the part's point
                    // count; the count stored here is overwritten once the part's duplicates have
                    // been removed.
                    if (xPoints[i] == null || xPoints[i].length <= anN) {
                        xPoints[i] = new int[anN];
                        yPoints[i] = new int[anN];
                        pointCounts[i] = anN;
                    }
                }
            }
            // twice minus 1
            int[] x = null, y = null;
            int nN = 0;
            // Room for every point, plus one closing point per part, plus one return-to-start
            // point per part after the first. Example: parts of 4 and 3 points give 7 + 2 + 1 =
            // 10. With no parts nP becomes -1, and ensureXBuffer then returns the existing buffer.
            nP = nP + (2 * nParts - 1);
            if (fill) {
                x = ensureXBuffer(nP);
                y = ensureYBuffer(nP);
            }
            // x=xBuffer[0:nP], y=yBuffer[0:nP]
            int startX = 0, startY = 0;
            if (points != null) {
                for (int j = 0; j < nParts; j++) {
                    final IlvPoint[] pts = points[j].getPoints();
                    final int anN = points[j].getNumberOfPoints();
                    final int[] x2 = xPoints[j];
                    final int[] y2 = yPoints[j];
                    // k counts the points kept for this part after consecutive duplicates are
                    // dropped.
                    int k = 0;
                    for (int z = 0; z < anN; z++) {
                        tmpPoint.x = pts[z].x;
                        tmpPoint.y = pts[z].y;
                        // Coordinates are rounded down with or without a transformer, so the int
                        // casts below lose nothing more.
                        if (t != null)
                            t.applyFloor(tmpPoint);
                        else
                            tmpPoint.floor();
                        int xi = (int) tmpPoint.x;
                        int yi = (int) tmpPoint.y;

                        // The first point of the first part is where the fill polygon returns
                        // after each later part, so all parts form one polygon.
                        if (j == 0 && z == 0) {
                            // initial point
                            startX = xi;
                            startY = yi;
                        }

                        // remove duplicate points
                        if (k == 0 || xi != x2[k - 1] || yi != y2[k - 1]) {
                            x2[k] = xi;
                            y2[k] = yi;
                            k++;
                        }

                        // The fill buffer is deduplicated separately against its own last point,
                        // which can belong to the previous part.
                        if (fill && x != null && y != null
                                && (nN == 0 || xi != x[nN - 1] || yi != y[nN - 1])) {
                            // remove duplicate points for polygon
                            x[nN] = xi;
                            y[nN] = yi;
                            nN++;
                        }
                    }

                    if (fill && x != null && y != null) {
                        // add closed point for fill polygon (need to add starts
                        // point)
                        if ((x2[0] != x2[k - 1] || y2[0] != y2[k - 1])
                                && (x2[0] != x[nN - 1] || y2[0] != y[nN - 1])) {
                            x[nN] = x2[0];
                            y[nN] = y2[0];
                            nN++;
                        }
                        // return to the start point of the first part
                        if (j != 0 && (startX != x2[0] || startY != y2[0])) {
                            x[nN] = startX;
                            y[nN] = startY;
                            nN++;
                        }
                    }
                    // Records the deduplicated count that the polyline loops below use.
                    pointCounts[j] = k;
                }
            }
            if (!isDecorationOnly()) {

                // A polygon needs at least three vertices to cover any area.
                if (fill && nN > 2) {
                    // polygon
                    final Paint paint = getPaint();
                    if (paint != null)
                        g2d.setPaint(paint);
                    // Unlike the printing path, the polygon is filled even without paint or
                    // background; it then uses the current graphics color.
                    if (paint != null)
                        g2d.fillPolygon(x, y, nN);
                    else {
                        if (getPolylineStyle().getBackground() != null)
                            g.setColor(getBackground());

                        g2d.fillPolygon(x, y, nN);
                    }
                }

                if (drawRule != 1) {
                    // getForeground returns black when the style has none, so the fast path still
                    // outlines in black, whereas draw skips the outline in that case.
                    Color c = getForeground();
                    if (c != null)
                        g.setColor(c);

                    Stroke stroke = null;
                    final float lineWidth = getLineWidth();
                    float[] lineStyle = getLineStyle();

                    // A custom stroke is used only for widths above 1 or a dash pattern; the
                    // previous stroke is saved so it can be restored after the polylines are
                    // drawn.
                    if (lineWidth > 1.f || lineStyle != null) {
                        int join = getPolylineStyle().getLineJoin();
                        int cap = getPolylineStyle().getEndCap();
                        // The join is translated to a BasicStroke constant, while the cap is
                        // passed on unchanged.
                        join = toStrokeJoin(join);
                        stroke = g2d.getStroke();
                        // Miter limit 10 and dash phase 0.
                        g2d.setStroke(new BasicStroke(lineWidth, cap, join,
                                10f, lineStyle, 0f));
                    }

                    // Parts that reduced to fewer than two distinct points are not drawn.
                    for (int j = 0; j < nParts; j++)
                        if (pointCounts[j] >= 2)
                            g2d.drawPolyline(xPoints[j], yPoints[j],
                                    pointCounts[j]);

                    if (stroke != null)
                        g2d.setStroke(stroke);
                }
            }

            IlvPathDecoration pathDecoration = getDecoration();
            // A predefined decoration is unwrapped to its delegate so that its real type decides
            // which branch runs.
            if (pathDecoration instanceof IlvDecorationPropertyEditor.PredefinedDecoration)
                pathDecoration = ((IlvDecorationPropertyEditor.PredefinedDecoration) pathDecoration)
                        .getDelegate();
            // A stroked decoration is drawn straight from the integer polylines, with its own
            // width, butt caps, bevel joins and the path's dash pattern.
            if (pathDecoration instanceof IlvStrokedPathDecoration) {
                // stroked decorations are drawn directly on the integer polylines
                final IlvStrokedPathDecoration decoration = (IlvStrokedPathDecoration) pathDecoration;
                final Paint decorationPaint = getDecorationPaint();
                if (decorationPaint != null)
                    g2d.setPaint(decorationPaint);
                g2d.setStroke(new BasicStroke(decoration.getWidth(),
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10f,
                        getLineStyle(), 0f));

                for (int j = 0; j < nParts; j++)
                    if (pointCounts[j] >= 2)
                        g2d.drawPolyline(xPoints[j], yPoints[j], pointCounts[j]);
            } else {

                // decoration
                if (pathDecoration != null) {
                    if (getPolylineStyle().getForeground() != null)
                        g2d.setColor(getPolylineStyle().getForeground());
                    final Paint paint = getDecorationPaint();
                    if (paint != null)
                        g2d.setPaint(paint);
                    // Other decorations use the float path shape and the transformer, not the
                    // rounded buffers.
                    pathDecoration.draw(g2d, getPathShape(), t);
                }
            }
        }
    }

    /**
     * Computes the bounding box including the decoration if any.
     * @param t The specified transformer. Pass <CODE>null</CODE> if you do not
     *        want to perform a transform before getting the bounding box.
     * @return the bounding box of this path.
     */
    @Override
    public IlvRect boundingBox(IlvTransformer t) {
        // Without a decoration the base box is used. Otherwise the untransformed base box is grown
        // by the decoration's equivalent width on every side and only then transformed. Example:
        // box (0, 0, 10, 5) with width 2 gives (-2, -2, 14, 9).
        IlvPathDecoration decoration = getDecoration();
        if (decoration == null)
            return super.boundingBox(t);
        IlvRect rect = new IlvRect();
        IlvRect basicRect = super.boundingBox(null);
        float extendWidth = decoration.equivalentWidth(t);
        rect.x = (float) basicRect.getX() - extendWidth;
        rect.y = (float) basicRect.getY() - extendWidth;
        rect.width = (float) basicRect.getWidth() + 2 * extendWidth;
        rect.height = (float) basicRect.getHeight() + 2 * extendWidth;
        if (t != null && !t.isIdentity())
            t.boundingBox(rect, false);
        return rect;
    }

    /**
     * Checks whether this graphic path contains the specified <CODE>Point
     * </CODE>.
     * @param x The specified <CODE>IlvPoint</CODE> object.
     * @param d The specified <CODE>IlvPoint</CODE> object in view coordinates.
     * @param tr The specified transformer.
     * @return <CODE>true</CODE> if the <CODE>Point</CODE> is contained in <CODE>
     *         this</CODE> graphic path; <CODE>false</CODE> otherwise.
     * @see ilog.views.IlvGraphic#contains(IlvPoint,IlvPoint,IlvTransformer)
     */
    @Override
    public boolean contains(IlvPoint x, IlvPoint d, IlvTransformer tr) {
        // Copies the draw rule derived from the style into the base class setting, so that the
        // base hit test agrees with how the path is drawn.
        setDrawRule(getDrawRule());
        boolean rc = super.contains(x, d, tr);
        // Decoration handling
        if (getDecoration() != null && !rc) {
            Shape path = getPathShape();
            Point2D.Float pt = new Point2D.Float(x.x, x.y);
            if (!boundingBox().inside(x.x, x.y))
                return false;
            // The path is widened by the decoration's equivalent width, and the point is tested
            // against that outline.
            Stroke s = new BasicStroke(getDecoration().equivalentWidth(tr));
            Shape pathStroked = s.createStrokedShape(path);

            rc = pathStroked.contains(pt);
        }
        return rc;
    }

    /**
     * Built on first use by getPathShape and then reused; getPathShape does not rebuild it when
     * the paths change.
     */
    Shape pathShape;

    Shape getPathShape() {
        if (pathShape == null) {
            pathShape = new ShapePath(getPaths());
        }
        return pathShape;
    }

    // converts a style line join to a BasicStroke line join
    private static int toStrokeJoin(int join) {
        switch (join) {
            case 0:
                join = BasicStroke.JOIN_BEVEL;
                break;
            case 1:
                join = BasicStroke.JOIN_MITER;
                break;
            case 2:
                join = BasicStroke.JOIN_ROUND;
                break;
        }
        return join;
    }

    /**
     * Draws each part with the style's width, join, cap and dash; the point arrays must already be
     * in the target coordinates.
     */
    void drawPolylines(Graphics g, final Color color, IlvPointArray[] points,
            IlvTransformer t) {
        g.setColor(color);
        int nParts = points.length;

        final float lineWidth = getLineWidth();
        final float[] lineStyle = getLineStyle();
        int lineJoin = getPolylineStyle().getLineJoin();
        int cap = getPolylineStyle().getEndCap();

        for (int i = 0; i < nParts; i++)
            IlvGraphicUtil.DrawPolyline(g, points[i].getPoints(), points[i]
                    .getNumberOfPoints(), lineWidth, lineJoin, cap, lineStyle,
                    null);
    }

    /**
     * A Shape that only supplies path iterators; its bounds are empty and every contains and
     * intersects test returns false, so it is only fit for code that walks its iterator, such as
     * stroking and decoration drawing.
     */
    static class ShapePath implements Shape {

        IlvPointArray[] arrays;

        ShapePath(IlvPointArray[] p) {
            this.arrays = p;
        }

        public Rectangle getBounds() {
            return new Rectangle();
        }

        public Rectangle2D getBounds2D() {
            return new Rectangle2D.Float();
        }

        public boolean contains(double x, double y) {
            return false;
        }

        public boolean contains(Point2D p) {
            return false;
        }

        public boolean intersects(double x, double y, double w, double h) {
            return false;
        }

        public boolean intersects(Rectangle2D r) {
            return false;
        }

        public boolean contains(double x, double y, double w, double h) {
            return false;
        }

        public boolean contains(Rectangle2D r) {
            return false;
        }

        public PathIterator getPathIterator(AffineTransform at) {
            return new ShapePathIterator(this.arrays, at);
        }

        public PathIterator getPathIterator(AffineTransform at, double flatness) {
            // Every segment is a straight line, so the flattening iterator passes the points
            // through unchanged.
            return new FlatteningPathIterator(getPathIterator(at), flatness);
        }
    }

    /**
     * Walks each array point by point: the first point of an array is a MOVETO and the rest are
     * LINETOs, with no SEG_CLOSE, under the even-odd rule.
     */
    static class ShapePathIterator implements PathIterator {

        int pointIndex;

        int arrayIndex;

        IlvPointArray[] arrays;

        AffineTransform at;

        public String toString() {
            String s = "";
            s += "point arrays : " + arrays.length;
            for (int i = 0; i < arrays.length; i++) {
                s += "\n  " + i + " " + arrays[i].getNumberOfPoints();
            }
            return s;
        }

        ShapePathIterator(IlvPointArray[] p, AffineTransform t) {
            this.arrays = p;
            this.at = t;
        }

        void setTransform(AffineTransform t) {
            this.at = t;
        }

        public int getWindingRule() {
            return WIND_EVEN_ODD;
        }

        public boolean isDone() {
            return arrayIndex >= arrays.length;
        }

        /**
         * After an array's last point, moves to the first point of the next array; isDone turns
         * true once the last array is passed.
         */
        public void next() {
            IlvPointArray a = arrays[arrayIndex];
            pointIndex++;
            if (pointIndex >= a.getNumberOfPoints()) {
                pointIndex = 0;
                arrayIndex++;
            }
        }

        /**
         * Only coords[0] and coords[1] are written, transformed in place when a transform is set.
         */
        public int currentSegment(float[] coords) {
            IlvPointArray a = arrays[arrayIndex];
            IlvPoint p = a.getPoint(pointIndex);
            coords[0] = p.x;
            coords[1] = p.y;
            if (at != null)
                at.transform(coords, 0, coords, 0, 1);

            return pointIndex == 0 ? SEG_MOVETO : SEG_LINETO;
        }

        public int currentSegment(double[] coords) {
            IlvPointArray a = arrays[arrayIndex];
            IlvPoint p = a.getPoint(pointIndex);
            coords[0] = p.x;
            coords[1] = p.y;
            if (at != null)
                at.transform(coords, 0, coords, 0, 1);

            return pointIndex == 0 ? SEG_MOVETO : SEG_LINETO;
        }
    }

    /**
     * Never returns null: a missing style is replaced by a default one with the change listener
     * attached, even after setStyle(null).
     */
    public IlvMapStyle getStyle() {
        if (style == null) {
            style = new IlvGraphicPathStyle();
            style.addStyleListener(styleListener);
        }
        return style;
    }

    IlvGraphicPathStyle getPolylineStyle() {
        return (IlvGraphicPathStyle) getStyle();
    }

    /**
     * Reacts only to changes of the decoration attribute, by running an empty apply function on
     * this path through its bag; the function itself changes nothing.
     */
    StyleListener styleListener = new StyleListener() {

        public void styleChanged(StyleEvent event) {
            if ("decoration".equals(event.getAttribute())) {
                IlvGraphicBag gl = getGraphicBag();
                if (gl != null) {
                    IlvApplyObject applyObject = new IlvApplyObject() {

                        public void apply(IlvGraphic obj, Object arg) {
                        }

                    };
                    gl.applyToObject(IlvMapGraphicPath.this, applyObject, null, false);
                }
            }
        }
    };

    /**
     * Moves the listener from the old style to the new one; a style that is not an
     * IlvGraphicPathStyle raises a ClassCastException, while null is accepted.
     */
    public void setStyle(IlvMapStyle style) {
        if (this.style != null)
            this.style.removeStyleListener(styleListener);

        this.style = (IlvGraphicPathStyle) style;
 
        if (this.style != null)
            this.style.addStyleListener(styleListener);
        if (style == null) {
            return;
        }
    }

    @Override
    public int getDrawRule() {
        // Values: 2 when filling and stroking, 1 when filling only, 0 when not filling.
        if (style == null)
            return super.getDrawRule();

        // 0: stroke only, 1: fill only, 2: fill and stroke
        if (style.isFilling()) {
            if (style.isDrawingStroke())
                return 2;
            return 1;
        }

        return 0;
    }

    @Override
    public void setDecoration(IlvPathDecoration pathDecoration) {
        getPolylineStyle().setDecoration(pathDecoration);
    }

    @Override
    public IlvPathDecoration getDecoration() {
        return getPolylineStyle().getDecoration();
    }

    @Override
    public boolean isDecorationOnly() {
        return getPolylineStyle().isDecorationOnly();
    }

    @Override
    public void setDecorationOnly(boolean decorationOnly) {
        getPolylineStyle().setDecorationOnly(decorationOnly);
    }

    @Override
    public void setBackground(Color background) {
        // Setting the background also replaces the fill paint, so a paint set earlier is lost.
        getPolylineStyle().setBackground(background);
        getPolylineStyle().setPaint(background);
    }

    @Override
    public Color getBackground() {
        // Falls back to black when the style has no background; the drawing code reads the style
        // directly when it needs to know whether one was set.
        Color background = getPolylineStyle().getBackground();
        if (background == null)
            background = Color.black;
        return background;
    }

    @Override
    public void setForeground(Color foreground) {
        getPolylineStyle().setForeground(foreground);
    }

    @Override
    public Color getForeground() {
        Color foreground = getPolylineStyle().getForeground();
        if (foreground == null)
            foreground = Color.black;
        return foreground;
    }

    @Override
    public void setPaint(Paint paint) {
        getPolylineStyle().setPaint(paint);
    }

    @Override
    public Paint getPaint() {
        return getPolylineStyle().getPaint();
    }

    @Override
    public void setLineWidth(float lineWidth) {
        getPolylineStyle().setLineWidth(lineWidth);
    }

    @Override
    public float getLineWidth() {
        return getPolylineStyle().getLineWidth();
    }

    @Override
    public void setLineStyle(float[] lineStyle) {
        getPolylineStyle().setLineStyle(lineStyle);
    }

    @Override
    public float[] getLineStyle() {
        return getPolylineStyle().getLineStyle();
    }

    /**
     * Callers always get an IllegalAccessError, which is an Error rather than an exception.
     */
    @Override
    public void setMaximumLineWidth(float f) {
        // the maximum line width follows the style line width and cannot be changed
        throw new IllegalAccessError(
                "Impossible to change max line width for an IlvMapGraphicPath");
    }

    @Override
    public float getMaximumLineWidth() {
        // The maximum width is always the style line width.
        return getPolylineStyle().getLineWidth();
    }

    @Override
    public Paint getDecorationPaint() {
        return getPolylineStyle().getDecorationPaint();
    }

    @Override
    public void setDecorationPaint(Paint paint) {
        getPolylineStyle().setDecorationPaint(paint);
    }
    
    @Override
    public IlvGraphic copy() {
        // The copy shares this path's style object, so style edits show on both graphics.
        IlvMapGraphicPath ret = new IlvMapGraphicPath(this);
        ret.setStyle(getStyle());
        return ret;
    }
    

    /**
     * Makes a copy, then replaces each part's points in the copy with points transformed by target
     * one by one; this path's points are left unchanged.
     */
    public IlvGraphic copy(
            ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation target)
            throws ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException {
        // Have to copy
        IlvGraphicPath g = (IlvMapGraphicPath)copy();
        IlvPointArray[] arrays = getPaths();
        IlvPointArray[] arrays2 = g.getPaths();
        for (int i = 0; i < arrays.length; i++) {
            IlvPoint[] points = new IlvPoint[arrays[i].getNumberOfPoints()];
            for (int j = 0; j < arrays[i].getNumberOfPoints(); j++) {
                points[j] = ilog.views.maps.IlvMapUtil.transform(arrays[i]
                                                                         .getPoint(j),
                                                                         target);
            }
            arrays2[i].setPoints(points, false);
        }
        return g;
    }
    
    /**
     * make a geometry
     * @return the polygon geometry of this path
     */
    public ilog.views.maps.IlvMapGeometry makeGeometry() {
        // The first part becomes the exterior ring and any later part an interior ring; y is
        // negated, so a point (3, 4) becomes coordinate (3, -4). Without parts the polygon has no
        // exterior ring.
        ilog.views.maps.geometry.IlvMapPolygon polygon = 
            new ilog.views.maps.geometry.IlvMapPolygon(null);
        
        IlvPointArray[] arrays = getPaths();
        for (int i = 0; i < arrays.length; i++) {
            ilog.views.maps.geometry.IlvMapLineString l = 
                new ilog.views.maps.geometry.IlvMapLineString();
            for (int j = 0; j < arrays[i].getNumberOfPoints(); j++) {
                IlvPoint pt = arrays[i].getPoint(j);
                l.addPoint(new IlvCoordinate(pt.x, -pt.y));
            }
            
            if(i==0){
                ilog.views.maps.geometry.IlvMapSegmentRing r = new ilog.views.maps.geometry.IlvMapSegmentRing(l);
                polygon.setExteriorRing(r);
            }else{
                ilog.views.maps.geometry.IlvMapSegmentRing r = new ilog.views.maps.geometry.IlvMapSegmentRing(l);
                polygon.addInteriorRing(r);
            }
            
           
        }
        return polygon;
    }
  
    /**
     * Equal when the styles are equal and every part holds the same x and y values in the same
     * order; getStyle is called on both paths, so either may get a default style as a side effect.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof IlvMapGraphicPath))
            return false;
        
        IlvMapGraphicPath obj2 = (IlvMapGraphicPath)obj;

        IlvMapStyle st1 = getStyle();
        IlvMapStyle st2 = obj2.getStyle();

        if(st1==null && st2!=null)
            return false;

        if(st2==null && st1!=null)
            return false;

        if(st2!=null){
            if(!st2.equals(st1))
                return false;
        }
        
        IlvPointArray[] pathes1 = obj2.getPaths();
        IlvPointArray[] pathes2 = getPaths();
 
        if(pathes1.length !=  pathes2.length)
            return false;

        for(int i=0; i<pathes1.length; i++){
            // Compares whole arrays returned by getPoints, not only the first getNumberOfPoints
            // entries.
            IlvPoint[] points1 = pathes1[i].getPoints();
            IlvPoint[] points2 = pathes2[i].getPoints();
 
            if(points1.length != points2.length)
                return false;

             for(int j=0; j<points2.length; j++){
                if(points1[j].x != points2[j].x)
                    return false;

                if(points1[j].y != points2[j].y)
                    return false;
             }
        }
        
        return true;
    }

}
