package ilog.views.maps.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyPoints;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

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
 * An extension of <code>ilog.views.graphic.IlvPolyline</code> to support drawing
 * a decoration.
 * <p>
 * The <code>setForeground()</code> method defines the line color. If there is a
 * decoration, its associated get / set style can be used to set its width, color and
 * style.
 * 
 * @see IlvPathDecoration
 */
public class IlvMapPolyline extends IlvPolyline implements IlvMapGraphic {

	private static final String styleKey = "style";

	private Shape cachedShape;

	protected IlvPolylineStyle style;

	private StyleListener styleListener;

	/**
	 * Constructs a map polyline.
	 * 
	 * @param pp
	 *            The list of points defining the poly object.
	 */
	public IlvMapPolyline(IlvPoint[] pp) {
		super(pp);
		initStyleListener();
	}

	/**
	 * Constructs a map closed or unclosed polyline.
	 * <p>
	 * When <i>closed</i> is true, a line joins the first and last points to form a closed
	 * path.
	 * <p>
	 * 
	 * @param pp
	 *            The list of points defining the poly object.
	 * @param closed
	 *            When true, the element is a closed path.
	 */
	public IlvMapPolyline(IlvPoint[] pp, boolean closed) {
		super(pp, closed);
		initStyleListener();
	}

	/**
	 * Clones a map polyline.
	 * <p>
	 * This method is equivalent to <code>copy</code> except that it returns an
	 * instance of <code>IlvMapPolyline</code> rather than an instance of
	 * <code>IlvGraphic</code>
	 * 
	 * @param source
	 *            The source polyline to clone.
	 * @see #copy()
	 */
	public IlvMapPolyline(IlvMapPolyline source) {
		super(source);
		// The style instance is shared with the source, not copied.
		initStyleListener();
		setStyle(source.getStyle());
	}

	/**
	 * Constructor used by <code>IlvInputStream</code> when loading an <code>IlvMapPolyline</code> from an ILV
	 * file.
	 * 
	 * @param input
	 *            The input stream. In addition to that specified by <code>IlvPolyline</code>,
	 *            <code>IlvMapPolyline</code> reads header information specific to <code>IlvMapPolyline</code>.
	 * @throws IlvReadFileException
	 *             if an input/output error occurs.
	 */
	public IlvMapPolyline(IlvInputStream input) throws IlvReadFileException {
		super(input);
		initStyleListener();
		try {
			// A stream without a style field is accepted; the style is then created lazily by
			// getStyle.
			setStyle((IlvMapStyle) (input.readPersistentObject(styleKey)));
		} catch (IlvFieldNotFoundException ife) {
		}
	}

	public void write(IlvOutputStream output) throws IOException {
		super.write(output);
		if (style != null) {
			output.write(styleKey, style);
		}
	}

	private void initStyleListener() {
		styleListener = new StyleListener() {

			public void styleChanged(StyleEvent e) {
				if ("decoration".equals(e.getAttribute())) {
					// Force redisplay
					if (IlvMapPolyline.this.getGraphicBag() != null) {
						IlvApplyObject applier = new IlvApplyObject() {

							public void apply(IlvGraphic g, Object arg) {
							}
						};
						// The applier does nothing; running it through the bag with redraw off
						// only causes the bag's own update handling for this object, which forces
						// redisplay after a decoration change.
						IlvMapPolyline.this.getGraphicBag().applyToObject(IlvMapPolyline.this, applier, null, false);
					}
				}
			}
		};
	}

	/**
	 * Sets the decoration (arrow) of a polyline.
	 * <p>
	 * The decoration can be either a predefined or a user-defined one.
	 * 
	 * @param shape
	 *            The polyline decoration
	 * @see #getDecoration()
	 */
	public void setDecoration(IlvPathDecoration shape) {
		getPolylineStyle().setDecoration(shape);
	}

	/**
	 * Returns the decoration (arrow) of this polyline. It might be a predefined or a user-defined shape.
	 * 
	 * @see #setDecoration(IlvPathDecoration)
	 */
	public IlvPathDecoration getDecoration() {
		return getPolylineStyle().getDecoration();
	}

	/**
	 * Indicates whether the line should be skipped and only the decoration should be displayed.
	 * 
	 * @see #setDecorationOnly(boolean)
	 */
	public boolean isDecorationOnly() {
		return getPolylineStyle().isDecorationOnly();
	}

