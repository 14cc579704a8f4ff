package ilog.views.maps.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout that stacks the visible components of a container from top to
 * bottom, in their order in the container. Each component gets its preferred
 * height and the width of the container less the horizontal gaps.
 */
public class StackLayout implements LayoutManager {

    /**
     * Sizing puts this gap above every visible component and once more below the last.
     */
    private int vgap;

    private int hgap;

    /**
     * Creates a stack layout.
     * @param vgap The space between two components and above the first one.
     * @param hgap The space on the left and on the right of the components.
     */
    public StackLayout(int vgap, int hgap) {
        this.vgap = vgap;
        this.hgap = hgap;
    }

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

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = 0;
            int height = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                // For vgap 5 and heights 20 and 30, the height is 5+20+5+30+5 = 65 plus insets.
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                width = Math.max(width, d.width);
                height += vgap + d.height;
            }
            return new Dimension(insets.left + insets.right + width + 2 * hgap,
                                 insets.top + insets.bottom + height + vgap);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            // This is negative when the container is narrower than its insets and gaps, so the
            // width is clamped when set.
            int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
            int y = insets.top + vgap;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                // The preferred height is always used, even when the parent holds only the minimum
                // size, so components may run past the bottom edge.
                int h = c.getPreferredSize().height;
                c.setBounds(insets.left + hgap, y, Math.max(0, width), h);
                y += h + vgap;
            }
        }
    }
}
