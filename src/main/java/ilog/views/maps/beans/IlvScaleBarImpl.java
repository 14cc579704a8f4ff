package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.text.DecimalFormat;

/**
 * Holds the state and the drawing logic of a scale bar: the
 * {@link IlvJScaleBar} component forwards its settings here and supplies its
 * size, colors and font metrics.
 * <br>
 * The length of the bar is a round distance (1, 2 or 5 times a power of ten
 * of the far unit) that fits the width available between the margins, or the
 * far limit when one is set; its number of pixels comes from the scale of the
 * view as computed by {@link IlvMapUtil#computeViewScale(IlvManagerView)}.
 */
public class IlvScaleBarImpl {

    /**
     * Inches per meter, the factor used by IlvMapUtil.computeViewScale.
     */
    private static final double INCHES_PER_METER = 39.37007874015748;

    /**
     * Width of the bar used for the preferred size, in pixels.
     */
    private static final int PREFERRED_BAR_LENGTH = 150;

    /**
     * Width of the bar used for the minimum size, in pixels.
     */
    private static final int MINIMUM_BAR_LENGTH = 40;

    /**
     * The view whose scale is displayed; set directly by the component.
     */
    IlvManagerView view;

    /**
     * The listener the component installs on the view; kept here so that it
     * can be removed from the previous view.
     */
    TransformerListener transformerListener;

    private int scaleStyle = IlvJScaleBar.DOUBLE_DASH_SCALE_EVEN;
    private int scaleTextMode = IlvJScaleBar.THREE_LABELS;
    private int marginWidth = 10;
    private int marginHeight = 4;
    private int textSpacing = 2;
    private int scaleHeight = 6;
    private Color alternateScaleColor = Color.white;
    private double farLimit = 0;
    private IlvLinearUnit nearUnit = IlvLinearUnit.METER;
    private IlvLinearUnit farUnit = IlvLinearUnit.KILOMETER;
    private IlvGraphic graphic;

    /**
     * Number of meters represented by one pixel of the view, 0 when unknown.
     */
    private double metersPerPixel;

    /**
     * The distance represented by the bar, in meters.
     */
    private double barDistance;

    /**
     * The length of the bar, in pixels; 0 when there is nothing to draw.
     */
    private int barLength;

    /**
     * At most three decimals, no grouping: 0.5 prints "0.5", 2000 prints "2000".
     */
    private final DecimalFormat numberFormat = new DecimalFormat("0.###");

    /**
     * Creates an implementation with the default settings: a double dashed
     * bar with three labels, meters as near unit and kilometers as far unit.
     */
    public IlvScaleBarImpl() {
    }

    /**
     * Returns the view whose scale is displayed.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Sets the scale style, one of the style constants of
     * {@link IlvJScaleBar}. The text modes <code>UNIQUE_LABEL</code> and
     * <code>THREE_LABELS</code> are also accepted here and set the text mode.
     * @throws IllegalArgumentException if the value is none of them.
     */
    public void setScaleStyle(int mode) {
        // Checked before the range test so these values set the text mode instead of being
        // rejected.
        if (mode == IlvJScaleBar.UNIQUE_LABEL ||
            mode == IlvJScaleBar.THREE_LABELS) {
            setScaleTextMode(mode);
            return;
        }
        // The style constants must run without gaps from SIMPLE_SCALE_CENTER to
        // DOUBLE_SCALE_EMPTY; a value in range that drawBar does not handle draws no bar.
        if (mode < IlvJScaleBar.SIMPLE_SCALE_CENTER ||
            mode > IlvJScaleBar.DOUBLE_SCALE_EMPTY) {
            throw new IllegalArgumentException("bad scale style " + mode);
        }
        scaleStyle = mode;
    }

    public int getScaleStyle() {
        return scaleStyle;
    }

