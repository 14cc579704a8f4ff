package ilog.views.maps.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.IlvUnresizeableDrawSelection;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

/**
 * <code>IlvAnchoredLabel</code> is the class which describes a two-part label.
 * The first part is a reference object that is an instance of the class
 * IlvGraphic. In practice, the reference object is a small graphic shape
 * which indicates the position of the label.
 * The second part, which is optional, is the text of the label, encoded
 * as a <code>IlvMapLabel</code> object.
 * By default, the reference point is the center of the reference object,
 * and a line is drawn between the reference point and the nearest edge
 * of the label.
 * You can set the reference point to another place by using the 
 * <code>setReferencePoint</code> method.
 */
public class IlvAnchoredLabel extends IlvGraphic
{
    private IlvMapLabel label;
    /**
     * Property key under which each contained label stores a back reference to this object.
     * GetAnchoredLabel reads it, so every constructor that sets the label also sets this property.
     */
    private static final String LABELER_PARENT_KEY = "__IlvLabelerParent";

    private Color lineColor;

    /**
     * One transformer is reused by every moveLabel call. The apply callback reads its values when
     * it runs, so setValues must come before the callback is handed to the bag.
     */
    private IlvTransformer moveTransformer = new IlvTransformer();

    private boolean lineVisible = true;

    private IlvGraphic reference;
    private IlvPoint referencePoint;

    /**
     * Constructs an <code>IlvAnchoredLabel</code> with a reference object
     * and possibly with a text label.
     * 
     * @param reference The reference object.
     * @param label     The text of the label, which can be
     *                  <code>null</code>.
     */
    public IlvAnchoredLabel(IlvGraphic reference, IlvMapLabel label) {
        lineColor = Color.black;
        if(reference == null)
            throw new IllegalArgumentException("reference cannot be null");
        this.reference = reference;
        this.label             = label;
        if(this.label != null)
            this.label.setProperty(LABELER_PARENT_KEY, this);
    }

    /**
     * Constructs an <code>IlvAnchoredLabel</code> from an IlvInputStream.
     * @param is The input stream.
     */
    public IlvAnchoredLabel(IlvInputStream is)
        throws IlvReadFileException {

        super(is);
        lineColor = Color.black;
        // Unlike the optional fields below, a missing reference field is not caught, so a stream
        // without it fails to load. Missing label, referencePoint and lineVisible fall back to
        // null, null and true.
        this.reference = (IlvGraphic)is.readPersistentObject("reference");
        try {
            this.label = (IlvMapLabel)is.readPersistentObject("label");
        }
        catch(IlvFieldNotFoundException see) {
            this.label = null;
        }
        // Replaces the black default set above with the stored color.
        lineColor = is.readColor("lineColor");
        try {
            this.referencePoint = is.readPoint("referencePoint");
        }
        catch(IlvFieldNotFoundException see) {
            this.referencePoint = null;
        }
        // Set after reading so the loaded label points back to this object, not to whatever object
        // wrote it.
        if(this.label != null)
            this.label.setProperty(LABELER_PARENT_KEY, this);
        try {
            lineVisible = is.readBoolean("lineVisible");
        } catch(IlvFieldNotFoundException see) {
            lineVisible = true;
        }
    }

    /**
     * Constructs and returns a copy of the specified <code>IlvAnchoredLabel</code>.
     * @param source The label being copied.
     */
    public IlvAnchoredLabel(IlvAnchoredLabel source) {
        super(source);
        lineColor = Color.black;
        // The reference is copied with copy() and the label with its copy constructor, so the two
        // objects share neither.
        this.reference = source.reference.copy();
        if(source.label != null)
            this.label = new IlvMapLabel(source.label);
        lineColor = source.lineColor;
        if(source.referencePoint != null)
            this.referencePoint = new IlvPoint(source.referencePoint);
        // Done after the copy so the new label names this object as parent rather than the source.
        if(this.label != null)
            this.label.setProperty(LABELER_PARENT_KEY, this);
        lineVisible = source.lineVisible;
    }
    
    // ---------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------
    /**
     * Write this object on an output stream.
     * @param os The output stream.
     */
    public void write(IlvOutputStream os)
         throws IOException {
         super.write(os);
         os.write("reference", reference);
         // Null fields are skipped, which matches the field-not-found fallbacks in the stream
         // constructor.
         if (label != null)
             os.write("label", label);
         os.write("lineColor", lineColor);
         if (referencePoint != null)
             os.write("referencePoint", referencePoint);
         os.write("lineVisible", lineVisible);
    }

