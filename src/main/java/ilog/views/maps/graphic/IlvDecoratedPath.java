package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * <code>IlvDecoratedPath</code> is a path that can be decorated with an
 * <code>IlvPathDecoration</code> object.
 * It is an <code>IlvGeneralPath</code> with a decoration object,
 * which can be null.
 */
public class IlvDecoratedPath extends IlvGeneralPath
{
    private IlvPathDecoration decoration;
    /**
     * Visibility flag only; nothing is drawn or hit-tested unless a decoration is also set.
     */
    private boolean decorationOn = true;

    /**
     * Construct an <code>IlvDecoratedPath</code> object from another
     * <code>Shape</code>.
     * @param path  The shape to reference for the path of this object.
     */
    public IlvDecoratedPath(Shape path) {
	super(path);
	decoration = null;
    }

    /**
     * Constructs a copy of the specified <code>IlvDecoratedPath</code>.
     * @param path  The original object.
     */
    public IlvDecoratedPath(IlvDecoratedPath path) {
	super(path);
	// The decoration object is shared, not copied, so changes to it affect both paths.
	decoration = path.decoration;
        decorationOn = path.decorationOn;
    }

    /**
     * Constructs an <code>IlvDecoratedPath</code> from an IlvInputStream.
     * @param is The input stream.
     */
    public IlvDecoratedPath(IlvInputStream is) 
	throws IlvReadFileException {
	super(is);
        IlvPathDecoration deco=null;
        // The pdeco field is optional because write stores it only for persistent decorations. The
        // drawingDeco field is always written, so it is read without a fallback.
        try {
            deco=(IlvPathDecoration)is.readPersistentObject("pdeco");
        } catch (IlvFieldNotFoundException see) {
        }
	setDecoration(deco);
        decorationOn = is.readBoolean("drawingDeco");
    }

    /**
     * Writes this object on an output stream.
     * @param os The output stream.
     */
    public void write(IlvOutputStream os)
	throws IOException {
	super.write(os);
	IlvPathDecoration deco = getDecoration();
	if(deco instanceof IlvPersistentObject)
	    os.write("pdeco", (IlvPersistentObject)deco);
        os.write("drawingDeco", decorationOn);
    }

    /**
     * Modifies the current path decoration.
     */
    public void setDecoration(IlvPathDecoration deco) {
	decoration = deco;
    }

    /**
     * Returns the current path decoration.
     */
    public IlvPathDecoration getDecoration() {
	return decoration;
    }
    
    /**
     * Returns whether the decoration is visible.
     * By default, returns true unless <code>setDecorationOn</code> was called.
     */
    public boolean isDecorationOn() {
        return decorationOn;
    }

    /**
     * Specifies whether the decoration is visible.
     */
    public void setDecorationOn(boolean b) {
        decorationOn = b;
    }
    
    /**
     * Draws this decorated path in a Graphics.
     * The path is drawn first, then the decoration, if any.
     * Call <code>setDecoration</code> to define a decoration object.
     * @param g The Graphics in which the object will be drawn.
     * @param t The Transformer to apply.
     */
    public void draw(Graphics g, IlvTransformer t) {
	Graphics2D g2 = (Graphics2D)g;
	// Draw the decorated path first
	super.draw(g2, t);
        
        if((isDecorationOn())&&(decoration != null)) {
            // Apply the transformation to the path before the decoration is drawn
            IlvTransformer pt = getTransformer();
            // The new shape is computed to take the transformation into account
            AffineTransform at = new AffineTransform();
            // The argument order maps x11, x21, x12, x22, x0, y0 onto the AffineTransform matrix,
            // so the decoration sees the path with the object's own transformer applied. The view
            // transformer t is passed separately.
            if(!pt.isIdentity())
                at.setTransform(pt.getx11(), pt.getx21(), pt.getx12(), 
			    pt.getx22(), pt.getx0(), pt.gety0());
            Shape tpath = at.createTransformedShape(getShape());
            Paint oldGPaint = g2.getPaint();
            // Set the appropriate paint (fill or stroke)
            if(getStrokePaint() != null)
                g2.setPaint(getStrokePaint());
            else if(getFillPaint() != null)
                g2.setPaint(getFillPaint());
	    decoration.draw(g2, tpath, t);
            // reset the initial paint
            g2.setPaint(oldGPaint);
        }
    }

