package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The <code>IlvJCompass</code> class is an implementation of a component that
 * shows the cartographic and geographic north of the map.
 * <br>
 * It supports different styles for each needle.
 */
public class IlvJCompass extends JComponent {

    /**
     * Needle style codes passed to setCartographicNeedleStyle and setGeographicNeedleStyle.
     */
    public static final int NEEDLE_STYLE_SIMPLE      = 0;
    public static final int NEEDLE_STYLE_COMPASS     = 1;
    public static final int NEEDLE_STYLE_CROSS       = 2;
    public static final int NEEDLE_STYLE_COMPASS_ROSE = 3;

    private final IlvCompassImpl compassImpl = new IlvCompassImpl();

    public final void setView(IlvManagerView view) {
        // The listener is created only on the first call and reused afterwards, so it can be
        // removed from a previous view and added to the next one.
        if (compassImpl.transformerListener == null) {
            compassImpl.transformerListener = new TransformerListener() {
                    public void transformerChanged(TransformerChangedEvent evt) {
                        // Angles are recomputed on every transformer change, but a repaint happens
                        // only when one of them moves by more than one degree (0.01745 rad) from
                        // the last painted value.
                        getCompassImpl(IlvJCompass.this).refreshNorth();
                        // repaint only when a north angle changed by more than one degree (in radians)
                        if ((Math.abs(getCompassImpl(IlvJCompass.this).cartographicNorth - getCompassImpl(IlvJCompass.this).lastCartographicNorth) > 0.017453292519943295) ||
                            (Math.abs(getCompassImpl(IlvJCompass.this).geographicNorth - getCompassImpl(IlvJCompass.this).lastGeographicNorth) > 0.017453292519943295)) {
                            IlvJCompass.this.repaint();
                            // The last values are updated only when a repaint is made, so small
                            // changes add up until together they pass the one-degree threshold.
                            getCompassImpl(IlvJCompass.this).lastCartographicNorth = getCompassImpl(IlvJCompass.this).cartographicNorth;
                            getCompassImpl(IlvJCompass.this).lastGeographicNorth = getCompassImpl(IlvJCompass.this).geographicNorth;
                        }
                    }
                };
        } else if (compassImpl.view != null) {
            // Detaches from the old view before switching, so the old view no longer sends events
            // to this compass.
            compassImpl.view.removeTransformerListener(compassImpl.transformerListener);
        }
        compassImpl.view = view;
        compassImpl.refreshNorth();
        // Resets the baseline to the new view's angles so the next transformer change is compared
        // against them.
        compassImpl.lastCartographicNorth = compassImpl.cartographicNorth;
        compassImpl.lastGeographicNorth = compassImpl.geographicNorth;
        if (compassImpl.view != null) {
            compassImpl.view.addTransformerListener(compassImpl.transformerListener);
        }
        this.repaint();
    }

    public final IlvManagerView getView() {
        return compassImpl.getView();
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        // The current size is handed to the implementation before every drawing call because it
        // lays out from that size.
        compassImpl.size = d;
        g.setColor(getBackground());
        // Fills one pixel less than the width and height.
        g.fillRect(0, 0, d.width - 1, d.height - 1);
        compassImpl.paint(g);
    }

    protected void drawDecorations(Graphics g) {
        compassImpl.size = getSize();
        compassImpl.drawDecorations(g);
    }

    protected void drawCartographicNorth(Graphics g) {
        compassImpl.size = getSize();
        compassImpl.drawCartographicNorth(g);
    }

    protected void drawGeographicNorth(Graphics g) {
        compassImpl.size = getSize();
        compassImpl.drawGeographicNorth(g);
    }

    protected void drawNeedle(int needleStyle,
                              double northAngle,
                              Color foregroundColor,
                              Color backgroundColor,
                              int size,
                              int shift,
                              Graphics g) {
        compassImpl.size = getSize();
        compassImpl.drawNeedle(needleStyle, northAngle,
                               foregroundColor, backgroundColor,
                               size, shift, g);
    }

    public Dimension getMinimumSize() {
        return compassImpl.getMinimumSize();
    }

    public Dimension getPreferredSize() {
        return compassImpl.getPreferredSize();
    }

    /**
     * Gets the north angle computed in cartographic coordinates.
     * @return The north angle in radians.
     */
    public double getCartographicNorth() {
        return compassImpl.cartographicNorth;
    }

    /**
     * Gets the north angle computed in geographic coordinates.
     * @return The north angle in radians.
     */
    public double getGeographicNorth() {
        return compassImpl.geographicNorth;
    }

    /**
     * Sets the color used to draw and fill the compass decoration (circle).
     * @param color New color.
     */
    public void setDecorationForeground(Color color) {
        compassImpl.setDecorationForeground(color);
        repaint();
    }

    /**
     * Gets the compass decoration (circle) color.
     * @return the color used to draw the compass decoration.
     */
    public Color getDecorationForeground() {
        return compassImpl.decorationForeground;
    }

    /**
     * @param color decorationBackground
     */
    public void setDecorationBackground(Color color) {
        compassImpl.setDecorationBackground(color);
        repaint();
    }

    /**
     * @return decorationBackground
     */
    public Color getDecorationBackground() {
        return compassImpl.decorationBackground;
    }

    /**
     * @param color cartographicForeground
     */
    public void setCartographicForeground(Color color) {
        compassImpl.setCartographicForeground(color);
        repaint();
    }

    /**
     * @return cartographicForeground
     */
    public Color getCartographicForeground() {
        return compassImpl.cartographicForeground;
    }

    /**
     * @param color cartographicBackground
     */
    public void setCartographicBackground(Color color) {
        compassImpl.setCartographicBackground(color);
        repaint();
    }

    /**
     * @return cartographicBackground
     */
    public Color getCartographicBackground() {
        return compassImpl.cartographicBackground;
    }

    /**
     * @param color geographicForeground
     */
    public void setGeographicForeground(Color color) {
        compassImpl.setGeographicForeground(color);
        repaint();
    }

    /**
     * @return geographicForeground
     */
    public Color getGeographicForeground() {
        return compassImpl.geographicForeground;
    }

    /**
     * @param color geographicBackground
     */
    public void setGeographicBackground(Color color) {
        compassImpl.setGeographicBackground(color);
        repaint();
    }

    /**
     * @return geographicBackground
     */
    public Color getGeographicBackground() {
        return compassImpl.geographicBackground;
    }

    /**
     * Sets the cartographic pointer's style.
     * @param cartographicPointerStyle Style of the needle
     */
    public final void setCartographicNeedleStyle(int cartographicPointerStyle) {
        compassImpl.setCartographicNeedleStyle(cartographicPointerStyle);
        repaint();
    }

    /**
     * Retrieves the cartographic pointer's style.
     * @return Current style of the cartographic pointer.
     */
    public final int getCartographicNeedleStyle() {
        return compassImpl.cartographicNeedleStyle;
    }

    /**
     * Sets the geographic pointer's style.
     * @param geographicPointerStyle Style of the needle
     */
    public final void setGeographicNeedleStyle(int geographicPointerStyle) {
        compassImpl.setGeographicNeedleStyle(geographicPointerStyle);
        repaint();
    }

    /**
     * Retrieves the geographic pointer's style.
     * @return Current style of the geographic pointer.
     */
    public final int getGeographicNeedleStyle() {
        return compassImpl.geographicNeedleStyle;
    }

    /**
     * Gives the anonymous listener access to the implementation through the outer instance.
     */
    static IlvCompassImpl getCompassImpl(IlvJCompass compass) {
        return compass.compassImpl;
    }
}