	/**
	 * Sets whether to display only the decoration.
	 * <p>
	 * When the value is <code>false</code>, the object is drawn like a normal polyline, and the user can see the decoration.
	 * <p>
	 * When the value is <code>true</code>, the main line is not drawn, and only the decoration is drawn.
	 * 
	 * @see #isDecorationOnly()
	 */
	public void setDecorationOnly(boolean on) {
		getPolylineStyle().setDecorationOnly(on);
	}

	/**
	 * Returns the <code>Paint</code> object used to draw the decoration of
	 * this polyline.
	 * 
	 * @see #setDecorationPaint(Paint)
	 */
	public Paint getDecorationPaint() {
		return getPolylineStyle().getDecorationPaint();
	}

	/**
	 * Sets the <code>Paint</code> object used to draw the decoration of the
	 * polyline.
	 * 
	 * @see #getDecorationPaint()
	 */
	public void setDecorationPaint(Paint paint) {
		getPolylineStyle().setDecorationPaint(paint);
	}

	/**
	 * Sets the end cap style of the polyline when drawing only an open path.
	 * <p>
	 * The valid cap styles are
	 * <ul>
	 * <li><code>CapButt</code> The polyline ends with a squared butt end just at
	 * the end of the first/last points.
	 * <li><code>CapRound</code> The polyline ends
	 * with a round end centered in the first/last points position.
	 * <li><code>CapSquare</code> The polyline ends with a squared end centered
	 * in the first/last points position.
	 * </ul>
	 * <p>
	 * 
	 * @see ilog.views.maps.graphic.style.IlvPolylineStyle
	 * @see #getEndCap
	 */
	public void setEndCap(int endCap) {
		getPolylineStyle().setEndCap(endCap);
	}

	/**
	 * Returns the end cap style of this polyline.
	 * 
	 * @see #setEndCap
	 * @see ilog.views.maps.graphic.style.IlvPolylineStyle
	 */
	public int getEndCap() {
		return getPolylineStyle().getEndCap();
	}

	/**
	 * Sets the line color of the polyline.
	 * 
	 * @see #getForeground()
	 */
	public void setForeground(Color color) {
		getPolylineStyle().setForeground(color);
	}

	/**
	 * Returns the line color of the polyline.
	 * 
	 * @see #setForeground(Color)
	 */
	public Color getForeground() {
		return getPolylineStyle().getForeground();
	}

	/**
	 * Sets the method to use to join two consecutive line segments. The valid values are:
	 * <ul>
	 * <li>JoinBevel : The outer corner of the connected segments is filled with a
	 * triangular piece.
	 * <li>JoinMiter : An extra triangle, corresponding to an extension of the
	 * line, is added to fill the outer corner of the connected segments.
	 * <li>JoinRound : An arc between the two segments is added to fill the
	 * outer corner.
	 * </ul>
	 * 
	 * @see #getLineJoin
	 * @see ilog.views.maps.graphic.style.IlvPolylineStyle
	 */
	public void setLineJoin(int lineJoin) {
		getPolylineStyle().setLineJoin(lineJoin);
	}

	/**
	 * Returns the method to use to join line segments of the polyline.
	 * 
	 * @see #setLineJoin
	 * @see ilog.views.maps.graphic.style.IlvPolylineStyle
	 */
	public int getLineJoin() {
		return getPolylineStyle().getLineJoin();
	}

	/**
	 * Sets the new lineStyle. The <code>lineStyle</code> property controls the
	 * line pattern used to draw a polyline. You can specify your own line style
	 * by specifying an array of thicknesses of dashes and spaces. If the array
	 * <code>style</code> is <code>null</code>, a solid line is used.
	 */
	public void setLineStyle(float[] style) {
		getPolylineStyle().setLineStyle(style);
	}

	/**
	 * Gets the line style pattern used to build a polyline.
	 * 
	 * @return The current line style pattern of the polyline. If the array is
	 *         <code>null</code>, the line is solid.
	 */
	public float[] getLineStyle() {
		return getPolylineStyle().getLineStyle();
	}

	/**
	 * Sets the line width of the polyline.
	 * 
	 * @param width
	 *            The new line width of the polyline.
	 */
	public void setLineWidth(float width) {
		getPolylineStyle().setLineWidth(width);
		// The inherited maximum line width is kept in step with the style so inherited
		// bounding-box code sees the same width.
		super.setMaximumLineWidth(width);
	}

	/**
	 * Returns the line width of the polyline.
	 * 
	 * @return The line width of the polyline.
	 * @see #setLineWidth
	 */
	public float getLineWidth() {
		return getPolylineStyle().getLineWidth();
	}

