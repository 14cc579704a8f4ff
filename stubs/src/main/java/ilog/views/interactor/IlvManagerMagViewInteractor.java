/*
 * Stand-in for the graphics framework's IlvManagerMagViewInteractor: the interactor of an
 * overview view. It shows, on the view it is attached to (the overview), the area that another
 * view (the target, showing the same manager) shows, as a frame; the user moves the frame
 * (drag inside it, or press elsewhere to centre it there) or resizes it (drag a corner handle),
 * and on release the target's transformer changes so that the target shows the new area. It
 * holds only the members the maps library calls.
 *
 * The frame follows the target: it is redrawn when the target's transformer or size changes.
 * With auto-translating, the overview scrolls to keep the whole frame in sight; with
 * auto-zooming, it zooms out when the frame grows larger than the overview. With the auto zoom
 * constrained, a resized frame keeps the target's width / height ratio. resetOverview fits the
 * overview to the manager's contents (again on each resize of the overview).
 */
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class IlvManagerMagViewInteractor extends IlvManagerViewInteractor {

    /** Drawing style: an outlined frame. */
    public static final int RECTANGLE = 0;
    /** Drawing style: two outlined frames, one inside the other. */
    public static final int DOUBLE_RECTANGLE = 1;
    /** Drawing style: two outlined ellipses and a line showing the target's up direction. */
    public static final int DOUBLE_ELLIPSE = 2;

    private static final int NONE = 0, MOVE = 1, RESIZE = 2;

    private transient IlvManagerView target;
    private int drawingStyle = RECTANGLE;
    private int lineWidth = 1;
    private int resizeHandleSize = 4;
    private boolean resizingAllowed = true;
    private boolean autoTranslating = false;
    private boolean autoZooming = false;
    private boolean autoZoomConstrained = false;
    private boolean boundedByView = false;
    private Color color = Color.red;

    /** The drag under way: its kind, its start, the frame at the start and now (view pixels). */
    private transient int mode = NONE;
    private transient Point2D.Double anchor;
    private transient Rectangle2D.Double startFrame;
    private transient Rectangle2D.Double dragFrame;
    private transient int startX, startY;

    private transient TargetListener targetListener;
    private transient ComponentListener overviewListener;

    public IlvManagerMagViewInteractor() {
        setXORGhost(false);
    }

    // ------------------------------------------------------------------
    // Settings

    /** Sets the view whose visible area the frame shows. */
    public void setTarget(IlvManagerView view) {
        if (target == view)
            return;
        if (target != null && targetListener != null) {
            target.removeTransformerListener(targetListener);
            target.removeComponentListener(targetListener);
        }
        target = view;
        if (target != null) {
            if (targetListener == null)
                targetListener = new TargetListener();
            target.addTransformerListener(targetListener);
            target.addComponentListener(targetListener);
        }
        targetChanged();
    }

    public int getDrawingStyle() {
        return drawingStyle;
    }

    /** Sets the drawing style: RECTANGLE, DOUBLE_RECTANGLE or DOUBLE_ELLIPSE. */
    public void setDrawingStyle(int style) {
        drawingStyle = style;
        repaintOverview();
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
        repaintOverview();
    }

    public int getResizeHandleSize() {
        return resizeHandleSize;
    }

    public void setResizeHandleSize(int size) {
        resizeHandleSize = size;
        repaintOverview();
    }

    public boolean isResizingAllowed() {
        return resizingAllowed;
    }

    public void setResizingAllowed(boolean allowed) {
        resizingAllowed = allowed;
        repaintOverview();
    }

    public boolean isAutoTranslating() {
        return autoTranslating;
    }

    public void setAutoTranslating(boolean auto) {
        autoTranslating = auto;
    }

    public boolean isAutoZooming() {
        return autoZooming;
    }

    public void setAutoZooming(boolean auto) {
        autoZooming = auto;
    }

    public boolean isAutoZoomConstrained() {
        return autoZoomConstrained;
    }

    public void setAutoZoomConstrained(boolean constrained) {
        autoZoomConstrained = constrained;
    }

    public boolean isBoundedByView() {
        return boundedByView;
    }

    /** Kept for the overview's settings; the overview here always shows the target's manager. */
    public void setBoundedByView(boolean bounded) {
        boundedByView = bounded;
    }

    // ------------------------------------------------------------------
    // The overview

    /**
     * Fits the overview's transformer to the contents of its manager (to the target's visible
     * area when the manager is empty); when the overview has no size yet, this happens when it
     * gets one.
     */
    public void resetOverview() {
        IlvManagerView overview = getManagerView();
        if (overview == null || overview.getWidth() <= 0 || overview.getHeight() <= 0)
            return;
        IlvRect content = overview.getManager() == null ? null
            : overview.getManager().computeBBox(null);
        if (content == null || content.width <= 0 && content.height <= 0) {
            Point2D.Double[] area = targetArea();
            if (area == null)
                return;
            content = bounds(area);
        }
        if (content.width <= 0 && content.height <= 0)
            return;
        double w = overview.getWidth(), h = overview.getHeight();
        double sx = content.width > 0 ? w / content.width : Double.MAX_VALUE;
        double sy = content.height > 0 ? h / content.height : Double.MAX_VALUE;
        if (overview.isKeepingAspectRatio() || sx == Double.MAX_VALUE
            || sy == Double.MAX_VALUE)
            sx = sy = Math.min(sx, sy);
        // Keeps the orientation of the y axis the target uses (maps often flip it).
        if (target != null && target.getTransformer().getx22() < 0)
            sy = -sy;
        double cx = content.x + content.width / 2.0, cy = content.y + content.height / 2.0;
        overview.setTransformer(new IlvTransformer(sx, 0, 0, sy, w / 2 - sx * cx,
                                                   h / 2 - sy * cy));
        repaintOverview();
    }

    protected void attach(IlvManagerView view) {
        super.attach(view);
        if (overviewListener == null)
            overviewListener = new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    resetOverview();
                }
            };
        view.addComponentListener(overviewListener);
        mode = NONE;
        resetOverview();
    }

    protected void detach() {
        IlvManagerView view = getManagerView();
        if (view != null) {
            if (overviewListener != null)
                view.removeComponentListener(overviewListener);
            view.repaint();
        }
        mode = NONE;
        super.detach();
    }

    private void repaintOverview() {
        IlvManagerView overview = getManagerView();
        if (overview != null)
            overview.repaint();
    }

    /** The target's transformer or size changed: follow it. */
    private void targetChanged() {
        IlvManagerView overview = getManagerView();
        if (overview == null)
            return;
        if ((autoTranslating || autoZooming) && mode == NONE && overview.getWidth() > 0
            && overview.getHeight() > 0)
            keepFrameVisible(overview);
        overview.repaint();
    }

    /** Scrolls (auto-translating) or zooms out (auto-zooming) to show the whole frame. */
    private void keepFrameVisible(IlvManagerView overview) {
        Rectangle2D.Double f = frame();
        if (f == null)
            return;
        double w = overview.getWidth(), h = overview.getHeight();
        if (f.x >= 0 && f.y >= 0 && f.x + f.width <= w && f.y + f.height <= h)
            return;
        double s = 1;
        if (autoZooming && (f.width > w || f.height > h))
            s = 0.9 * Math.min(w / f.width, h / f.height);
        double cx = f.getCenterX(), cy = f.getCenterY();
        if (!autoTranslating) {
            if (s == 1)
                return;
            cx = w / 2;
            cy = h / 2;
        }
        overview.addTransformer(IlvZoomViewInteractor.scaleAbout(cx, cy, s, s, w / 2, h / 2));
    }

    // ------------------------------------------------------------------
    // Geometry

    /**
     * The corners of the target's visible area in manager coordinates (top left, top right,
     * bottom right, bottom left of the target), or null without a target.
     */
    private Point2D.Double[] targetArea() {
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0)
            return null;
        IlvTransformer t = target.getTransformer();
        if (t.getDeterminant() == 0)
            return null;
        float w = target.getWidth(), h = target.getHeight();
        IlvPoint[] p = { new IlvPoint(0, 0), new IlvPoint(w, 0), new IlvPoint(w, h),
                         new IlvPoint(0, h) };
        Point2D.Double[] result = new Point2D.Double[4];
        for (int i = 0; i < 4; i++) {
            t.inverse(p[i]);
            result[i] = new Point2D.Double(p[i].x, p[i].y);
        }
        return result;
    }

    /** The corners of the target's area in overview pixels, or null. */
    private Point2D.Double[] frameCorners() {
        Point2D.Double[] area = targetArea();
        IlvManagerView overview = getManagerView();
        if (area == null || overview == null)
            return null;
        IlvTransformer t = overview.getTransformer();
        for (int i = 0; i < 4; i++) {
            IlvPoint p = new IlvPoint((float) area[i].x, (float) area[i].y);
            t.apply(p);
            area[i].setLocation(p.x, p.y);
        }
        return area;
    }

    /** The bounds of the frame in overview pixels, or null. */
    private Rectangle2D.Double frame() {
        Point2D.Double[] c = frameCorners();
        if (c == null)
            return null;
        IlvRect b = bounds(c);
        return new Rectangle2D.Double(b.x, b.y, b.width, b.height);
    }

    private static IlvRect bounds(Point2D.Double[] p) {
        double minx = p[0].x, miny = p[0].y, maxx = minx, maxy = miny;
        for (int i = 1; i < p.length; i++) {
            minx = Math.min(minx, p[i].x);
            miny = Math.min(miny, p[i].y);
            maxx = Math.max(maxx, p[i].x);
            maxy = Math.max(maxy, p[i].y);
        }
        return new IlvRect((float) minx, (float) miny, (float) (maxx - minx),
                           (float) (maxy - miny));
    }

    // ------------------------------------------------------------------
    // Mouse

    protected void processMouseEvent(MouseEvent e) {
        IlvManagerView overview = getManagerView();
        if (overview != null && overview.getInteractor() == this) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED
                && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
                startDrag(e.getX(), e.getY());
            else if (e.getID() == MouseEvent.MOUSE_RELEASED && mode != NONE)
                endDrag();
        }
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && mode != NONE && getManagerView() != null) {
            drag(e.getX(), e.getY());
            getManagerView().repaint();
        }
        super.processMouseMotionEvent(e);
    }

    private void startDrag(int x, int y) {
        Rectangle2D.Double f = frame();
        if (f == null)
            return;
        startX = x;
        startY = y;
        startFrame = f;
        mode = MOVE;
        if (resizingAllowed) {
            int reach = Math.max(resizeHandleSize, 2) + 2;
            double[][] corners = { { f.x, f.y }, { f.x + f.width, f.y },
                                   { f.x + f.width, f.y + f.height }, { f.x, f.y + f.height } };
            for (int i = 0; i < 4; i++) {
                if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                    double[] opposite = corners[(i + 2) % 4];
                    anchor = new Point2D.Double(opposite[0], opposite[1]);
                    mode = RESIZE;
                    break;
                }
            }
        }
        if (mode == MOVE && !f.contains(x, y)) {
            // A press outside the frame centres it there.
            startFrame = new Rectangle2D.Double(x - f.width / 2, y - f.height / 2, f.width,
                                                f.height);
        }
        dragFrame = (Rectangle2D.Double) startFrame.clone();
        getManagerView().repaint();
    }

    private void drag(int x, int y) {
        if (mode == MOVE) {
            dragFrame = new Rectangle2D.Double(startFrame.x + x - startX,
                                               startFrame.y + y - startY, startFrame.width,
                                               startFrame.height);
        } else if (mode == RESIZE) {
            double w = Math.max(Math.abs(x - anchor.x), 2);
            double h = Math.max(Math.abs(y - anchor.y), 2);
            if (autoZoomConstrained || target != null && target.isKeepingAspectRatio()) {
                double ratio = startFrame.height > 0
                    ? startFrame.width / startFrame.height : 1;
                if (w >= h * ratio)
                    h = w / ratio;
                else
                    w = h * ratio;
            }
            double rx = x < anchor.x ? anchor.x - w : anchor.x;
            double ry = y < anchor.y ? anchor.y - h : anchor.y;
            dragFrame = new Rectangle2D.Double(rx, ry, w, h);
        }
    }

    /** Applies the dragged frame to the target: it shows the frame's area. */
    private void endDrag() {
        Rectangle2D.Double from = frame();
        Rectangle2D.Double to = dragFrame;
        mode = NONE;
        dragFrame = null;
        IlvManagerView overview = getManagerView();
        if (from != null && to != null && target != null && overview != null
            && !(from.equals(to))) {
            IlvPoint center = new IlvPoint((float) to.getCenterX(), (float) to.getCenterY());
            overview.getTransformer().inverse(center);
            IlvTransformer t = target.getTransformer();
            t.apply(center);
            double fx = to.width > 0 ? from.width / to.width : 1;
            double fy = to.height > 0 ? from.height / to.height : 1;
            if (target.isKeepingAspectRatio() || autoZoomConstrained)
                fx = fy = Math.min(fx, fy);
            target.addTransformer(
                IlvZoomViewInteractor.scaleAbout(center.x, center.y, fx, fy,
                                                 target.getWidth() / 2.0,
                                                 target.getHeight() / 2.0));
        }
        if (overview != null)
            overview.repaint();
    }

    // ------------------------------------------------------------------
    // Drawing

    /** Draws the frame (or, while dragging, the dragged frame) over the overview. */
    protected void drawGhost(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(color);
            g2.setStroke(new BasicStroke(Math.max(lineWidth, 1)));
            Rectangle r;
            Polygon outline = null;
            if (mode != NONE && dragFrame != null) {
                r = dragFrame.getBounds();
            } else {
                Point2D.Double[] c = frameCorners();
                if (c == null)
                    return;
                r = bounds(c).getBounds();
                outline = new Polygon();
                for (int i = 0; i < 4; i++)
                    outline.addPoint((int) Math.round(c[i].x), (int) Math.round(c[i].y));
            }
            int gap = Math.max(lineWidth, 1) + 1;
            switch (drawingStyle) {
            case DOUBLE_ELLIPSE:
                g2.draw(new Ellipse2D.Double(r.x, r.y, r.width, r.height));
                g2.draw(new Ellipse2D.Double(r.x - gap, r.y - gap, r.width + 2 * gap,
                                             r.height + 2 * gap));
                drawDirection(g2, r);
                break;
            case DOUBLE_RECTANGLE:
                drawFrame(g2, r, outline);
                g2.drawRect(r.x - gap, r.y - gap, r.width + 2 * gap, r.height + 2 * gap);
                break;
            default:
                drawFrame(g2, r, outline);
            }
            if (resizingAllowed && resizeHandleSize > 0 && drawingStyle != DOUBLE_ELLIPSE) {
                int s = resizeHandleSize;
                g2.fillRect(r.x - s / 2, r.y - s / 2, s, s);
                g2.fillRect(r.x + r.width - s / 2, r.y - s / 2, s, s);
                g2.fillRect(r.x + r.width - s / 2, r.y + r.height - s / 2, s, s);
                g2.fillRect(r.x - s / 2, r.y + r.height - s / 2, s, s);
            }
        } finally {
            g2.dispose();
        }
    }

    private static void drawFrame(Graphics2D g2, Rectangle r, Polygon outline) {
        if (outline != null)
            g2.drawPolygon(outline);
        else
            g2.drawRect(r.x, r.y, r.width, r.height);
    }

    /** A line from the centre towards the middle of the target's top side. */
    private void drawDirection(Graphics2D g2, Rectangle r) {
        Point2D.Double[] c = mode == NONE ? frameCorners() : null;
        double cx = r.getCenterX(), cy = r.getCenterY();
        double tx = cx, ty = r.y;
        if (c != null) {
            tx = (c[0].x + c[1].x) / 2;
            ty = (c[0].y + c[1].y) / 2;
        }
        g2.draw(new Line2D.Double(cx, cy, tx, ty));
    }

    /** Follows the target's transformer and size. */
    private class TargetListener extends ComponentAdapter implements TransformerListener {
        public void transformerChanged(TransformerChangedEvent event) {
            targetChanged();
        }

        public void componentResized(ComponentEvent e) {
            targetChanged();
        }
    }
}