    public boolean contains(IlvPoint p, IlvPoint epsilon, IlvTransformer t) {
	boolean c = false;
        // Check the path itself only if it is filled or stroked
        if(isFillOn()||isStrokeOn())
            c = super.contains(p, epsilon, t);

	if((isDecorationOn())&&(decoration != null)&&(!c)) {
            // check if the pathDecoration contains the point
            IlvTransformer pt = getTransformer();
            Shape shape = getShape();
            // The new shape is computed to take the transformation into account
            AffineTransform at = new AffineTransform();
            if(!pt.isIdentity()) {
                at.setTransform(pt.getx11(), pt.getx21(), pt.getx12(), 
                                pt.getx22(), pt.getx0(), pt.gety0());
                shape = at.createTransformedShape(shape);
            }
            Point2D.Float pte = new Point2D.Float(p.x,p.y);
            // First test if this point is in the bounding box of this object
            if(!boundingBox().inside(p.x,p.y))
                return false;
            // If the filled shape does not contain the point, test the
            // outline stroked with the decoration width
            if((isFillOn()||isContainsWhenNotFilled()) && shape.contains(pte))
                return true;
            else
                return new BasicStroke(decoration.equivalentWidth(t)).createStrokedShape(shape).contains(pte);
	}
	return c;
    }

    public IlvGraphic copy() {
	return new IlvDecoratedPath(this);
    }

    public IlvRect boundingBox(IlvTransformer t) {
	if(getDecoration() == null)
            return super.boundingBox(t);
        else {
            IlvTransformer pt = getTransformer();
                // the bounding box is computed on the transformed shape
            Shape transpath = null;
            // The new shape is computed to take the transformation into account
            if(!pt.isIdentity()) {
                AffineTransform at = new AffineTransform();
                at.setTransform(pt.getx11(), pt.getx21(), pt.getx12(), 
                                pt.getx22(), pt.getx0(), pt.gety0());
                transpath = at.createTransformedShape(getShape());
            } else
                transpath = getShape();
            IlvRect bbox = new IlvRect();
            Rectangle r = transpath.getBounds();
            // The bounds are widened on every side by the decoration width. For example, bounds
            // (0, 0, 100, 50) with width 3 give (-3, -3, 106, 56). getBounds rounds outward to
            // integers.
            float width = decoration.equivalentWidth(t);

            // Add the equivalent width of the decoration to every 
            //orientation of the shape bounding box.
            bbox.x = (float)r.getX() - width;
            bbox.y = (float)r.getY() - width;
            bbox.width = (float)r.getWidth() + 2*width;
            bbox.height = (float)r.getHeight() + 2*width;

            if(t != null && !t.isIdentity())	
                t.boundingBox(bbox, false);
            return bbox;
	}
    }

    /**
     * This always returns false, so makeSelection-style callers treat a decorated path as
     * unzoomable.
     */
    public boolean zoomable() {
        // The decoration is not zoomable, and the selection indicators
        // will be placed according to the location of the decoration
	return false;
    }
  

    private void drawShapeOutline(Graphics g, IlvTransformer t) {
        Graphics2D g2 = (Graphics2D)g;
        // Save the Graphics transformation
        AffineTransform gt = g2.getTransform();
        IlvTransformer pt = getTransformer();
        if((t != null) && !t.isIdentity()) {
            // compose with the view transformer
            pt.compose(t);
        }

        AffineTransform at = new AffineTransform();
        if(!pt.isIdentity())
            at.setTransform(pt.getx11(), pt.getx21(), pt.getx12(), 
                            pt.getx22(), pt.getx0(), pt.gety0());
        g2.transform(at);
        g2.setPaint(Color.red);
        g2.setStroke(new BasicStroke(1));
        g2.draw(getShape());
        // Reset the initial Graphics transformation
        g2.setTransform(gt);
    }

    private void drawBoundingBox(Graphics g, IlvTransformer t) {
        Graphics2D g2 = (Graphics2D)g;
        AffineTransform gt = g2.getTransform();

        IlvRect bbox = boundingBox(t);
        g2.setPaint(Color.blue);
	g2.draw(new Rectangle2D.Float(bbox.x, 
				      bbox.y, 
				      bbox.width, 
				      bbox.height));
        // Reset the initial Graphics transformation
        g2.setTransform(gt);
    }
}