	/**
	 * Returns the maximum line width of the polyline, which is its line width.
	 */
	public float getMaximumLineWidth() {
		// The maximum width is read from the style rather than the inherited field, so it always
		// matches getLineWidth.
		return getPolylineStyle().getLineWidth();
	}

	/**
	 * Sets the background color of this polyline.
	 * 
	 * @see ilog.views.maps.graphic.style.IlvPolylineStyle
	 */
	public void setBackground(Color bg) {
		getPolylineStyle().setBackground(bg);
	}

	/**
	 * Returns the background color of this polyline.
	 * 
	 * @see #setBackground(Color)
	 * @see ilog.views.maps.graphic.style.IlvPolylineStyle
	 */
	public Color getBackground() {
		return getPolylineStyle().getBackground();
	}

	IlvPolylineStyle getPolylineStyle() {
		return (IlvPolylineStyle) getStyle();
	}

	public IlvMapStyle getStyle() {
		// A missing style is created on first access, so the style getters and setters never see
		// null.
		if (style == null) {
			setStyle(new IlvPolylineStyle());
		}
		return style;
	}

	public void setStyle(IlvMapStyle style) {
		// The listener moves from the old style to the new one so changes on a style no longer in
		// use do not trigger redisplay.
		if (this.style != null) {
			this.style.removeStyleListener(styleListener);
		}
		// Any style passed in must be an IlvPolylineStyle, or this cast fails.
		this.style = (IlvPolylineStyle) style;
		if (this.style != null) {
			this.style.addStyleListener(styleListener);
		}
	}

	// These buffers can be shared because they are only used by
	// the drawing code.

	private static int xBuffer[] = new int[100];
	private static int yBuffer[] = new int[100];

	private static IlvPoint scratchPoint = new IlvPoint();

	private static final int[] growXBuffer(int newlength) {
		if (xBuffer.length >= newlength) {
			return xBuffer;
		} else {
			xBuffer = new int[newlength];
			return xBuffer;
		}
	}

	private static final int[] growYBuffer(int newlength) {
		if (yBuffer.length >= newlength) {
			return yBuffer;
		} else {
			yBuffer = new int[newlength];
			return yBuffer;
		}
	}

	/**
	 * Draws the polyline object into a Graphics context.
	 */
	public void draw(Graphics g, IlvTransformer t) {
		Graphics2D g2 = (Graphics2D) g;
		if (!isDecorationOnly()) {
			drawStroke(g, t);
		} else {
			// When only the decoration is drawn, the foreground colour is still set so a
			// decoration without its own paint uses the line colour.
			g2.setColor(getForeground());
		}
		drawDecoration(g2, t);
	}

	protected void drawDecoration(Graphics2D g2, IlvTransformer t) {
		IlvPathDecoration d = getDecoration();
		if (d instanceof IlvDecorationPropertyEditor.PredefinedDecoration) {
			// A predefined decoration is unwrapped first so the stroked-path check below sees the
			// decoration it delegates to.
			d = ((IlvDecorationPropertyEditor.PredefinedDecoration) d).getDelegate();
		}
		if (d instanceof IlvStrokedPathDecoration) {
			IlvPoint[] points = getPoints();

			boolean last = false;
			int lastx = 0;
			int lasty = 0;
			int pointslen = 0;
			// The shared buffers are grown to the full point count up front, because at most
			// points.length entries are written; they are static, so two threads drawing at once
			// would overwrite each other's data.
			int[] xpoints = growXBuffer(points.length);
			int[] ypoints = growYBuffer(points.length);

			// Transform the points, skipping consecutive duplicates
			for (int i = 0; i < points.length; i++) {
				scratchPoint.x = points[i].x;
				scratchPoint.y = points[i].y;
				if (t != null) {
					// Points are floored to whole device pixels so that duplicate detection below
					// compares the same integer coordinates that drawPolyline receives.
					t.applyFloor(scratchPoint);
				} else {
					scratchPoint.floor();
				}
				int xi = (int) scratchPoint.x;
				int yi = (int) scratchPoint.y;
				// The first point is always kept; later points are kept only when they differ from
				// the previous transformed point. For example, device points (3,4), (3,4), (5,4)
				// yield two points, (3,4) and (5,4).
				if (i == 0 || (last && (xi != lastx || yi != lasty))) {
					xpoints[pointslen] = xi;
					ypoints[pointslen] = yi;
					pointslen += 1;
				}
				lastx = xi;
				lasty = yi;
				last = true;
			}

			Stroke oldStroke = g2.getStroke();
			IlvStrokedPathDecoration decoration = (IlvStrokedPathDecoration) d;
			Paint paint = getDecorationPaint();
			if (paint != null) {
				g2.setPaint(paint);
			}
			// The decoration width is passed unscaled while the line style is the raw pattern, so
			// the dash pattern here is not divided by the zoom factor as it is in drawStroke.
			g2.setStroke(new BasicStroke(decoration.getWidth(), decoration.getCap(), decoration.getJoin(), decoration
					.getMiterLimit(), getLineStyle(), 0f));
			g2.drawPolyline(xpoints, ypoints, pointslen);
			// The previous stroke is restored so later drawing on the same Graphics2D is not
			// affected by the decoration stroke; the paint set above is not restored.
			if (oldStroke != null) {
				g2.setStroke(oldStroke);
			}

		} else if (d != null) {
			Paint paint = getDecorationPaint();
			if (paint != null) {
				g2.setPaint(paint);
			}
			d.draw(g2, getPolyShape(), t);
		}
	}

