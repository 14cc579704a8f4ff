package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;

/**
 * The <code>IlvClippedPathDecoration</code> abstract class decorates an
 * <code>IlvDecoratedPath</code> object.
 * It is an abstract class which handles a scheme for clipping the path
 * which contains the decoration. When the Graphics has a clipping
 * rectangle, the decoration is only drawn on the parts of the path
 * that hit the clip.
 */
public abstract class IlvClippedPathDecoration implements IlvPathDecoration
{
    /**
     * Flatness is passed to getPathIterator, so only MOVETO, LINETO and CLOSE segments reach the
     * decoration.
     */
    private float flatness;

    /**
     * Constructor with the flatness.
     */
    public IlvClippedPathDecoration(float flatness) {
	this.flatness = flatness;
    }

    /**
     * Constructor from an <code>IlvInputStream</code>.
     */
    public IlvClippedPathDecoration(IlvInputStream is)
	throws IlvReadFileException {
	flatness = is.readFloat("flatness");
    }

    public void write(IlvOutputStream os)
	throws IOException {
	os.write("flatness", flatness);
    }

    /**
     * Returns the flatness.
     */
    public float getFlatness() {
	return flatness;
    }

    /**
     * Uses the scheme defined in this object to decorate the path with
     * a clipping.
     */
    public final void draw(Graphics2D g, Shape path,IlvTransformer t) {
	// This method is final. Subclasses customize drawing through the abstract draw that receives
	// each visible subpath and its starting length.
	drawClippedPath(this, g, path, t);
    }

    /**
     * Iterates on the flattened path and groups consecutive segments
     * that hit the clipping area of the Graphics into subpaths.
     * Each subpath is decorated using the <code>draw()</code> method,
     * with the length of the path preceding it.
     */
    static final void drawClippedPath(IlvClippedPathDecoration pd, 
				      Graphics2D g, Shape path,
				      IlvTransformer t) {

	PathIterator iter = path.getPathIterator(null,
						 pd.getFlatness());
	boolean subPathStarted = false;
	float xInit = 0.0f, yInit = 0.0f;
	float xOrig = 0.0f, yOrig = 0.0f;
	float xNew = 0.0f, yNew = 0.0f;
	float length = 0.0f;
	float subPathLength = 0.0f;
	float segmentLength = 0.0f;
	GeneralPath subPath = null;
	// Without a clip, every segment counts as visible.
	boolean isClipSet = g.getClipBounds() != null;

	float[] coords = new float[6];
	while(!iter.isDone()) {
	    switch(iter.currentSegment(coords)) {
	    case PathIterator.SEG_CUBICTO:
		// Not supposed to happen, the path has been flattened
		break;
	    case PathIterator.SEG_LINETO:
		xNew = coords[0];
		yNew = coords[1];

		segmentLength = visibleSegmentLength(pd, g, xOrig, yOrig, 
						     xNew, yNew, 
						     t, isClipSet);
		// The sign of the result encodes visibility. The length always grows by the absolute
		// value, so each subpath gets its true distance along the whole path and the decoration
		// pattern stays continuous across hidden gaps.
		if(segmentLength > 0) {
		    if(subPath == null) {
			subPath = new GeneralPath();
			subPath.moveTo(xOrig, yOrig);
			subPathLength = length;
		    }
		    subPath.lineTo(xNew, yNew);
		    length += segmentLength;
		}
		else {
		    length += -segmentLength;
		    if(subPath != null) {
			pd.draw(g, subPath, subPathLength, t);
			subPath = null;
		    }
		}
		xOrig = xNew;
		yOrig = yNew;
		break;
	    case PathIterator.SEG_MOVETO:
		xOrig = coords[0];
		yOrig = coords[1];

		// A new subpath begins, the decorated subpath in construction ends here
		if(subPath != null) {
		    pd.draw(g, subPath, subPathLength, t);
		    subPath = null;
		}

		if(!subPathStarted) {
		    subPathStarted = true;
		}
		xInit = xOrig;
		yInit = yOrig;
		break;
	    case PathIterator.SEG_QUADTO:
		// Not supposed to happen, the path has been flattened
		break;
	    case PathIterator.SEG_CLOSE:
		// The closing segment runs from the last LINETO end back to the most recent MOVETO point
		// recorded in xInit and yInit.
		segmentLength = visibleSegmentLength(pd, g, xNew, yNew, 
						     xInit, yInit, 
						     t, isClipSet);

		if(segmentLength > 0) {
		    if(subPath == null) {
			subPath = new GeneralPath();

			// The subpath starts at the current point
			subPath.moveTo(xNew, yNew);
			subPathLength = length;
		    }

		    // draw the closing line
		    subPath.lineTo(xInit, yInit);
		    length += segmentLength;
		}
		else {
		    // No segment to draw, add the closing line to the 
		    // approximate length
		    length += -segmentLength;
		    if(subPath != null) {
			pd.draw(g, subPath, subPathLength, t);
			subPath = null;
		    }
		}
		break;
	    }

	    iter.next();
	}

	// If a subpath is in construction, it has to be drawn as it 
	// is the last one of this path
	if(subPath != null) {
	    // Flush the last subpath, which is still open if the path ended while visible.
	    pd.draw(g, subPath, subPathLength, t);
	}
    }

    // Returns the length of the segment if its bounds, expanded by the
    // decoration width, hit the clipping area. Otherwise the length of
    // the segment is returned with a negative sign
    private static float visibleSegmentLength(IlvClippedPathDecoration pd, 
					      Graphics g, 
					      float xOrig, 
					      float yOrig, 
					      float xNew, 
					      float yNew, 
					      IlvTransformer t,
					      boolean clipSet) {

	// The length of the segment is computed. It needs to be 
	// returned even if not visible as it is used to compute the 
	// right offset for the decoration
	float segmentLength = (float)Math.sqrt(((xNew-xOrig)*(xNew-xOrig) + 
					  (yNew-yOrig)*(yNew-yOrig)));
	// If no clip is set, the line is completely visible, it is not
	// necessary to continue
	if(!clipSet) {
	    // The length is positive, so the segment counts as visible.
	    return segmentLength;
	}

	// The equivalent width of the decoration, in the untransformed 
	// coordinates space is computed. 
	float equivalentWidth = pd.equivalentWidth(t) + 1.0f;
	float xDiff = (xNew<xOrig)?xNew:xOrig;
	float yDiff = (yNew<yOrig)?yNew:yOrig;

	// The bounding box is expanded with the decoration width
	float x  = xDiff - equivalentWidth;
	float y  = yDiff - equivalentWidth;
	float width = ((xNew - xOrig)<0)?(xOrig-xNew):(xNew-xOrig);
	width = width + 2*equivalentWidth;
	float height = ((yNew - yOrig)<0)?(yOrig-yNew):(yNew-yOrig);
	height = height + 2*equivalentWidth;

	// transform the rectangle
	IlvRect bbox = new IlvRect(x, y, width, height);
	if(t != null && !t.isIdentity())
	    t.apply(bbox);

	// Tests if it is inside the clip
	if(g.hitClip((int)bbox.x, 
		     (int)bbox.y, 
		     1 + (int)bbox.width, 
		     1 + (int)bbox.height))
	    return segmentLength; // segment visible inside the clip
	else
	    return -segmentLength; // segment outside the clip
    }

    public abstract void draw(Graphics2D g, Shape shape,float length,IlvTransformer t);

    public abstract IlvRect boundingBox(Shape path,
					IlvRect bbox,
					IlvTransformer t);

    public abstract float equivalentWidth(IlvTransformer t);
}
