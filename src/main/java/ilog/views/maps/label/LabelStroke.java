package ilog.views.maps.label;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A stroke that lays a text along a path: stroking a path gives the outlines of the
 * letters of the text, each one centred on the path at its place along it and turned
 * with it. The text starts at the start of the path; letters that do not fit on the
 * path are left out.
 * <p>
 * With an offset, the baseline of the text runs at that distance from the path: on
 * the left of the path (above it for a path going right) for a positive offset, on
 * the right for a negative one.
 */
class LabelStroke implements Stroke
{
    /**
     * Shared and fixed, so every stroke measures texts the same way.
     */
    private static final FontRenderContext FRC =
        new FontRenderContext(null, true, true);
    /**
     * Curves are flattened into straight segments at most one unit away from them.
     */
    private static final double FLATNESS = 1.0;

    private String text;
    private Font font;
    private boolean stretchToFit;
    private float spacing;

    /**
     * Creates a label stroke.
     * @param text the text laid along the paths.
     * @param font the font of the text.
     * @param stretchToFit when <code>true</code>, the letters are spread over the
     * whole length of the path.
     * @param spacing extra space between two letters.
     */
    LabelStroke(String text, Font font, boolean stretchToFit, float spacing)
    {
        this.text = text;
        this.font = font;
        this.stretchToFit = stretchToFit;
        this.spacing = spacing;
    }

    /**
     * Offset 0 puts the baseline on the path itself.
     */
    public Shape createStrokedShape(Shape shape)
    {
        return createStrokedShape(shape, 0);
    }

    /**
     * Lays the text along a path, its baseline at offset from it.
     * @param shape the path.
     * @param offset the distance between the path and the baseline of the text.
     * @return the outlines of the letters.
     */
    public Shape createStrokedShape(Shape shape, int offset)
    {
        GeneralPath result = new GeneralPath();
        // A null or empty text gives an empty shape, not null.
        if (text == null || text.length() == 0) {
            return result;
        }
        GlyphVector gv = font.createGlyphVector(FRC, text);
        int count = gv.getNumGlyphs();

        // The path as straight segments: x0, y0, x1, y1, and their lengths.
        ArrayList segments = new ArrayList();
        float length = 0;
        float[] coords = new float[6];
        float startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);
             !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            // A moveto starts a new subpath but keeps the running length. Subpaths are thus
            // chained, and the gap between them is not counted.
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = coords[0];
                startY = lastY = coords[1];
                continue;
            }
            float x, y;
            if (type == PathIterator.SEG_CLOSE) {
                x = startX;
                y = startY;
            } else {
                x = coords[0];
                y = coords[1];
            }
            float l = (float) Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
            // Zero-length segments are dropped so that the ratio below never divides by zero.
            if (l > 0) {
                segments.add(new float[] { lastX, lastY, x, y, l });
                length += l;
            }
            lastX = x;
            lastY = y;
        }
        if (segments.isEmpty()) {
            return result;
        }

        float textWidth = (float) gv.getLogicalBounds().getWidth() + spacing * (count - 1);
        // With a 200-long path and a 100-wide text, the factor is 2. Only letter positions are
        // scaled: a letter keeps its size.
        float factor = (stretchToFit && textWidth > 0) ? length / textWidth : 1;

        int segment = 0;
        float segmentStart = 0;
        for (int i = 0; i < count; i++) {
            Point2D position = gv.getGlyphPosition(i);
            float advance = gv.getGlyphMetrics(i).getAdvance();
            float middle = ((float) position.getX() + spacing * i) * factor + advance / 2;
            // The middles grow from letter to letter, so the first letter past the end stops the
            // loop.
            if (middle > length) {
                break;
            }
            // The segments are walked forward only, since the letters come in order.
            float[] s = (float[]) segments.get(segment);
            // The last segment is never passed, so the index stays in the list.
            while (middle > segmentStart + s[4] && segment < segments.size() - 1) {
                segmentStart += s[4];
                s = (float[]) segments.get(++segment);
            }
            float ratio = (middle - segmentStart) / s[4];
            float px = s[0] + ratio * (s[2] - s[0]);
            float py = s[1] + ratio * (s[3] - s[1]);
            double angle = Math.atan2(s[3] - s[1], s[2] - s[0]);

            Shape glyph = gv.getGlyphOutline(i);
            AffineTransform t = new AffineTransform();
            t.translate(px, py);
            t.rotate(angle);
            // The transforms apply in reverse order. The letter's middle on the baseline goes to
            // the origin, is raised by offset, turned to the segment, then moved to (px, py). For
            // a path going right, with y growing downward, a positive offset puts the text above
            // the path.
            t.translate(-position.getX() - advance / 2, -position.getY() - offset);
            result.append(t.createTransformedShape(glyph), false);
        }
        return result;
    }
}