    /**
     * Sets the text mode, <code>UNIQUE_LABEL</code> or
     * <code>THREE_LABELS</code>.
     * @throws IllegalArgumentException if the value is neither.
     */
    public void setScaleTextMode(int mode) {
        if (mode != IlvJScaleBar.UNIQUE_LABEL &&
            mode != IlvJScaleBar.THREE_LABELS) {
            throw new IllegalArgumentException("bad scale text mode " + mode);
        }
        scaleTextMode = mode;
    }

    public int getScaleTextMode() {
        return scaleTextMode;
    }

    public void setMarginWidth(int value) {
        // Negative margins and spacings become 0; the bar height is at least 1.
        marginWidth = Math.max(0, value);
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public void setMarginHeight(int value) {
        marginHeight = Math.max(0, value);
    }

    public int getMarginHeight() {
        return marginHeight;
    }

    public void setTextSpacing(int value) {
        textSpacing = Math.max(0, value);
    }

    public int getTextSpacing() {
        return textSpacing;
    }

    public void setScaleHeight(int value) {
        scaleHeight = Math.max(1, value);
    }

    public int getScaleHeight() {
        return scaleHeight;
    }

    public void setAlternateScaleColor(Color value) {
        // A null color makes drawBar fall back to the background, then white.
        alternateScaleColor = value;
    }

    public Color getAlternateScaleColor() {
        return alternateScaleColor;
    }

    /**
     * Sets the far limit: the distance, in far units, that the bar
     * represents. A value of 0 or less lets the bar choose a round distance
     * that fits its width.
     */
    public void setFarLimit(double farLimit, Dimension size) {
        this.farLimit = farLimit;
        updateLayout(size);
    }

    public double getFarLimit() {
        return farLimit;
    }

    /**
     * Sets the unit of the short distances (those below one far unit).
     * A null unit is ignored.
     */
    public void setNearUnit(IlvLinearUnit nearUnit, Dimension size) {
        if (nearUnit != null) {
            this.nearUnit = nearUnit;
        }
        updateLayout(size);
    }

    public IlvLinearUnit getNearUnit() {
        return nearUnit;
    }

    /**
     * Sets the unit of the bar's round distance and of its far label.
     * A null unit is ignored.
     */
    public void setFarUnit(IlvLinearUnit farUnit, Dimension size) {
        if (farUnit != null) {
            this.farUnit = farUnit;
        }
        updateLayout(size);
    }

    public IlvLinearUnit getFarUnit() {
        return farUnit;
    }

    public void setGraphic(IlvGraphic graphic) {
        this.graphic = graphic;
    }

    public IlvGraphic getGraphic() {
        return graphic;
    }

    /**
     * Called when the component is resized.
     */
    public void setSize(int width, int height, Dimension size) {
        // Only size is used; width and height are ignored.
        updateLayout(size);
    }

    /**
     * Returns the distance represented by the bar, in meters, as computed
     * by the last layout; 0 when the scale is unknown.
     */
    public double getDistance() {
        return barDistance;
    }

    /**
     * Recomputes the distance and the length of the bar from the scale of
     * the view and the given size of the component.
     */
    public void updateLayout(Dimension size) {
        layout(size, null);
    }

    /**
     * Computes the layout; when metrics are given, the bar is shortened
     * until its far label fits the component.
     */
    private void layout(Dimension size, FontMetrics metrics) {
        // Reset first so every early return leaves nothing to draw and a distance of 0.
        barLength = 0;
        barDistance = 0;
        metersPerPixel = 0;
        if (view == null || size == null) {
            return;
        }
        double scale = IlvMapUtil.computeViewScale(view);
        // Rejects 0, negative values, NaN (which fails the comparison) and infinity.
        if (!(scale > 0) || Double.isInfinite(scale)) {
            return;
        }
        // computeViewScale is the meters per pixel times the screen
        // resolution in pixels per meter.
        metersPerPixel = scale / (INCHES_PER_METER * screenResolution());
        // Example: width 170 with margins of 10 leaves 150 pixels.
        int available = size.width - 2 * marginWidth;
        if (available <= 0) {
            return;
        }
        double farMeters = farUnit.getMetersPerUnit();
        if (farLimit > 0) {
            // A far limit fixes the distance whatever the width, so the bar can be longer than the
            // available room.
            barDistance = farUnit.toMeters(farLimit);
            barLength = (int) Math.round(barDistance / metersPerPixel);
            return;
        }
        // The largest 1, 2, 5 x 10^n far units not longer than the room.
        double maxDistance = available * metersPerPixel / farMeters;
        double distance = floorRound(maxDistance);
        while (distance > 0) {
            int length = (int) Math.round(distance * farMeters / metersPerPixel);
            // Only paint passes metrics, so getDistance reports the last layout, with or without
            // label room.
            if (metrics == null ||
                length + labelOverflow(distance * farMeters, metrics) <= available) {
                barDistance = distance * farMeters;
                barLength = length;
                return;
            }
            distance = previousRound(distance);
            // previousRound always gives a smaller value, so this stop ends the loop once a
            // candidate is under one pixel, leaving nothing to draw.
            if (distance * farMeters / metersPerPixel < 1) {
                break;
            }
        }
    }

    /**
     * The screen resolution that computeViewScale uses: 96 dots per inch
     * when there is no screen.
     */
    private static int screenResolution() {
        // Tested first because getScreenResolution throws HeadlessException when there is no
        // screen.
        if (GraphicsEnvironment.isHeadless()) {
            return 96;
        }
        try {
            return Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (HeadlessException e) {
            return 96;
        }
    }

    /**
     * Room taken by the labels beyond the ends of the bar, in pixels.
     */
    private int labelOverflow(double meters, FontMetrics metrics) {
        if (scaleTextMode == IlvJScaleBar.UNIQUE_LABEL) {
            return 0;
        }
        // Centered labels stick out by half their width: a far label of 40 pixels and a "0" of 8
        // pixels need (40 + 8) / 2 = 24 pixels.
        return (metrics.stringWidth(formatDistance(meters)) +
                metrics.stringWidth("0")) / 2;
    }

    /**
     * Returns the largest value 1, 2 or 5 times a power of ten not greater
     * than <code>value</code>.
     */
    static double floorRound(double value) {
        if (!(value > 0) || Double.isInfinite(value)) {
            return 0;
        }
        // Example: 0.397 has log10 of about -0.40, so the power is 0.1 and the mantissa 3.97,
        // giving 0.2.
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double mantissa = value / power;
        double result;
        if (mantissa >= 5) {
            result = 5 * power;
        } else if (mantissa >= 2) {
            result = 2 * power;
        } else {
            result = power;
        }
        // Guards against the rounding of log10 just below a power of ten.
        return result > value * (1 + 1e-12) ? previousRound(result) : result;
    }

    /**
     * Returns the round value before <code>value</code> in the sequence
     * ..., 1, 2, 5, 10, 20, ...
     */
    static double previousRound(double value) {
        // The 1e-9 keeps an exact power such as 1000 in its own decade, and rounding the mantissa
        // snaps 1.9999 to 2. The value must be positive. Examples: 5 gives 2, 0.2 gives 0.1, 0.1
        // gives 0.05.
        double power = Math.pow(10, Math.floor(Math.log10(value) + 1e-9));
        double mantissa = Math.round(value / power);
        if (mantissa >= 5) {
            return 2 * power;
        } else if (mantissa >= 2) {
            return power;
        } else {
            return power / 2;
        }
    }

    /**
     * Formats a distance given in meters: in far units when it is at least
     * one far unit, in near units otherwise.
     */
    String formatDistance(double meters) {
        IlvLinearUnit unit = farUnit;
        // The tolerance makes one far unit, slightly under by rounding, print as "1 km" rather
        // than "1000 m". The near unit is used only when it is smaller than the far unit: 500 m
        // prints "500 m", 2000 m prints "2 km".
        if (meters < farUnit.getMetersPerUnit() * (1 - 1e-9) &&
            nearUnit.getMetersPerUnit() < farUnit.getMetersPerUnit()) {
            unit = nearUnit;
        }
        String text = numberFormat.format(unit.fromMeters(meters));
        String abbreviation = unit.getAbbreviation();
        // A unit with no abbreviation gives a bare number.
        if (abbreviation != null && abbreviation.length() > 0) {
            text += " " + abbreviation;
        }
        return text;
    }

    private int textHeight(FontMetrics metrics) {
        return metrics == null ? 0 : metrics.getAscent() + metrics.getDescent();
    }

    /**
     * The preferred size holds the margins, a bar of 150 pixels with room
     * for its labels, the text line and the bar.
     */
    public Dimension getPreferredSize(FontMetrics metrics) {
        return computeSize(PREFERRED_BAR_LENGTH, metrics);
    }

    public Dimension getMinimumSize(FontMetrics metrics) {
        return computeSize(MINIMUM_BAR_LENGTH, metrics);
    }

    private Dimension computeSize(int length, FontMetrics metrics) {
        int width = 2 * marginWidth + length;
        // The extra pixel is the bottom row of the bar, since drawRect and the bottom line reach y
        // + h.
        int height = 2 * marginHeight + scaleHeight + 1;
        if (metrics != null) {
            // A sample label reserves room for the labels past the bar ends.
            width += metrics.stringWidth("0000 " + farUnit.getAbbreviation());
            height += textHeight(metrics) + textSpacing;
        }
        return new Dimension(width, height);
    }

    /**
     * Paints the background, the labels and the bar in the given size.
     */
    public void paint(Graphics g, Dimension size, Color background,
                      Color foreground, FontMetrics metrics) {
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, size.width, size.height);
        }
        // Recomputed with metrics at each paint so the far label fits inside the component.
        layout(size, metrics);
        if (barLength <= 0) {
            return;
        }
        if (foreground == null) {
            foreground = Color.black;
        }
        int textHeight = textHeight(metrics);
        int barHeight = scaleHeight;
        // The text line and the bar are centered vertically as a block.
        int blockHeight = textHeight + (textHeight > 0 ? textSpacing : 0) + barHeight;
        // The top is never above the margin; a block taller than the room extends below. Example:
        // height 30, text 14, spacing 2, bar 6 give a block of 22, a top at 4 and a bar top at 20.
        int top = Math.max(marginHeight, (size.height - blockHeight) / 2);
        int barTop = top + blockHeight - barHeight;
        int x0;
        int leftRoom = 0;
        if (metrics != null && scaleTextMode == IlvJScaleBar.THREE_LABELS) {
            // Half the "0" label sits left of the bar, so the bar starts that far inside the
            // margin.
            leftRoom = metrics.stringWidth("0") / 2;
        }
        if (scaleTextMode == IlvJScaleBar.UNIQUE_LABEL) {
            // A single label is centered over a bar centered in the component, ignoring the
            // margin.
            x0 = (size.width - barLength) / 2;
        } else {
            x0 = marginWidth + leftRoom;
        }
        if (metrics != null) {
            g.setFont(metrics.getFont());
            g.setColor(foreground);
            int baseline = top + metrics.getAscent();
            if (scaleTextMode == IlvJScaleBar.UNIQUE_LABEL) {
                String text = formatDistance(barDistance);
                g.drawString(text,
                             x0 + (barLength - metrics.stringWidth(text)) / 2,
                             baseline);
            } else {
                drawCentered(g, "0", x0, baseline, metrics, size);
                drawCentered(g, formatDistance(barDistance / 2),
                             x0 + barLength / 2, baseline, metrics, size);
                drawCentered(g, formatDistance(barDistance),
                             x0 + barLength, baseline, metrics, size);
            }
        }
        drawBar(g, x0, barTop, barLength, barHeight, background, foreground);
    }

