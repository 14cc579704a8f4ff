package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * This class represents a stroked path decoration.
 * <!-- -->
 * This class derives from {@link IlvClippedPathDecoration}, 
 * which defines the {@link 
 * IlvClippedPathDecoration#getFlatness} method needed to transform the input 
 * {@link java.awt.geom.PathIterator} into a polygon.
 * <!-- -->
 * You can create an instance of this class with code like this:
 * <pre><code><code>
 * IlvStrokedPathDecoration deco = 
 * new IlvStrokedPathDecoration(2.0f,
 * 	BasicStroke.CAP_SQUARE,
 * 	BasicStroke.JOIN_ROUND,
 * 	10,
 * 	null,
 * 	0,
 * 	IlvGeoPathFactory.getDefaultOutputSegmentsInterval(),
 * 	false);
 * </code></code></pre>
 * <!-- -->
 */
public class IlvStrokedPathDecoration
    extends IlvClippedPathDecoration
    implements IlvPersistentObject
{
    private float width;
    private int cap;
    private int join;
    private float miterLimit;
    private float dashArray[];
    private float dashOffset;
    private boolean zoomable;

    /**
     * Creates a new path decoration.
     * @param width The width of the stroke that draws the line.
     * @param flatness The parameter used to take till what point the
     * path has to be flattened.
     * @param zoomable If <code>true</code>, the decoration is considered zoomable
     * and the drawing uses the zoom factor. Otherwise, the drawing is always done
     * in pixels.
     */
    public IlvStrokedPathDecoration(float width,
				    float flatness,
				    boolean zoomable) {
	this(width,
	     BasicStroke.CAP_SQUARE,
	     BasicStroke.JOIN_MITER,
	     10,
	     null,
	     0,
	     flatness,
	     zoomable);
    }

    /**
     * Creates a new path decoration.
     * @param width The width of the stroke that draws the line.
     * @param cap The alignment of the endpoint of the stroke that
     * draws the line. Possible values are {@link BasicStroke#CAP_BUTT},
     * {@link BasicStroke#CAP_ROUND}, and {@link BasicStroke#CAP_SQUARE}.
     * @param join The alignment of the junction of two line strokes.
     * Possible values are {@link BasicStroke#JOIN_BEVEL},
     * {@link BasicStroke#JOIN_MITER}, and {@link BasicStroke#JOIN_ROUND}.
     * @param miterLimit The ratio of the diagonal length of a miter join
     * at which the join is replaced by a bevel.
     * @param dashArray The array that represents the dash pattern.
     * This is a repetition of a pattern of solid line connecting
     * spaces between the lines.
     * Set to <code>null</code> to use a solid line.
     * @param dashOffset The offset in pixels from the beginning of the
     * <code>dashArray</code> pattern at which to start the dash.
     * @param flatness The parameter used to take till what point the
     * path has to be flattened.
     * @param zoomable If <code>true</code>, the decoration is considered zoomable
     * and the drawing uses the zoom factor. Otherwise, the drawing is always done
     * in pixels.
     */
    public IlvStrokedPathDecoration(float width,
				    int cap,
				    int join,
				    float miterLimit,
				    float dashArray[],
				    float dashOffset,
				    float flatness,
				    boolean zoomable) {
	super(flatness);
	this.width = width;
	if (cap != BasicStroke.CAP_BUTT &&
	    cap != BasicStroke.CAP_ROUND &&
	    cap != BasicStroke.CAP_SQUARE)
	    throw new IllegalArgumentException("Wrong cap parameter");
	this.cap = cap;
	if (join != BasicStroke.JOIN_MITER &&
	    join != BasicStroke.JOIN_BEVEL &&
	    join != BasicStroke.JOIN_ROUND)
	    throw new IllegalArgumentException("Wrong join parameter");
	this.join = join;
	this.miterLimit = miterLimit;
	this.dashArray = dashArray;
	this.dashOffset = dashOffset;
	this.zoomable = zoomable;
    }

    /**
     * Creates a new instance of this class and initializes it from the input
     * stream.
     * @param input The IlvInputStream to read from.
     * @exception ilog.views.io.IlvReadFileException Threw if an error occurs
     * while reading the stream.
     * @see IlvStrokedPathDecoration#write
     */
    public IlvStrokedPathDecoration(IlvInputStream input)
	throws IlvReadFileException {
	super(input);
	width = input.readFloat("width");
	cap = input.readInt("cap");
	try {
	    join = input.readInt("java2join");
	} catch(IlvFieldNotFoundException e1) {
	    // Streams without "java2join" store the join as 0, 1 or 2, mapped to bevel, miter and
	    // round; any other value is kept as read. write() always emits "java2join".
	    join = input.readInt("join");
	    if (join == 0)
		join = BasicStroke.JOIN_BEVEL;
	    else if (join == 1)
		join = BasicStroke.JOIN_MITER;
	    else if (join == 2)
		join = BasicStroke.JOIN_ROUND;
	}
	miterLimit = input.readFloat("miterLimit");
	try {
	    // "dash" is optional. When it is absent, dashArray stays null and the line is solid,
	    // matching write(), which omits a null pattern.
	    dashArray = input.readFloatArray("dash");
	} catch(IlvFieldNotFoundException e) {}
	dashOffset = input.readFloat("dashoffset");
	zoomable = input.readBoolean("zoomable");
    }

    /**
     * Writes the object's values to output stream
     *
     * @param output The IlvOutputStream to write to.
     * @exception java.io.IOException Threw if an error occurs
     * while writing the stream.
     * @see IlvStrokedPathDecoration#IlvStrokedPathDecoration(ilog.views.io.IlvInputStream)
     */
    public void write(IlvOutputStream output)
	throws IOException {
	super.write(output);
	output.write("width",getWidth());
	output.write("cap",getCap());
	output.write("java2join",getJoin());
	output.write("miterLimit",getMiterLimit());
	if (getDash() != null)
	    output.write("dash",getDash());
	output.write("dashoffset",getDashOffset());
	output.write("zoomable",isZoomable());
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
	AffineTransform dt = new AffineTransform();
	if (transformer != null && !transformer.isIdentity())
	    dt.setTransform(transformer.getx11(),transformer.getx21(),
			    transformer.getx12(),transformer.getx22(),
			    transformer.getx0(),transformer.gety0());
	
	// Transforms real world coordinate frame into 
	// screen coordinate frame for the decoration
	AffineTransform oat = g.getTransform();
	// g itself is transformed, so stroke widths are in world units; createStroke scales them back
	// for non-zoomable decorations.
	g.transform(dt);

	Stroke oldStroke = g.getStroke();
	Paint oldPaint = g.getPaint();

	g.setStroke(createStroke(start,transformer));
	g.draw(shape);

	// The stroke, paint and transform are restored so later drawing on g is unaffected.
	g.setStroke(oldStroke);
	g.setPaint(oldPaint);

	g.setTransform(oat);
    }

    /** 
     * Gets the equivalent width of the Path Decoration.
     * The equivalent width is used to compute the fuzzy line clipping tolerance.
     * @param transformer The transformer that will transform the path.
     * @return the equivalent width of the decoration.
     */
    public float equivalentWidth(IlvTransformer transformer) {
	float factor;
	if (zoomable || transformer == null)
	    factor = 1;
	else 
	    factor = 1f / (float)transformer.zoomFactor();
	// This returns the full stroke width, not half, so boundingBox adds the whole width on each
	// side.
	return width * factor; 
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
	// With width 2 at zoom 4 and non-zoomable, halo is 0.5 world units on each side.
	float halo=equivalentWidth(transformer);
	dst.x = (float)r.getX() - halo;
	dst.y = (float)r.getY() - halo;
	dst.width = (float)r.getWidth() + 2 * halo;
	dst.height = (float)r.getHeight() + 2 * halo;
	return dst;
    }
    
    /**
     * Checks whether this path decoration is zoomable.
     * @return <code>true</code> if it is zoomable.
     */
    public boolean isZoomable() {
	return zoomable;
    }
    
    /**
     * Gets the width of the stroke that draws the line.
     * @return The width of the stroke that draws the line.
     */
    public float getWidth() {
	return width;
    }

    /**
     * Gets the alignment of the endpoint of the stroke that
     * draws the line. Possible values are
     * {@link BasicStroke#CAP_BUTT}, {@link BasicStroke#CAP_ROUND}, and {@link BasicStroke#CAP_SQUARE}.
     * @return The alignment of the endpoint of the stroke that
     * draws the line.
     */
    public int getCap() {
	return cap;
    }

    /**
     * Gets the alignment of the junction of two line strokes.
     * Possible values are
     * {@link BasicStroke#JOIN_BEVEL}, {@link BasicStroke#JOIN_MITER}, and {@link BasicStroke#JOIN_ROUND}.
     * @return The alignment of the junction of two line strokes.
     */
    public int getJoin() {
	return join;
    }

    /**
     * Gets the ratio of the diagonal length of a miter join
     * at which the join is replaced by a bevel.
     * @return the ratio that determines the threshold for the transformation.
     */
    public float getMiterLimit() {
	return miterLimit;
    }

    /**
     * Gets the dash pattern.
     * @return The dash pattern.
     */
    public float[] getDash() {
	return dashArray;
    }
    
    /**
     * Gets the offset in pixels from the beginning of the dash
     * pattern when starting the dash.
     * @return The offset in pixels from the beginning of the dash
     * pattern when starting the dash.
     */
    public float getDashOffset() {
	return dashOffset;
    }

    /**
     * For non-zoomable decorations, width, dash entries and phase are divided by the zoom factor
     * so that, after the graphics scaling in draw(), they measure in pixels. For example, width 2
     * at zoom 4 becomes 0.5 world units, drawn 2 pixels wide.
     */
    private Stroke createStroke(float start,
				IlvTransformer transformer) {
	float factor;
	if (zoomable || transformer == null)
	    factor = 1;
	else 
	    factor = 1f /(float)transformer.zoomFactor();

	if (dashArray != null) {  
	    float d[] = dashArray;
	    // Scaling goes into a copy, so dashArray keeps its unscaled values across zoom changes.
	    float da[] = new float[d.length];
	    for (int i = da.length - 1; i >= 0; i--) 
		da[i] = d[i] * factor;
	    BasicStroke bs = new BasicStroke(width * factor,cap,join,
					     miterLimit,da,
					     (dashOffset + start) * factor);
	    return bs;
	} else 
	    return new BasicStroke(width * factor,cap,join,miterLimit);
    }
}
