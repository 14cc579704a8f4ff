/*
 * Stand-in for the graphics framework's IlvPrintableComponent: a Swing or AWT component printed
 * on a page, into an area of the paper. It holds only the members the maps library calls and
 * what makes them work (IlvPrintableLegend extends it).
 */
package ilog.views.util.print;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class IlvPrintableComponent implements Printable {

    private final Component component;
    private final IlvUnit.Rectangle area;

    /** Prints component into area (on the paper, in its unit). */
    public IlvPrintableComponent(Component component, IlvUnit.Rectangle area) {
        this.component = component;
        this.area = area;
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Prints the component at its size (its preferred size when it has none), shrunk if needed
     * to fit the area and keeping its proportions, at the top left of the area.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) {
        Rectangle2D r = area != null ? area.toPoints()
            : new Rectangle2D.Double(format.getImageableX(), format.getImageableY(),
                                     format.getImageableWidth(), format.getImageableHeight());
        Dimension size = component.getSize();
        if (size.width <= 0 || size.height <= 0) {
            size = component.getPreferredSize();
            component.setSize(size);
        }
        component.doLayout();
        if (size.width <= 0 || size.height <= 0)
            return PAGE_EXISTS;
        double scale = Math.min(1, Math.min(r.getWidth() / size.width,
                                            r.getHeight() / size.height));
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.clip(r);
            g2.translate(r.getX(), r.getY());
            g2.scale(scale, scale);
            component.print(g2);
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }
}