    /**
     * Returns the anchored label that contains the specified map label.
     * @param label The map label.
     */
    public static IlvAnchoredLabel GetAnchoredLabel(IlvMapLabel label) {
        // Only labels that were passed to an IlvAnchoredLabel constructor carry this property.
        return (IlvAnchoredLabel)label.getProperty(LABELER_PARENT_KEY);
    }

    /**
     * Returns the reference point for this anchored label.
     * The reference point is the location at which the label is anchored.
     * The default value is the center of the reference object.
     * @see #setReferencePoint
     */
    public IlvPoint getReferencePoint() {
        // The default is the center of the reference bounds; for example, a bbox of (10, 20, 40,
        // 10) gives (30, 25).
        if(referencePoint == null) {
            final IlvRect bbox = reference.boundingBox();
            return new IlvPoint(bbox.x + bbox.width / 2.0f,
                                bbox.y + bbox.height / 2.0f);
        } else {
            // A copy is returned so that callers such as drawLine can transform it without moving
            // the stored point.
            return new IlvPoint(referencePoint);
        }
    }

    /**
     * Modifies the reference point for this anchored label.
     * The reference point is the location at which the label is anchored.
     * The default value is the center of the reference object.
     * @see #getReferencePoint
     */
    public void setReferencePoint(IlvPoint referencePoint) {
        // Stored as given, not copied. Null restores the center-of-reference default.
        this.referencePoint = referencePoint;
    }

    /**
     * Returns the <code>IlvGraphic</code> object which represents the reference
     * of this anchored label object.
     */
    public IlvGraphic getReference() {
        return reference;
    }

    /**
     * Modifies the reference object of this anchored label.
     * @param reference The new reference object, which cannot be null.
     */
    public void setReference(IlvGraphic reference) {
        if(reference == null)
            throw new IllegalArgumentException("reference cannot be null");
        this.reference = reference;
    }

    /**
     * Returns the <code>IlvMapLabel</code> object which contains the label text
     * of the anchored label.
     * May be null.
     */
    public IlvMapLabel getLabel() {
        return label;
    }
    
    /**
     * Returns the sum of the bounding box of the <code>IlvGraphic</code>
     * object representing the reference and of the underlying
     * <code>IlvMapLabel</code> object, if it is not null.
     */
    public IlvRect boundingBox(IlvTransformer v) {
        IlvRect bbox = reference.boundingBox(v);
        if(label != null)
            bbox.add(label.boundingBox(v));
        return bbox;
    }

    /**
     * Draws this anchored label object in a Graphics.
     * The line, the reference object and the label are drawn in turn.
     * @param g The Graphics in which the object will be drawn.
     * @param v The Transformer to apply.
     */
    public void draw(Graphics g, IlvTransformer v) {
        Color oldColor = g.getColor();

        // The line is drawn first so the reference and the label paint over its ends.
        if(lineVisible)
            drawLine(g, v);

        reference.draw(g, v);
        // Restored before the label is drawn so the label starts with the caller's color, not
        // lineColor.
        g.setColor(oldColor);
        if(label != null)
            label.draw(g, v);
    }

    /**
     * Applies a transformation to the <code>IlvAnchoredLabel</code> object.
     * The transformation is applied to the points describing the reference object
     * and the label object of this anchored label.
     * @param v The Transformer to apply.
     */
    public void applyTransform(IlvTransformer v) {
        // The identity transformer is skipped, so no work is done for a no-op transform.
        if(v != null && !v.isIdentity()) {
            reference.applyTransform(v);
            if(label != null)
                label.applyTransform(v);
            if(referencePoint != null) {
                referencePoint = new IlvPoint(referencePoint);
                v.apply(referencePoint);
            }
        }
    }

    /**
     * Returns whether this anchored label object is zoomable.
     * The object is considered as zoomable if the underlying reference object
     * is zoomable.
     */
    public boolean zoomable() {
        return reference.zoomable();
    }

    /**
     * Returns a copy of this anchored label object.
     */
    public IlvGraphic copy() {
        return new IlvAnchoredLabel(this);
    }

    /**
     * Moves the label of this anchored label independently from the reference.
     * @param p The new location of the top-left corner of the label.
     */
    public void moveLabel(IlvPoint p) {
        final IlvGraphicBag graphicBag = getGraphicBag();
        final IlvMapLabel label = getLabel();
        if(label == null)
            return;

        // The offset is taken from the untransformed bounds, so p is in object coordinates. For
        // example, a label at (5, 5) moved to p = (8, 2) is translated by (3, -3).
        IlvRect rect = label.boundingBox(null);
        double deltax = p.x - rect.x;
        double deltay = p.y - rect.y;
        moveTransformer.setValues(1, 0, 0, 1, deltax, deltay);

        // Outside a bag the label is changed directly. Inside a bag, the change goes through
        // applyToObject so the bag sees it.
        if(graphicBag == null)
            label.applyTransform(moveTransformer);
        else
            graphicBag.applyToObject(this, new IlvApplyObject() {
                    public void apply(IlvGraphic g, Object param) {
                        label.applyTransform(moveTransformer);
                    }
                },
                p, false);
    }

