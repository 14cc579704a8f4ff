package ilog.views.maps.print;

import ilog.views.IlvManagerView;
import ilog.views.maps.beans.IlvJMapLegend;
import ilog.views.util.print.IlvPrintableComponent;
import ilog.views.util.print.IlvUnit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A PrintableComponent to represent the Legend.
 */
class IlvPrintableLegend
    extends IlvPrintableComponent
{

    /**
     * A hidden panel holding the Map Legend in its center.
     */
    HiddenPrintWindow window;

    /**
     * The hidden panel gives the legend a displayable parent, so it can lay out and print without
     * an on-screen window.
     */
    public IlvPrintableLegend(IlvJMapLegend swingComponent, // The Map Legend
                              IlvUnit.Rectangle clipArea, // The target area for rendering
                              IlvManagerView view)
    {
        super(swingComponent, clipArea);
        window = new HiddenPrintWindow();
        window.add(swingComponent);
        swingComponent.setView(view);
    }

    /**
     * Applies bg to the component and every descendant, laying each one out before its children.
     */
    void setBackgroundRecursively(Component component,
                                  Color bg,
                                  String indent)
    {
        component.setBackground(bg);
        component.doLayout();
        if (component instanceof Container) {
            Container c = (Container)component;
            for (int i = 0; i < c.getComponentCount(); i++) {
                Component comp = c.getComponent(i);
                setBackgroundRecursively(comp, bg, indent + " ");
            }
        }
    }

    /**
     * Starts from the root ancestor, so the window itself and everything above it also get the
     * white background.
     */
    void layoutWindowTree() {
        // Walk up to the root of the hierarchy
        Container container;
        for (container = window;
             container.getParent() != null;
             container = container.getParent())
        {
        }
        setBackgroundRecursively(container, Color.white, "");
    }

    /**
     * Prints the legend.
     * @param g The graphic context for drawing.
     * @param pageFormat The graphic context dependent parameters
     * (Orientation, Clip,..).
     * @param pageIndex The index of the page in the document (0 being the first).
     */
    public int print(Graphics g,
                     PageFormat pageFormat,
                     int pageIndex)
    {
        Component component = getComponent();

        Dimension prefSize = component.getPreferredSize();
        int w = prefSize.width;
        int h = prefSize.height;
        // The legend takes its preferred size, and the window is made one pixel larger in each
        // direction.
        window.setSize(w + 1, h + 1);
        component.setSize(prefSize);

        // Hack to paint the Legend on a white background
        layoutWindowTree();
        double x0 = pageFormat.getImageableX();
        double y0 = pageFormat.getImageableY();
        double w0 = pageFormat.getImageableWidth();
        double h0 = pageFormat.getImageableHeight();
        // Works on a copy, so the translate and scale below leave the caller's graphics untouched.
        // The copy is disposed after printing.
        Graphics2D g2d = (Graphics2D)(g.create());
        // Only shrinks, never enlarges, and keeps the aspect ratio. A 1000x500 legend in a 500x700
        // area gives scaleX 0.5, scaleY 1.0, so scale 0.5.
        double scaleX = w > w0 ? w0/w : 1.0;
        double scaleY = h > h0 ? h0/h : 1.0;
        double scale = scaleX < scaleY ? scaleX : scaleY;
        // Centers horizontally only; the legend stays top-aligned. A scaled width of 400 in a
        // 500-wide area moves x0 by 50.
        if (w0 > scale*w) {
            x0 += (w0 - scale*w)/2;
        }
        g2d.translate(x0, y0); // Move the graphic region to its top-left
        if (scale != 1.0) {
            g2d.scale(scale, scale); // Scale the X and Y axis
        }
        component.print(g2d);
        g2d.dispose();
        // Reports a page for every pageIndex.
        return Printable.PAGE_EXISTS;
    }

    private static final class HiddenPrintWindow
        extends JPanel
    {

        // Reported visibility, set once the panel has been made displayable
        private boolean shown;

        /**
         * addNotify makes the panel displayable and must run on the event thread. Off that thread
         * it is queued, and shown stays false until it runs.
         */
        HiddenPrintWindow() {
            setLayout(new BorderLayout());
            Runnable runnable =
                new Runnable() {
                        public void run() {
                            addNotify();
                            shown = true;
                        }
                    };
            if (SwingUtilities.isEventDispatchThread()) {
                // Already on the event thread: perform 'addNotify' immediately
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }

        /**
         * Always adds the child in the center, whatever the constraints.
         */
        protected void addImpl(Component comp, Object constraints, int index) {
            super.addImpl(comp, BorderLayout.CENTER, index);
        }

        /**
         * Visibility comes from the flag, not from screen state, so the panel counts as showing
         * once it is displayable.
         */
        public boolean isVisible() {
            return shown;
        }

        public boolean isShowing() {
            return shown;
        }
    }
}