	IlvRect boundingBoxForWidth(IlvTransformer t, float lineWidth) {
		// A zero width falls back to the inherited bounding box
		if (lineWidth == 0) {
			// A width of zero leaves the box to the inherited computation, which ignores join and
			// cap.
			return super.boundingBox(t);
		}

		// Without a transformer the width is treated as zero, so the box covers only the points
		// themselves.
		float lw = t == null ? 0 : lineWidth;

		IlvPoint[] pts = getPoints();
		return IlvGraphicUtil.PolylineBBox(pts, pts.length, lw, getLineJoin(), getEndCap(), t);
	}

	private static float[] scaledLineStyle;

	static float[] scaleLineStyle(float[] style, IlvTransformer t) {
		if (style == null) {
			return null;
		}
		// Line widths and dash lengths are divided by the zoom so that, once the transformer
		// scales the drawing, they keep a constant size on screen; at zoom 2 a width of 4 becomes
		// 2.
		double zoom = t == null ? 1 : t.zoomFactor();
		// At zoom 1 the style array itself is returned, not a copy.
		if (zoom == 1) {
			return style;
		}

		int len = style.length;
		// The result array is static and reused across calls, so callers must use it before the
		// next call and must not keep it.
		if (scaledLineStyle == null || scaledLineStyle.length != len) {
			scaledLineStyle = new float[len];
		}
		for (int i = 0; i < len; i++) {
			scaledLineStyle[i] = (float) (style[i] / zoom);
		}
		return scaledLineStyle;
	}

	static float scaleLineWidth(float width, IlvTransformer t) {
		double zoom = t == null ? 1 : t.zoomFactor();
		return (float) (width / zoom);
	}

	void drawStroke(Graphics g, IlvTransformer t) {
		g.setColor(getForeground());
		float lineWidth = scaleLineWidth(getLineWidth(), t);
		float[] lineStyle = scaleLineStyle(getLineStyle(), t);
		IlvPoint[] pts = getPoints();
		IlvGraphicUtil.DrawPolyline(g, pts, pts.length, lineWidth, getLineJoin(), getEndCap(), lineStyle, t);
	}

	/**
	 * Returns the rectangle that bounds the polyline object.
	 */
	public IlvRect boundingBox(IlvTransformer t) {
		IlvPathDecoration d = getDecoration();
		float width = getLineWidth();
		if (d != null) {
			if (this.isDecorationOnly()) {
				// In decoration-only mode the line width is ignored and the box depends on the
				// decoration alone; otherwise the wider of the two is used.
				width = d.equivalentWidth(t);
			} else {
				width = Math.max(d.equivalentWidth(t), width);
			}
		}
		return boundingBoxForWidth(t, width);
	}

	public boolean contains(IlvPoint p, IlvPoint tmp, IlvTransformer t) {
		boolean res = super.contains(p, tmp, t);
		// The decoration is tested only when the plain line was missed, so a hit on the line never
		// pays for the stroked-shape test.
		if (getDecoration() != null && res == false) {
			Shape s = getPolyShape();
			Point2D.Float point = new Point2D.Float(p.x, p.y);

			// Points outside the untransformed bounding box are rejected before any shape
			// stroking.
			if (!boundingBox().inside(p.x, p.y)) {
				return false;
			}

			// When precise containment is off, any point within the bounding box counts as a hit
			// on a decorated polyline.
			if (preciseContains) {
				BasicStroke bs;
				bs = new BasicStroke(getDecoration().equivalentWidth(t));
				
				Shape strokedShape = bs.createStrokedShape(s);
				
				return strokedShape.contains(point);
			} else {
				return true;
			}

		} else {
			return res;
		}
	}

