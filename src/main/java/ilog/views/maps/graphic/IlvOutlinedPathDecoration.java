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
 * This class represents an outlined stroked path decoration.
 * <!-- -->
 * This class derives from {@link IlvClippedPathDecoration}, 
 * which defines the {@link 
 * IlvClippedPathDecoration#getFlatness} method needed to transform the input 
 * {@link java.awt.geom.PathIterator} into a polygon.
 * <!-- -->
 * You can create an instance of this class with code like this:
 * <pre><code><code>
 * IlvOutlinedPathDecoration deco = 
 * new IlvOutlinedPathDecoration(2.0f,
 * 	BasicStroke.CAP_SQUARE,
 * 	BasicStroke.JOIN_ROUND,
 * 	10,
 * 	null,
 * 	0,
 * 	2,
 * 	IlvGeoPathFactory.getDefaultOutputSegmentsInterval(),
 * 	false);
 * </code></code></pre>
 * <!-- -->
 */
public class IlvOutlinedPathDecoration
    extends IlvClippedPathDecoration
    implements IlvPersistentObject
{
    private float strokeWidth;
    private int cap;
    private int join;
    private float miterLimit;
    private float dashArray[];
    private float dashOffset;
    private boolean zoomable;
    private float outlineWidth;
    /**
     * Built from strokeWidth, the effective cap, join and miterLimit, and only in the
     * constructors.
     */
    private Stroke outlineStroke;

    /**
     * Creates a new path decoration.
     * @param width The width of the internal stroke.
     * @param flatness The parameter used to take till what point the
     * path has to be flattened.
     * @param zoomable If <code>true</code>, the decoration is considered zoomable
     * and the drawing uses the zoom factor. Otherwise, the drawing is always done
     * in pixels.
     */
    public IlvOutlinedPathDecoration(float width,
				     float flatness,
				     boolean zoomable) {
	this(width,
	     BasicStroke.CAP_SQUARE,
	     BasicStroke.JOIN_MITER,
	     10f,
	     null,
	     0f,
	     1f,
	     flatness,
	     zoomable);
    }

    /**
     * Creates a new path decoration.
     * @param strokeWidth The width of the internal stroke.
     * @param cap The line cap style tells how to form the top and bottom of a line.
     * @param join The line join style tells how parts of lines are joined.
     * @param miterLimit The limit to trim the miter join.
     * @param dashArray The array that represents the dash pattern.
     * This is a repetition of a pattern of solid line connecting
     * spaces between the lines.
     * Set to <code>null</code> to use a solid line.
     * @param dashOffset The offset in pixels from the beginning of the
     * <code>dashArray</code> pattern at which to start the dash.
     * @param outlineWidth The width of the outline.
     * @param flatness The parameter used to take till what point the
     * path has to be flattened.
     * @param zoomable If <code>true</code>, the decoration is considered zoomable
     * and the drawing uses the zoom factor. Otherwise, the drawing is always done
     * in pixels.
     */
    public IlvOutlinedPathDecoration(float strokeWidth,
				    int cap,
				    int join,
				    float miterLimit,
				    float dashArray[],
				    float dashOffset,
				    float outlineWidth,
				    float flatness,
				    boolean zoomable) {
	super(flatness);
	this.strokeWidth = strokeWidth;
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
	this.outlineWidth = outlineWidth;
	
	// The stroke is built last because createStroke reads this.join and this.miterLimit. Built
	// earlier, it would see join 0 (miter) and miterLimit 0, which BasicStroke rejects. BUTT
	// becomes SQUARE here, and draw() trims the ends back with a butt-capped clip.
	if (cap == BasicStroke.CAP_BUTT)
	    this.outlineStroke = createStroke(BasicStroke.CAP_SQUARE, strokeWidth);
	else
	    this.outlineStroke = createStroke(cap, strokeWidth);
    }

    /**
     * Creates a new instance of this class and initializes it from the input
     * stream.
     * @param input The IlvInputStream to read from.
     * @exception ilog.views.io.IlvReadFileException Threw if an error occurs
     * while reading the stream.
     * @see IlvOutlinedPathDecoration#write
     */
    public IlvOutlinedPathDecoration(IlvInputStream input)
	throws IlvReadFileException {
	super(input);
	strokeWidth = input.readFloat("width");
	cap = input.readInt("cap");
	try {
	    join = input.readInt("java2join");
	} catch(IlvFieldNotFoundException e1) {
	    // Streams without "java2join" store the join as 0, 1 or 2, mapped here to bevel, miter and
	    // round; any other value is kept as read. write() always emits "java2join", so its own
	    // files never take this path.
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
	    // matching write(), which omits the field for a null pattern.
	    dashArray = input.readFloatArray("dash");
	} catch(IlvFieldNotFoundException e) {}
	dashOffset = input.readFloat("dashoffset");
	zoomable = input.readBoolean("zoomable");
	outlineWidth = input.readFloat("outlineWidth");

	// The same cap substitution as the main constructor; join and miterLimit must already be read,
	// since createStroke uses them.
	if (cap == BasicStroke.CAP_BUTT)
	    outlineStroke = createStroke(BasicStroke.CAP_SQUARE, strokeWidth);
	else
	    outlineStroke = createStroke(cap, strokeWidth);
    }

    /**
     * Writes the object's values to output stream
     *
     * @param output The IlvOutputStream to write to.
     * @exception java.io.IOException Threw if an error occurs
     * while writing the stream.
     * @see IlvOutlinedPathDecoration#IlvOutlinedPathDecoration(ilog.views.io.IlvInputStream)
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
	output.write("outlineWidth",outlineWidth);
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
	AffineTransform oat = null;
	// When zoomable, the graphics transform is changed, so widths are in world units and scale
	// with zoom. Otherwise the shape is moved into device space and widths stay in pixels.
	if (zoomable) {
	    oat = g.getTransform();
	    g.transform(dt);
	} else
	    // Transforms real world coordinate frame into 
	    // screen coordinate frame for the decoration
	    shape = dt.createTransformedShape(shape);

	Stroke oldStroke = g.getStroke();
	Paint oldPaint = g.getPaint();
	Stroke stroke = outlineStroke;

	Shape oldClip = g.getClip();

	// Clips to the dashes, each shortened by outlineWidth + 1, so only the sides of the dash
	// pieces get outlined. g.clip intersects with any clip already set.
	if (dashArray != null) {
	    Stroke clipStroke =
		createDashedClipStroke(strokeWidth,outlineWidth + 1,start);
	    Shape strokedPath = clipStroke.createStrokedShape(shape);
	    g.clip(strokedPath);
	}

	// Clips to a butt-capped band reaching (strokeWidth + outlineWidth + 1) / 2 from the center.
	// With stroke 4 and outline 2 the outline reaches 3 and the band reaches 3.5, so the sides are
	// kept while the square end edges are cut and the line ends stay open.
	if (cap == BasicStroke.CAP_BUTT) {
	    Shape outlinedPath = new BasicStroke(strokeWidth + outlineWidth + 1,
						 BasicStroke.CAP_BUTT,
						 join).createStrokedShape(shape);
	    g.clip(outlinedPath);
	} 
	// The border of the stroked area is traced with a pen outlineWidth wide, so half the outline
	// lies inside the stroke and half outside.
	Shape outlinedPath = stroke.createStrokedShape(shape);
	g.setStroke(new BasicStroke(outlineWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL));
	g.draw(outlinedPath);

	// Stroke, paint, clip and transform are put back; a null clip is restored as no clip.
	g.setStroke(oldStroke);
	g.setPaint(oldPaint);
	g.setClip(oldClip);
	if (oat != null)
	    g.setTransform(oat);
    }

    /** 
     * Gets the equivalent width of the Path Decoration.
     * The equivalent width is used to compute the fuzzy line clipping tolerance.
     * @param transformer The transformer that will transform the path.
     * @return the equivalent width of the decoration.
     */
    public float equivalentWidth(IlvTransformer transformer) {
	// For non-zoomable decorations pixel widths become world units, so stroke 4 and outline 2 at
	// zoom 2 give 3.
	float factor;
	if (zoomable || transformer == null)
	    factor = 1f;
	else 
	    factor = 1f /(float)transformer.zoomFactor();
	return (strokeWidth + outlineWidth) * factor; 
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
	// This box covers the stroked area only, rounded outward to whole units by getBounds.
	Shape path = outlineStroke.createStrokedShape(geometry);
	Rectangle r = path.getBounds();
	dst.x = (float)r.getX();
        dst.y = (float)r.getY();
        dst.width = (float)r.getWidth();
        dst.height = (float)r.getHeight();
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
	return strokeWidth;
    }

    /**
     * Gets the alignment of the endpoint of the stroke that
     * draws the line. Possible values are {@link BasicStroke#CAP_BUTT},
     * {@link BasicStroke#CAP_ROUND}, and {@link BasicStroke#CAP_SQUARE}.
     * @return The alignment of the endpoint of the stroke that
     * draws the line.
     */
    public int getCap() {
	return cap;
    }

    /**
     * Gets the alignment of the junction of two line strokes.
     * Possible values are {@link BasicStroke#JOIN_BEVEL},
     * {@link BasicStroke#JOIN_MITER}, and {@link BasicStroke#JOIN_ROUND}.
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

    private Stroke createStroke(int cap, float width) {
	return new BasicStroke(width,cap,join,miterLimit);
    }

    /**
     * Builds the dashed clip stroke, width + outlineWidth wide. Dashes (even entries) shrink by
     * outlineWidth and gaps (odd entries) grow by it, so the period is unchanged. Each dash must
     * be at least outlineWidth, since BasicStroke rejects negative entries.
     */
    private Stroke createDashedClipStroke(float width, float outlineWidth, float start){
	if (dashArray != null) {  
	    float d[] = dashArray;
	    float da[] = new float[d.length];
	    float length = 0;
	    float el = outlineWidth;
	    for (int i = da.length - 1; i >= 0; i--) {
		length += d[i];
		if (i % 2 == 0)
		    da[i] = d[i]-el;
		else
		    da[i] = d[i]+el;
	    }

	    // The phase adds one full period, which keeps it non-negative without moving the pattern,
	    // and subtracts half the shrink, so each shortened dash stays centered on the original
	    // one. For example, with dash {10, 5}, outlineWidth 2 and offset and start 0, the entries
	    // become {8, 7}, the phase is 15 - 1 = 14, and the first dash covers 1 to 9 instead of 0
	    // to 10.
	    BasicStroke bs = new BasicStroke(width + outlineWidth,
					     cap,
					     join,
					     miterLimit,
					     da,
					     dashOffset+start+length - el/2);
	    return bs;
	} else {
	    return new BasicStroke(width + outlineWidth,cap,join,miterLimit);
	}
    }

}