    /**
     * Draws a text centered on x, kept inside the component.
     */
    private void drawCentered(Graphics g, String text, int x, int baseline,
                              FontMetrics metrics, Dimension size) {
        int w = metrics.stringWidth(text);
        int left = x - w / 2;
        // The right edge is clamped before the left, so a text wider than the component starts at
        // 0.
        if (left + w > size.width) {
            left = size.width - w;
        }
        if (left < 0) {
            left = 0;
        }
        g.drawString(text, left, baseline);
    }

    /**
     * Draws the bar in the current style in the rectangle x, y, w, h.
     */
    private void drawBar(Graphics g, int x, int y, int w, int h,
                         Color background, Color foreground) {
        Color alternate = alternateScaleColor != null ? alternateScaleColor
            : (background != null ? background : Color.white);
        switch (scaleStyle) {
        case IlvJScaleBar.SIMPLE_SCALE_CENTER: {
            g.setColor(foreground);
            int cy = y + h / 2;
            g.drawLine(x, cy, x + w, cy);
            drawTicks(g, x, y, w, h, foreground);
            break;
        }
        case IlvJScaleBar.SIMPLE_SCALE_BOTTOM: {
            g.setColor(foreground);
            g.drawLine(x, y + h, x + w, y + h);
            drawTicks(g, x, y, w, h, foreground);
            break;
        }
        case IlvJScaleBar.DASH_SCALE_EVEN:
            drawDashes(g, x, y, w, h, 4, foreground, null, foreground);
            break;
        case IlvJScaleBar.DASH_SCALE_ODD:
            drawDashes(g, x, y, w, h, 5, foreground, null, foreground);
            break;
        case IlvJScaleBar.DOUBLE_DASH_SCALE_EVEN:
            drawDashes(g, x, y, w, h, 4, foreground, alternate, foreground);
            break;
        case IlvJScaleBar.DOUBLE_DASH_SCALE_ODD:
            drawDashes(g, x, y, w, h, 5, foreground, alternate, foreground);
            break;
        case IlvJScaleBar.SCALE_EMPTY:
            drawDashes(g, x, y, w, h, 4, null, null, foreground);
            break;
        case IlvJScaleBar.DOUBLE_SCALE_EMPTY:
            // Even dashes take the alternate color, odd dashes stay empty.
            drawDashes(g, x, y, w, h, 4, alternate, null, foreground);
            break;
        default:
            break;
        }
    }

