/*
 * Stand-in for the graphics framework's IlvZoomableLabel: a line of text that zooms like the
 * rest of the drawing (its font size is in manager units), centred on a point, and that can be
 * rotated or scaled by applyTransform. It holds only the members the maps library calls, and
 * those needed for them to work.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class IlvZoomableLabel extends IlvGraphic {

    private String label;
    /** Places the text, centred on (0, 0), in manager coordinates. */
    private IlvTransformer transformer;
    private Font font = IlvLabel.DEFAULT_FONT;
    private Paint fillPaint = Color.black;
    private boolean fillOn;
    private boolean antialiasing;

    /**
     * Creates a label centred on the point.
     * @param point the centre, in manager coordinates.
     * @param label the text.
     * @param fillOn true to fill the glyphs, false to draw only their outlines.
     */
    public IlvZoomableLabel(IlvPoint point, String label, boolean fillOn) {
        this.label = label;
        this.fillOn = fillOn;
        transformer = new IlvTransformer(1, 0, 0, 1, point.x, point.y);
    }

    /** Copy constructor. */
    public IlvZoomableLabel(IlvZoomableLabel source) {
        super(source);
        label = source.label;
        transformer = new IlvTransformer(source.transformer);
        font = source.font;
        fillPaint = source.fillPaint;
        fillOn = source.fillOn;
        antialiasing = source.antialiasing;
    }

    /** Reads the label that write(IlvOutputStream) wrote. */
    public IlvZoomableLabel(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        label = stream.readString("label");
        transformer = stream.readTransformer("transformer");
        font = GraphicSupport.readFont(stream, IlvLabel.DEFAULT_FONT);
        fillPaint = GraphicSupport.readPaint(stream, "fillPaint", Color.black);
        fillOn = GraphicSupport.readBoolean(stream, "fillOn", true);
        antialiasing = GraphicSupport.readBoolean(stream, "antialiasing", false);
    }

    public IlvGraphic copy() {
        return new IlvZoomableLabel(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("label", label);
        stream.write("transformer", transformer);
        GraphicSupport.writeFont(stream, font);
        GraphicSupport.writePaint(stream, "fillPaint", fillPaint);
        stream.write("fillOn", fillOn);
        stream.write("antialiasing", antialiasing);
    }

    public void setFont(Font font) {
        this.font = font == null ? IlvLabel.DEFAULT_FONT : font;
    }

    /** Sets the paint of the glyphs (filled or outlined). */
    public void setFillPaint(Paint paint) {
        fillPaint = paint;
    }

    public void setAntialiasing(boolean on) {
        antialiasing = on;
    }

    /** The text outline, in the coordinates seen through t. */
    private Shape viewShape(IlvTransformer t) {
        Shape outline = GraphicSupport.textOutline(font, label, antialiasing);
        Rectangle2D b = GraphicSupport.textBounds(font, label, antialiasing);
        IlvTransformer all = new IlvTransformer(transformer);
        if (t != null)
            all.compose(t);
        AffineTransform at = GraphicSupport.toAffine(all);
        at.translate(-b.getCenterX(), -b.getCenterY());
        return at.createTransformedShape(outline);
    }

    public void draw(Graphics g, IlvTransformer t) {
        if (label == null || label.length() == 0 || fillPaint == null)
            return;
        Graphics2D g2 = (Graphics2D) g;
        Object old = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        GraphicSupport.setAntialiasing(g2, antialiasing);
        g2.setPaint(fillPaint);
        Shape s = viewShape(t);
        if (fillOn)
            g2.fill(s);
        else {
            java.awt.Stroke oldStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(0));
            g2.draw(s);
            g2.setStroke(oldStroke);
        }
        if (old != null)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
    }

    /** The box of the text seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        Rectangle2D b = GraphicSupport.textBounds(font, label, antialiasing);
        IlvRect r = new IlvRect((float) -b.getWidth() / 2, (float) -b.getHeight() / 2,
                                (float) b.getWidth(), (float) b.getHeight());
        IlvTransformer all = new IlvTransformer(transformer);
        if (t != null)
            all.compose(t);
        all.boundingBox(r, false);
        return r;
    }

    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        return boundingBox(t).inside(tp.x, tp.y);
    }

    /** Transforms the text (it may be moved, scaled or rotated). */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            transformer.compose(t);
    }
}
