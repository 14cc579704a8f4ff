package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvScaleController;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;

import java.awt.Color;

/**
 * Makes the line styles of the MIF <code>PEN (width, pattern, color)</code>
 * clauses.
 * <p>
 * A pen width from 1 to 7 is a number of pixels; a width over 10 is a size in
 * tenths of a point, plus 10 (11 is 0.1 point, 20 is one point). The pattern 1
 * is the invisible pen, 2 the solid pen, and the higher patterns are dashed
 * and dotted lines. The color is a 24-bit RGB value.
 */
public class IlvMIFPenFactory {

    /**
     * Dash arrays, in pixels for a pen one pixel wide, used for the patterns
     * from 3 on; patterns past the end of the table go round it again.
     */
    private static final float[][] dashes = new float[][] {
        { 1f, 1f },             // 3  fine dots
        { 1f, 2f },             // 4  dots
        { 2f, 2f },             // 5  short dashes
        { 4f, 2f },             // 6  dashes
        { 6f, 3f },             // 7  long dashes
        { 9f, 3f },             // 8  longer dashes
        { 12f, 4f },            // 9  very long dashes
        { 6f, 2f, 1f, 2f },     // 10 dash dot
        { 9f, 3f, 1f, 3f },     // 11 long dash dot
        { 6f, 2f, 1f, 2f, 1f, 2f }, // 12 dash dot dot
        { 2f, 4f },             // 13 sparse short dashes
        { 4f, 4f }              // 14 even dashes
    };

    /**
     * Multiplies every pen width, and only the width; the dash lengths do not use it.
     */
    private float pixelWidth;

    /**
     * Creates a pen factory.
     * @param pixelWidth The line width given to a pen one pixel wide; the
     * widths of the pens are multiplied by this value.
     */
    public IlvMIFPenFactory(float pixelWidth) {
        this.pixelWidth = pixelWidth;
    }

    /**
     * Returns the width in pixels of a MIF pen width.
     * @param width The MIF pen width.
     * @return The width in pixels.
     */
    protected float toPixels(int width) {
        if (width > 10) {
            // tenths of a point; a point is 1/72 inch
            float points = (width - 10) / 10f;
            // A width of 20 is one point, 25.4 / 72 = 0.353 mm; on a screen whose pixels are 0.25
            // mm this gives about 1.41 pixels.
            return (float) (points * 25.4 / 72.0 / IlvScaleController.GetScreenPixelSizeMM());
        }
        // Widths 8 to 10 also land here and are taken as pixels; a negative width gives 0.
        return Math.max(width, 0);
    }

    /**
     * Returns the line style of a MIF pen.
     * @param width The width of the pen: pixels up to 7, tenths of a point
     * plus 10 over 10.
     * @param pattern The pattern of the pen: 1 for none, 2 for solid, higher
     * for dashed lines.
     * @param rgb The color of the pen as a 24-bit RGB value.
     * @return The line style, or <code>null</code> for the invisible pen
     * (pattern 1), meaning that no line is drawn.
     */
    public IlvMapLineRenderingStyle getLineStyle(int width, int pattern, int rgb) {
        if (pattern == 1)
            return null;
        float pixels = toPixels(width);
        IlvMapLineRenderingStyle style = new IlvMapLineRenderingStyle();
        // Only the low 24 bits are read as the color, and the color is opaque.
        style.setForeground(new Color(rgb & 0xFFFFFF));
        // pen sizes are screen sizes: they do not change with the zoom
        style.setLineWidthZoomed(false);
        style.setLineWidth(pixels * pixelWidth);
        if (pattern > 2) {
            // Patterns past 14 wrap around the table: 15 gives (15 - 3) % 12 = 0, the fine dots
            // again. Patterns 2 and below, other than 1, stay solid.
            float[] base = dashes[(pattern - 3) % dashes.length];
            // Dashes grow with the pen, but never below their one-pixel size, so a zero-width pen
            // still shows gaps. Pattern 6 with width 3 gives { 12, 6 }.
            float unit = Math.max(pixels, 1f);
            float[] dash = new float[base.length];
            for (int i = 0; i < base.length; i++)
                dash[i] = base[i] * unit;
            style.setLineStyle(dash);
        }
        return style;
    }
}