	/**
	 * A minimal Shape over the raw points whose only working members are the path iterators;
	 * containment, intersection and bounds always answer false or empty.
	 */
	static class ShapePoly implements Shape {

		IlvPoint[] points;

		ShapePoly(IlvPoint[] points) {
			this.points = points;
		}

		public boolean intersects(double x, double y, double w, double h) {
			return false;
		}

		public boolean intersects(Rectangle2D r) {
			return false;
		}

		public boolean contains(double x, double y, double w, double h) {
			// Not used
			return false;
		}

		public boolean contains(Rectangle2D r) {
			// Not used
			return false;
		}

		public PathIterator getPathIterator(AffineTransform transform) {
			return new PolyIterator(points, transform);
		}

		public PathIterator getPathIterator(AffineTransform transform, double flatness) {
			return new FlatteningPathIterator(getPathIterator(transform), flatness);
		}

		public boolean contains(double x, double y) {
			// Not used
			return false;
		}

		public boolean contains(Point2D p) {
			// Not used
			return false;
		}

		public Rectangle getBounds() {
			return new Rectangle();
		}

		public Rectangle2D getBounds2D() {
			return new Rectangle2D.Float();
		}
	}

	static class PolyIterator implements PathIterator {
		IlvPoint[] points;
		AffineTransform transform;
		int index;

		PolyIterator(IlvPoint[] points, AffineTransform transform) {
			this.points = points;
			this.transform = transform;
		}

		void setTransform(AffineTransform t) {
			transform = t;
		}

		public int getWindingRule() {
			return WIND_EVEN_ODD;
		}

		public boolean isDone() {
			// Iteration ends after the last point; an empty array is done at once.
			return index > points.length - 1;
		}

		public void next() {
			index++;
		}

		public int currentSegment(float[] coords) {
			coords[0] = points[index].x;
			coords[1] = points[index].y;
			if (transform != null) {
				transform.transform(coords, 0, coords, 0, 1);
			}
			// The first point starts the path and every later point adds a straight segment,
			// giving an open polyline with no closing segment.
			return index == 0 ? SEG_MOVETO : SEG_LINETO;
		}

		public int currentSegment(double[] coords) {
			coords[0] = points[index].x;
			coords[1] = points[index].y;
			if (transform != null) {
				transform.transform(coords, 0, coords, 0, 1);
			}
			return index == 0 ? SEG_MOVETO : SEG_LINETO;
		}
	}

	Shape getPolyShape() {
		// The shape wraps the array returned by getPoints and is rebuilt whenever that array is
		// replaced, so point edits are always reflected.
		IlvPoint[] pts = getPoints();
		if (cachedShape == null || ((ShapePoly) cachedShape).points != pts) {
			cachedShape = new ShapePoly(pts);
		}
		return cachedShape;
	}

	/**
	 * Clones this graphic object.
	 */
	public IlvGraphic copy() {
		IlvMapPolyline polyline = new IlvMapPolyline(this);
		// The copy constructor already assigns the style, so this second call hands the copy the
		// same style instance; the original and the copy share it.
		polyline.setStyle(getStyle());
		return polyline;
	}

	public IlvGraphic copy(IlvCoordinateTransformation transform) throws IlvCoordinateTransformationException {
		IlvMapPolyline copy = (IlvMapPolyline) copy();
		int m = this.getPointsCardinal();
		for (int i = 0; i < m; i++) {
			IlvPoint src = this.getPointAt(i, null);
			IlvPoint dest = IlvMapUtil.transform(src, transform);
			// Points are moved one by one on the copy; the original is left unchanged.
			copy.movePoint(i, dest.x, dest.y, null);
		}
		return copy;
	}

	private static boolean preciseContains = false;

	public static boolean isPreciseContains() {
		return preciseContains;
	}

	public static void setPreciseContains(boolean preciseContains) {
		IlvMapPolyline.preciseContains = preciseContains;
	}

	public IlvMapGeometry makeGeometry() {
		IlvMapLineString line = new IlvMapLineString();
		int m = this.getPointsCardinal();
		for (int i = 0; i < m; i++) {
			IlvPoint pt = this.getPointAt(i, null);
			// The y value is negated, so the geometry's y axis runs opposite to the graphic's.
			IlvCoordinate coord = new IlvCoordinate(pt.x, -pt.y);
			line.addPoint(coord);
		}
		return line;
	}
}
