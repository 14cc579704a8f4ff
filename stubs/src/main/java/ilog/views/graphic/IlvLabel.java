/*
 * Stand-in for the graphics framework's IlvLabel: a line of text of fixed size (it does not
 * zoom), centred on a point. It holds only the members the maps library calls, and those needed
 * for them to work.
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
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class IlvLabel extends IlvGraphic {

    static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

    private final IlvPoint point = new IlvPoint();
    private String label;
    private Font font = DEFAULT_FONT;
    private Color foreground = Color.black;
    private boolean antialiasing;

    /** Creates a label centred on a copy of the point. */
    public IlvLabel(IlvPoint point, String label) {
        this.point.setLocation(point);
        this.label = label;
    }

    /** Copy constructor. */
    public IlvLabel(IlvLabel source) {
        super(source);
        point.setLocation(source.point);
        label = source.label;
        font = source.font;
        foreground = source.foreground;
        antialiasing = source.antialiasing;
    }

    /** Reads the label that write(IlvOutputStream) wrote. */
    public IlvLabel(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        point.setLocation(stream.readPoint("point"));
        label = stream.readString("label");
        font = GraphicSupport.readFont(stream, DEFAULT_FONT);
        foreground = GraphicSupport.readColor(stream, "foreground", Color.black);
        antialiasing = GraphicSupport.readBoolean(stream, "antialiasing", false);
    }

    public IlvGraphic copy() {
        return new IlvLabel(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("point", point);
        stream.write("label", label);
        GraphicSupport.writeFont(stream, font);
        stream.write("foreground", foreground);
        stream.write("antialiasing", antialiasing);
    }

    public void setFont(Font font) {
        this.font = font == null ? DEFAULT_FONT : font;
    }

    public void setForeground(Color color) {
        foreground = color;
    }

    public void setAntialiasing(boolean on) {
        antialiasing = on;
    }

    /** A label keeps its size when zoomed. */
    public boolean zoomable() {
        return false;
    }

    public void draw(Graphics g, IlvTransformer t) {
        if (label == null || label.length() == 0)
            return;
        Graphics2D g2 = (Graphics2D) g;
        Object oldAa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object oldText = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        GraphicSupport.setAntialiasing(g2, antialiasing);
        IlvRect r = boundingBox(t);
        Rectangle2D b = GraphicSupport.textBounds(font, label, antialiasing);
        if (foreground != null)
            g2.setColor(foreground);
        g2.setFont(font);
        g2.drawString(label, r.x, (float) (r.y - b.getY()));
        if (oldAa != null)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
        if (oldText != null)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldText);
    }

    /** The box of the text, centred on the point seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvPoint p = GraphicSupport.apply(point, t);
        Rectangle2D b = GraphicSupport.textBounds(font, label, antialiasing);
        float w = (float) b.getWidth(), h = (float) b.getHeight();
        return new IlvRect(p.x - w / 2, p.y - h / 2, w, h);
    }

    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        return boundingBox(t).inside(tp.x, tp.y);
    }

    /** Moves the point by t; the text keeps its size and stays level. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            t.apply(point);
    }
}
