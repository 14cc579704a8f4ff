package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvLinearUnit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * This component displays the scale of an <code>IlvManagerView</code>.
 * <br>
 * The scale is recomputed and repainted whenever the transformer of the view changes.
 * Once the view is specified by the {@link #setView(IlvManagerView) setView} method,
 * the margins and the style of the scale can be controlled using proper methods.
 * The scale is painted using the <code>background</code> and <code>foreground</code>
 * colors and the font of the component.
 * The near and far units can be set directly using setters.
 */
public class IlvJScaleBar
    extends JComponent {

    /**
     * Indicates that the scale line should be displayed in the center of the scale.
     */
    public static final int SIMPLE_SCALE_CENTER = 0;

    /**
     * Indicates that the scale line should be dashed with an even division.
     */
    public static final int DASH_SCALE_EVEN = 1;

    /**
     * Indicates that the scale line should be dashed in alternating colors with an even division.
     */
    public static final int DOUBLE_DASH_SCALE_EVEN = 2;

    /**
     * Indicates that the scale line should be dashed with an odd division.
     */
    public static final int DASH_SCALE_ODD = 3;

    /**
     * Indicates that the scale line should be dashed in alternating colors with an odd division.
     */
    public static final int DOUBLE_DASH_SCALE_ODD = 4;

    /**
     * Indicates that the scale line should be displayed at the bottom of the scale.
     */
    public static final int SIMPLE_SCALE_BOTTOM = 5;

    /**
     * Indicates that the scale should be drawn with empty dashes.
     */
    public static final int SCALE_EMPTY = 6;

    /**
     * Indicates that the scale should be drawn with empty dashes in alternating colors.
     */
    public static final int DOUBLE_SCALE_EMPTY = 7;

    /**
     * Indicates that the scale distance should be displayed with only one value.
     */
    public static final int UNIQUE_LABEL = 10;

    /**
     * Indicates that the scale distance should be displayed with three values.
     */
    public static final int THREE_LABELS = 11;

    /**
     * Holds all scale state and drawing logic; this component only forwards settings and supplies
     * its size, colors and font metrics.
     */
    IlvScaleBarImpl scaleBarImpl = new IlvScaleBarImpl();

    /**
     * Sets the manager view whose scale needs to be computed for display.
     * @param view The manager view.
     */
    public void setView(IlvManagerView view) {
        // The listener is created once and reused across views; if it already exists, it is
        // detached from the previous view before switching so the old view no longer triggers
        // repaints here.
        if (scaleBarImpl.transformerListener == null) {
            scaleBarImpl.transformerListener = new TransformerListener() {
                public void transformerChanged(TransformerChangedEvent evt) {
                    // Layout must be recomputed from the current size before repainting, because a
                    // zoom or pan changes the distance the bar represents.
                    scaleBarImpl.updateLayout(getSize());
                    repaint();
                }
            };
        } else if (scaleBarImpl.view != null) {
            scaleBarImpl.view.removeTransformerListener(scaleBarImpl.transformerListener);
        }
        // A null view is accepted: the old listener is removed and nothing new is attached.
        scaleBarImpl.view = view;
        if (scaleBarImpl.view != null) {
            // Layout is computed before the listener is added so the first paint already reflects
            // the new view's transformer.
            scaleBarImpl.updateLayout(getSize());
            scaleBarImpl.view.addTransformerListener(scaleBarImpl.transformerListener);
        }
        repaint();
    }

    /**
     * Returns the manager view whose scale needs to be computed for display.
     */
    public IlvManagerView getView() {
        return scaleBarImpl.getView();
    }

    /**
     * Sets the scale display mode.
     * @param mode The display mode, one of <code>SIMPLE_SCALE_CENTER,
     * DASH_SCALE_EVEN, DOUBLE_DASH_SCALE_EVEN, DASH_SCALE_ODD, DOUBLE_DASH_SCALE_ODD, SIMPLE_SCALE_BOTTOM,
     * SCALE_EMPTY and DOUBLE_SCALE_EMPTY</code>.
     */
    public void setScaleStyle(int mode) {
        scaleBarImpl.setScaleStyle(mode);
        repaint();
    }

    /**
     * Returns the scale display mode.
     */
    public int getScaleStyle() {
        return scaleBarImpl.getScaleStyle();
    }

    /**
     * Sets the scale text display mode. 
     * @param mode The display mode, <code>UNIQUE_LABEL</code> or <code>THREE_LABELS</code>.
     */
    public void setScaleTextMode(int mode) {
        // Unlike the style setter, the setters from here down to the color setter do not repaint;
        // the change shows on the next repaint.
        scaleBarImpl.setScaleTextMode(mode);
    }

    /**
     * Returns the scale text display mode. 
     */
    public int getScaleTextMode() {
        return scaleBarImpl.getScaleTextMode();
    }

    /**
     * Sets the margin width of the scale display.
     * @param value The margin width.
     */
    public void setMarginWidth(int value) {
        scaleBarImpl.setMarginWidth(value);
    }

    /**
     * Returns the margin width of the scale display.
     */
    public int getMarginWidth() {
        return scaleBarImpl.getMarginWidth();
    }

    /**
     * Sets the margin height of the scale display.
     * @param value The margin height.
     */
    public void setMarginHeight(int value) {
        scaleBarImpl.setMarginHeight(value);
    }

    /**
     * Returns the margin height of the scale display.
     */
    public int getMarginHeight() {
        return scaleBarImpl.getMarginHeight();
    }

    /**
     * Sets the spacing between the scale and its text.
     * @param value The spacing.
     */
    public void setTextSpacing(int value) {
        scaleBarImpl.setTextSpacing(value);
    }

    /**
     * Returns the spacing between the scale and its text.
     */
    public int getTextSpacing() {
        return scaleBarImpl.getTextSpacing();
    }

    /**
     * Sets the height of the scale.
     * @param value The scale height.
     */
    public void setScaleHeight(int value) {
        scaleBarImpl.setScaleHeight(value);
    }

    /**
     * Returns the height of the scale.
     */
    public int getScaleHeight() {
        return scaleBarImpl.getScaleHeight();
    }

    /**
     * Sets the alternate color used to display the scale.
     * @param value The alternate scale color.
     */
    public void setAlternateScaleColor(Color value) {
        scaleBarImpl.setAlternateScaleColor(value);
    }

    /**
     * Returns the alternate color used to display the scale.
     */
    public Color getAlternateScaleColor() {
        return scaleBarImpl.getAlternateScaleColor();
    }

    /**
     * Sets the far limit of the scale.
     * @param farLimit The far limit.
     */
    public void setFarLimit(double farLimit) {
        // Limit and unit changes depend on the component size, so the current size is passed in
        // for the layout to be recomputed.
        scaleBarImpl.setFarLimit(farLimit, getSize());
        repaint();
    }

    /**
     * Returns the far limit of the scale.
     */
    public double getFarLimit() {
        return scaleBarImpl.getFarLimit();
    }

    /**
     * Sets the linear unit to be displayed with the near point of the scale.
     * @param nearUnit The near unit.
     */
    public void setNearUnit(IlvLinearUnit nearUnit) {
        scaleBarImpl.setNearUnit(nearUnit, getSize());
        repaint();
    }

    /**
     * Returns the linear unit to be displayed with the near point of the scale.
     */
    public IlvLinearUnit getNearUnit() {
        return scaleBarImpl.getNearUnit();
    }

    /**
     * Sets the linear unit to be displayed with the far point of the scale.
     * @param farUnit The far unit.
     */
    public void setFarUnit(IlvLinearUnit farUnit) {
        scaleBarImpl.setFarUnit(farUnit, getSize());
        repaint();
    }

    /**
     * Returns the linear unit to be displayed with the far point of the scale.
     */
    public IlvLinearUnit getFarUnit() {
        return scaleBarImpl.getFarUnit();
    }

    /**
     * Returns the preferred size of this component.
     */
    public Dimension getPreferredSize() {
        Font font = getFont();
        FontMetrics metrics = null;
        // Without a font, null metrics are passed and the implementation must size the bar without
        // text measurements.
        if (font != null) {
            metrics = getFontMetrics(font);
        }
        return scaleBarImpl.getPreferredSize(metrics);
    }

    /**
     * Returns the minimum size of this component.
     */
    public Dimension getMinimumSize() {
        Font font = getFont();
        FontMetrics metrics = null;
        if (font != null) {
            metrics = getFontMetrics(font);
        }
        return scaleBarImpl.getMinimumSize(metrics);
    }

    /**
     * Sets the graphic object associated with this component.
     */
    public void setGraphic(IlvGraphic graphic) {
        this.scaleBarImpl.setGraphic(graphic);
    }

    /**
     * Returns the graphic object associated with this component.
     */
    public IlvGraphic getGraphic() {
        return this.scaleBarImpl.getGraphic();
    }

    public void paint(Graphics g) {
        // Unlike the size methods, this asks for font metrics without a null check on the font.
        scaleBarImpl.paint(g, getSize(), getBackground(), getForeground(),
                           getFontMetrics(getFont()));
    }

    public void setSize(int width, int height) {

        // The superclass call must come first so getSize() already returns the new size when the
        // implementation relays out.
        super.setSize(width, height);
        scaleBarImpl.setSize(width, height, getSize());
    }

    public void setBounds(int x, int y, int width, int height) {
        // Swing resizes components through setBounds, so this override keeps the layout in step
        // when a layout manager moves or resizes the bar.
        super.setBounds(x, y, width, height);
        scaleBarImpl.setSize(width, height, getSize());
    }

}