    /**
     * Draws the end ticks, and the middle one when three labels are shown.
     */
    private void drawTicks(Graphics g, int x, int y, int w, int h, Color foreground) {
        g.setColor(foreground);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w, y, x + w, y + h);
        if (scaleTextMode == IlvJScaleBar.THREE_LABELS) {
            // The middle tick is half height, from the center line to the bottom.
            g.drawLine(x + w / 2, y + h / 2, x + w / 2, y + h);
        }
    }

    /**
     * Divides the bar in <code>count</code> dashes; even dashes are filled
     * with <code>first</code>, odd ones with <code>second</code> (a null
     * color leaves the dash empty), and each dash is outlined.
     */
    private void drawDashes(Graphics g, int x, int y, int w, int h, int count,
                            Color first, Color second, Color outline) {
        for (int i = 0; i < count; i++) {
            // Both edges come from the same formula, so the dashes tile with no gap. With w = 76
            // and 5 dashes the edges are 0, 15, 30, 46, 61, 76.
            int left = x + (int) Math.round((double) w * i / count);
            int right = x + (int) Math.round((double) w * (i + 1) / count);
            Color fill = (i % 2 == 0) ? first : second;
            if (fill != null) {
                g.setColor(fill);
                g.fillRect(left, y, right - left, h);
            }
            g.setColor(outline);
            // drawRect covers one pixel more than its width, so neighboring outlines share their
            // edge.
            g.drawRect(left, y, right - left, h);
        }
    }
}