    /**
     * Modifies the offset of the label object of this anchored label.
     * @param xoffset The new offset on the x axis of the label.
     * @param yoffset The new offset on the y axis of the label.
     */
    public void setLabelOffset(final float xoffset, final float yoffset) {
        final IlvMapLabel label = getLabel();
        if(label == null)
            return;

        IlvGraphicBag graphicBag = getGraphicBag();
        // Same bag rule as moveLabel: only change the label directly when the object is not in a
        // bag.
        if(graphicBag == null) {
            label.setOffset(xoffset, yoffset);
        } else {
            graphicBag.applyToObject(this, new IlvApplyObject() {
                    public void apply(IlvGraphic g, Object param) {
                        label.setOffset(xoffset, yoffset);
                    }
                }, null, false);
        }
    }

    /**
     * Draws the line from the reference point to the nearest edge or
     * corner of the label bounding box.
     */
    protected void drawLine(Graphics g, IlvTransformer v) {
        final IlvMapLabel label = getLabel();
        if(label == null)
            return;

        IlvPoint rfPoint = getReferencePoint();
        // The reference point is brought into view coordinates to match label.boundingBox(v).
        if(v != null && !v.isIdentity())
            v.apply(rfPoint);
        float x = rfPoint.x;
        float y = rfPoint.y;
        IlvRect bbox = label.boundingBox(v);
        float left = bbox.x;
        float top = bbox.y;
        float right = left + bbox.width;
        float bottom = top + bbox.height;
        float x2, y2;
        // The point lies strictly within the label's horizontal span, so a vertical line goes to
        // the top or bottom edge. A point inside the box draws nothing. Because the tests are
        // strict, a point exactly on a side falls through to the corner search.
        if((x > left) && (x < right)) {
            x2 = x;
            if(y < top)
                y2 = top;
            else if(y > bottom)
                y2 = bottom;
            else
                return;
        } else if((y > top) && (y < bottom)) {
            y2 = y;
            if(x < left)
                x2 = left;
            else if(x > right)
                x2 = right;
            else
                return;
        } else {
            // This is the diagonal case: pick the nearest of the four corners by squared distance.
            // Ties keep the earlier corner in the order top-left, top-right, bottom-right,
            // bottom-left. For example, point (0, 0) with box (10, 10)-(20, 20) picks the top-left
            // corner.
            x2 = left;
            y2 = top;
            float dmin = (x2 - x)*(x2 - x)+(y2 - y)*(y2 - y);
            float d;

            d = (right - x)*(right - x)+(top - y)*(top - y);
            if(d < dmin) {
                dmin = d;
                x2 = right;
                y2 = top;
            }

            d = (right - x)*(right - x)+(bottom - y)*(bottom - y);
            if(d < dmin) {
                dmin = d;
                x2 = right;
                y2 = bottom;
            }

            d = (left - x)*(left - x)+(bottom - y)*(bottom - y);
            if(d < dmin) {
                dmin = d;
                x2 = left;
                y2 = bottom;
            }
        }
        g.setColor(lineColor);
        // Coordinates are truncated to int, so the line may end up to one pixel short of the edge.
        g.drawLine((int)rfPoint.x, (int)rfPoint.y, (int)x2, (int)y2);
    }

    public IlvSelection makeSelection() {
        // Non-zoomable objects get a selection without resize handles.
        if(zoomable())
            return super.makeSelection();
        else
            return new IlvUnresizeableDrawSelection(this);
    }

    /**
     * Sets the color used for drawing the line between the label
     * and its reference. 
     * @param c The color of the line.
     */
    public void setLineColor(Color c) {
        lineColor = c;
    }

    /**
     * Returns the color used for drawing the line between the
     * label and its reference.
     * @return The color of the line.
     */
    public Color getLineColor() {
        return lineColor;
    }

    /**
     * Sets whether to display the line between the label
     * and its reference.
     * @param b Whether to display the line between the
     * label and its reference.
     */
    public void setLineVisible(boolean b) {
        lineVisible = b;
    }

    /**
     * Returns whether to display the line between the label
     * and its reference.
     * @return Whether to display the line between the label
     * and its reference.
     */
    public boolean isLineVisible() {
        return lineVisible;
    }
}
