package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;

/**
 * This class represents a shaped path decoration.
 * <!-- -->
 * This class derives from {@link IlvClippedPathDecoration}, 
 * which defines the {@link 
 * IlvClippedPathDecoration#getFlatness} method needed to transform the input 
 * {@link java.awt.geom.PathIterator} into a polygon.
 * <!-- -->
 * You can create an instance of this class with code like this:
 * <pre><code><code>
 * // Creates a shape used as decoration, a simple ellipse
 * Shape decoration = new Ellipse2D.Float(0,0,10,10)
 * IlvShapedPathDecoration deco = 
 * new IlvShapedPathDecoration(decoration,
 * 	// Interval between two decoration
 *	30,
 * 	// interval between two decoration for the nth one.
 *  0,
 *  // decorations are not zoomable
 * 	false);
 * </code></code></pre>
 * <!-- -->
 */
public class IlvShapedPathDecoration
    extends IlvClippedPathDecoration
    implements IlvPersistentObject
{
    private Shape decoration;
    private float interval;
    private float phase;
    private boolean zoomable;
    private float decorationWidth;
    private float decorationX;
    /**
     * This is the distance from the decoration origin to its farthest bounding-box corner, which
     * bounds any rotated copy.
     */
    private float decorationRadius;

    /**
     * Creates a new shaped path decoration.
     * @param decoration The styled shape decoration along the path.
     * @param interval The interval of path points where the decoration is added.
     * @param zoomable If <code>true</code>, the decoration is considered zoomable
     * and the drawing uses the zoom factor. Otherwise, the drawing is always done
     * in pixels.
     */
    public IlvShapedPathDecoration(Shape decoration,
				   float interval,
				   boolean zoomable) {
	this(decoration,
	     interval,
	     0f,
	     1f,
	     zoomable);
    }

    /**
     * Creates a new shaped path decoration.
     * @param decoration The styled shape decoration along the path.
     * @param interval The interval of path points where the decoration
     * is added.
     * @param phase The interval of path points for the nth decoration.
     * @param flatness The parameter used to take till what point the
     * path has to be flattened.
     * @param zoomable If <code>true</code>, the decoration is considered zoomable
     * and the drawing uses the zoom factor. Otherwise, the drawing is always done
     * in pixels.
     */
    public IlvShapedPathDecoration(Shape decoration,
				   float interval,
				   float phase,
				   float flatness,
				   boolean zoomable) {
	super(flatness);
	this.interval = interval;
	this.decoration = decoration;
	this.phase = phase;
	this.zoomable = zoomable;
	computeExtent(this.decoration);
    }

    /**
     * Creates a new instance of this class and initializes it from the input
     * stream.
     * @param input The IlvInputStream to read from.
     * @exception ilog.views.io.IlvReadFileException Threw if an error occurs
     * while reading the stream.
     * @see IlvShapedPathDecoration#write
     */
    public IlvShapedPathDecoration(IlvInputStream input)
	throws IlvReadFileException {
	super(input);
	decoration = input.readShape("deco","windingRule");
	interval = input.readFloat("interval");
	phase = input.readFloat("phase");
	zoomable = input.readBoolean("zoomable");
	computeExtent(decoration);
    }

    /**
     * Writes the object's values to output stream
     *
     * @param output The IlvOutputStream to write to.
     * @exception java.io.IOException Threw if an error occurs
     * while writing the stream.
     * @see IlvShapedPathDecoration#IlvShapedPathDecoration(ilog.views.io.IlvInputStream)
     */
    public void write(IlvOutputStream output)
	throws IOException {
	super.write(output);
	output.write("deco","windingRule",getDecoration());
	output.write("interval",getInterval());
	output.write("phase",getPhase());
	output.write("zoomable",isZoomable());
    }

    /**
     * Caches the left edge, width and radius of the decoration, which depend only on the shape. It
     * uses integer bounds, so an ellipse (0,0,10,10) gives X 0, width 10 and radius about 14.14.
     */
    private void computeExtent(Shape shape) {
	Rectangle r = shape.getBounds();
	decorationX = (float)r.getX();
	decorationWidth = (float)r.getWidth();

	float x1,x2,x3,x4,y1,y2,y3,y4,radius,t;

	x1 = (float) r.getX();
	y1 = (float) r.getY();
	x2 = (float) (r.getX() + r.getWidth());
	y2 = (float) r.getY();
	x3 = (float) (r.getX() + r.getWidth());
	y3 = (float) (r.getY() + r.getHeight());
	x4 = (float) r.getX();
	y4 = (float) (r.getY() + r.getHeight());

	/* Computing radius from origin. */
	radius = (float) Math.sqrt ((x1*x1)+(y1*y1));
	t = (float) Math.sqrt ((x2*x2)+(y2*y2));
	if (t > radius)
	    radius = t;
	t = (float) Math.sqrt ((x3*x3)+(y3*y3));
	if (t > radius)
	    radius = t;
	t = (float) Math.sqrt ((x4*x4)+(y4*y4));
	if (t > radius)
	    radius = t;

	decorationRadius = radius;
    }

    public Shape getDecoration() {
	return decoration;
    }

    public float getInterval() {
	return interval;
    }

    public float getPhase() {
	return phase;
    }

    /** Draws or fills the Path Decoration.
     * @param g The Graphics2D object to render into.
     * @param shape The Path to decorate.
     * @param start The start of the Path.
     * @param transformer The matrix the path is transformed with.
     */
    public void draw(Graphics2D g,
		     Shape shape,
		     float start,
		     IlvTransformer transformer) {
	// Zoomable decorations are placed in world space under the graphics transform and scale with
	// zoom. The others are placed along the path in device space and keep their pixel size.
	if (zoomable)
	    drawDecorationsTransformed(g,shape,start,transformer);
	else
	    drawDecorationsInPath(g,shape,start,transformer);
    }

    private void drawDecorationsTransformed(Graphics2D g,
					    Shape shape, 
					    float start,
					    IlvTransformer transformer) {
	/* Step along the line in user space coordinates and draw
	   symbols at specified intervals, z = distance from point 
	   origin, x,y = last point, cx,cy = curve bezier point. */

	float decorationX = this.decorationX;

	float x = 0,y = 0, z = 0, cx = 0, cy = 0, mx = 0, my = 0;
	float next_instance, next_bounds;
	float interval = this.interval;
	// The first tag is a distance from this piece's start. Tags fall on multiples of interval
	// along the whole path, shifted by phase, so pieces drawn with different start values keep one
	// spacing. With start 70, interval 30 and phase 0, this gives 60 - 70 = -10, so the first tag
	// lies 10 before the first point and the next one at 20. The int cast equals floor only for
	// non-negative start.
	next_instance = (float)((int)(start / interval)) * interval
	    - start + phase;
	float next_tag;

	/* Indicates how we interpret coordinates */
	float d[] = new float[6];

	// Shifting by decorationX puts the shape's left edge, not its origin, on the tag.
	next_bounds = next_instance - decorationX;
	next_tag = next_instance + interval;
	    
	AffineTransform trans = new AffineTransform();
	AffineTransform ttrans = null;
	Shape decoration = getDecoration();

	GeneralPath path = new GeneralPath();

	AffineTransform ptrans = new AffineTransform();

	if (transformer != null && !transformer.isIdentity())
	    ptrans.setTransform(transformer.getx11(),transformer.getx21(),
				transformer.getx12(),transformer.getx22(),
				transformer.getx0(),transformer.gety0());

	AffineTransform oat = g.getTransform();
	
	g.transform(ptrans);

	/* Repeat for each point in the polyline. */
	float flatness = getFlatness();
	
	for (PathIterator it = shape.getPathIterator(null,flatness); 
	     !it.isDone();
	     it.next()) {
	    // A flattened iterator yields only move, line and close. A close is handled as a line
	    // back to the subpath start.
	    switch(it.currentSegment(d)) {
	    case PathIterator.SEG_MOVETO:
		x = mx = d[0];
		y = my = d[1];
		break;
	    case PathIterator.SEG_CLOSE:
		d[0] = mx;
		d[1] = my;
		// falls through
	    case PathIterator.SEG_LINETO:
		cx = d[0];
		cy = d[1];

		float xd = cx - x;
		float yd = cy - y;
		float len = (float) Math.sqrt(xd * xd + yd * yd);
		float unit_x = xd/len;
		float unit_y = yd/len;
	
		// This rotation turns the decoration's x axis into the segment direction.
		ttrans = new AffineTransform(unit_x,unit_y,-unit_y,unit_x,0f,0f);

		// Only the anchor must fall before the segment end, so a copy may overhang past it.
		while (next_bounds < len) {
		    z = next_tag;
		    
		    /* Transforms decoration to path position. */
		    trans.setToIdentity();
		    trans.translate( x+unit_x*next_bounds,
				     y+unit_y*next_bounds);
		    // The copy is rotated about the decoration origin first, then moved onto the path.
		    trans.concatenate(ttrans);
			
		    /* Draw decoration */
		    path.append(trans.createTransformedShape(decoration),false);
			
		    next_bounds = z-decorationX;
		    next_tag = z+interval;
		}
		// The counters are rebased to the next segment's start. They are not reset on SEG_MOVETO,
		// so spacing continues across subpaths.
		z-=len;
		next_bounds-=len;
		next_tag-=len;
		x = cx;
		y = cy;
		break;
	    }
	}
	// All copies are filled in one call with the path's winding rule.
	g.fill(path);
	g.setTransform(oat);
    }

    /**
     * Copies each segment of the transformed decoration into p. The fill then uses p's winding
     * rule, not the decoration's.
     */
    private static void appendShape(GeneralPath p, 
				    Shape decoration,
				    AffineTransform trans) {
	PathIterator pi = decoration.getPathIterator(trans);

	float d[] = new float[6];

	while (!pi.isDone()) {
	    switch(pi.currentSegment(d)) {
	    case PathIterator.SEG_MOVETO:
		p.moveTo(d[0],d[1]);
		break;
	    case PathIterator.SEG_LINETO:
		p.lineTo(d[0],d[1]);
		break;
	    case PathIterator.SEG_QUADTO:
		p.quadTo(d[0],d[1],d[2],d[3]);
		break;
	    case PathIterator.SEG_CUBICTO:
		p.curveTo(d[0],d[1],d[2],d[3],d[4],d[5]);
		break;
	    case PathIterator.SEG_CLOSE:
		p.closePath();
		break;
	    }
	    pi.next();
	}
    }

    private void drawDecorationsInPath(Graphics2D g,
				       Shape shape, 
				       float start,
				       IlvTransformer transformer) {
	/* Step along the line in user space coordinates and draw
	   symbols at specified intervals, z = distance from point 
	   origin, x,y = last point, cx,cy = curve bezier point. */

	float decorationWidth = this.decorationWidth;
	float decorationX = this.decorationX;

	float x = 0, y = 0, z = 0, cx = 0, cy = 0, mx = 0, my = 0;
	float next_instance, next_bounds, next_tag;
	float interval = this.interval;
	float d[] = new float[6];

	next_instance = (float)((int)(start / interval)) * interval
	    - start + phase;

	next_bounds = next_instance - decorationX;
	next_tag = next_instance + interval;
	AffineTransform trans = new AffineTransform();
	Shape decoration = getDecoration();

	/* Repeat for each point in the polyline. */
	float flatness = getFlatness();

	AffineTransform ptrans = new AffineTransform();

	if (transformer != null && !transformer.isIdentity())
	    ptrans.setTransform(transformer.getx11(),transformer.getx21(),
				transformer.getx12(),transformer.getx22(),
				transformer.getx0(),transformer.gety0());

	GeneralPath path = new GeneralPath();

	// The path is flattened in device space, so flatness is in pixels, while the decoration, left
	// untransformed, keeps its own size.
	for (PathIterator it = shape.getPathIterator(ptrans,flatness); 
	     !it.isDone();
	     it.next()) {
	    switch(it.currentSegment(d)) {
	    case PathIterator.SEG_MOVETO:
		x = mx = d[0];
		y = my = d[1];
		break;
	    case PathIterator.SEG_CLOSE:
		d[0] = mx;
		d[1] = my;
		// falls through
	    case PathIterator.SEG_LINETO:
		cx = d[0];
		cy = d[1];

		float xd = cx - x;
		float yd = cy - y;
		float len = (float) Math.sqrt(xd * xd + yd * yd);
		float unit_x = xd/len;
		float unit_y = yd/len;
		AffineTransform ttrans = 
		    new AffineTransform(unit_x,unit_y,-unit_y,unit_x,0f,0f);

		// The whole copy must fit: its right edge, next_bounds + decorationX + decorationWidth,
		// must fall before the segment end. Otherwise it is checked against the next segment and
		// drawn along that segment's direction.
		while ((next_bounds + (decorationWidth + decorationX)) < len) {
		    z = next_tag;
		    /* Transforms shapes to path position. */
		    trans.setToIdentity();
		    trans.translate( x+unit_x*next_bounds,
				     y+unit_y*next_bounds);
		    trans.concatenate(ttrans);
			
		    /* Draw decoration */
		    appendShape(path,decoration,trans);
			
		    next_bounds = z-decorationX;
		    next_tag = z+interval;
		}
		z-=len;
		next_bounds-=len;
		next_tag-=len;
		x = cx;
		y = cy;
		break;
	    }
	}
	g.fill(path);
    }

    /** 
     * Gets the equivalent width of this Path Decoration.
     * The equivalent width is used to compute the fuzzy line clipping tolerance.
     * @param transformer The transformer that will transform the path.
     * @return the equivalent width of this decoration.
     */
    public float equivalentWidth(IlvTransformer transformer) {
	float factor;
	if (zoomable || transformer == null)
	    factor = 1f;
	else 
	    factor = 1f / (float)transformer.zoomFactor();
	// For non-zoomable decorations the pixel radius becomes world units.
	return decorationRadius * factor; 
    }

    /** 
     * Gets the bounds of the geometry of the path surrounded by
     * the bounding box of the path decoration.
     * @param geometry The path to decorate that represents the transformed path.
     * @param dst The Rectangle to return the result.
     * @param transformer The transformer that will transform the path.
     * @return dst The bounding box on which the path has been added.
     */
    public IlvRect boundingBox(Shape geometry, 
			       IlvRect dst, 
			       IlvTransformer transformer) {
	if (dst == null)
	    dst = new IlvRect();

	Rectangle r = geometry.getBounds();
	// The halo is the radius plus one, added on every side of the geometry bounds.
	float halo = equivalentWidth(transformer)+1f;
	r = geometry.getBounds();

	dst.x = (float)r.getX();
        dst.y = (float)r.getY();
        dst.width = (float)r.getWidth();
        dst.height = (float)r.getHeight();
	
	dst.x -= halo;
	dst.y -= halo;
	dst.width += 2 * halo;
	dst.height += 2 * halo;
	// Minimum sizes keep the box non-empty.
	if (dst.height < 1e-20f)
	    dst.height = 1e-20f;
	if (dst.width < 1e-20f)
	    dst.width = 1e-20f;

	return dst;
    }

    /**
     * Checks whether this path decoration is zoomable.
     * @return <code>true</code> if it is zoomable.
     */
    public boolean isZoomable() {
	return zoomable;
    }

}
