package ilog.views.maps.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * The default layout of a legend caption: the first visible component (the
 * name of the layer) is placed on the left, the others (the sample of the
 * layer) on the right, all centered vertically.
 */
public class LeftRightLayout implements LayoutManager {

    /**
     * Space between the components and around them.
     */
    private static final int GAP = 4;

    /**
     * Creates the layout.
     */
    public LeftRightLayout() {
    }

    /**
     * Components are not tracked here; both sizing and layout read the container's current
     * children each time.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    /**
     * Width is GAP before each visible component plus one after the last, and height is the
     * tallest component plus GAP above and below. For widths 50 and 20, heights 12 and 16, and no
     * insets, this gives 4+50+4+20+4 = 82 by 16+8 = 24.
     */
    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = GAP;
            int height = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                width += d.width + GAP;
                height = Math.max(height, d.height);
            }
            return new Dimension(insets.left + insets.right + width,
                                 insets.top + insets.bottom + height + 2 * GAP);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int top = insets.top;
            int height = parent.getHeight() - insets.top - insets.bottom;
            int left = insets.left + GAP;
            int right = parent.getWidth() - insets.right - GAP;
            // the components after the first one are placed from the right edge
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // A component never gets more than its preferred height, and never a negative
                // height when the insets exceed the container.
                int h = Math.min(d.height, Math.max(0, height));
                int y = top + (height - h) / 2;
                if (isFirstVisible(parent, i)) {
                    // The name is cut to the space left, and to zero rather than a negative width
                    // when the others already fill the row.
                    c.setBounds(left, y, Math.max(0, Math.min(d.width, right - left)), h);
                } else {
                    c.setBounds(right - d.width, y, d.width, h);
                    right -= d.width + GAP;
                }
            }
        }
    }

    /**
     * True only if this component is visible and no earlier one is. Each call rescans from zero,
     * so layout time grows with the square of the component count.
     */
    private static boolean isFirstVisible(Container parent, int index) {
        for (int i = 0; i < index; i++) {
            if (parent.getComponent(i).isVisible()) {
                return false;
            }
        }
        return parent.getComponent(index).isVisible();
    }
}
