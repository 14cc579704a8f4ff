/*
 * Stand-in for the graphics framework's IlvText: a line of text that zooms like the rest of the
 * drawing (its font size is in manager units), its baseline starting at a point. It holds only
 * the members the maps library calls, and those needed for them to work.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class IlvText extends IlvGraphic {

    private final IlvPoint point = new IlvPoint();
    private String text;
    private Font font = IlvLabel.DEFAULT_FONT;
    private Color foreground = Color.black;

    /** Creates a text whose baseline starts at a copy of the point. */
    public IlvText(IlvPoint point, String text) {
        this.point.setLocation(point);
        this.text = text;
    }

    /** Copy constructor. */
    public IlvText(IlvText source) {
        super(source);
        point.setLocation(source.point);
        text = source.text;
        font = source.font;
        foreground = source.foreground;
    }

    /** Reads the text that write(IlvOutputStream) wrote. */
    public IlvText(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        point.setLocation(stream.readPoint("point"));
        text = stream.readString("text");
        font = GraphicSupport.readFont(stream, IlvLabel.DEFAULT_FONT);
        foreground = GraphicSupport.readColor(stream, "foreground", Color.black);
    }

    public IlvGraphic copy() {
        return new IlvText(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("point", point);
        stream.write("text", text);
        GraphicSupport.writeFont(stream, font);
        stream.write("foreground", foreground);
    }

    /** Sets the font; its size is in manager units. */
    public void setFont(Font font) {
        this.font = font == null ? IlvLabel.DEFAULT_FONT : font;
    }

    public void draw(Graphics g, IlvTransformer t) {
        if (text == null || text.length() == 0)
            return;
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform at = GraphicSupport.toAffine(t);
        at.translate(point.x, point.y);
        if (foreground != null)
            g2.setColor(foreground);
        g2.fill(at.createTransformedShape(GraphicSupport.textOutline(font, text, true)));
    }

    /** The box of the text (ascent to descent, advance wide) seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        Rectangle2D b = GraphicSupport.textBounds(font, text, true);
        IlvRect r = new IlvRect((float) (point.x + b.getX()), (float) (point.y + b.getY()),
                                (float) b.getWidth(), (float) b.getHeight());
        if (t != null)
            t.boundingBox(r, false);
        return r;
    }

    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        return boundingBox(t).inside(tp.x, tp.y);
    }

    /** Moves the start of the baseline by t. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            t.apply(point);
    }
}
