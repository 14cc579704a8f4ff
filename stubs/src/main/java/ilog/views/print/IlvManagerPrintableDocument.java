/*
 * Stand-in for the graphics framework's IlvManagerPrintableDocument: a printable document whose
 * pages print what a manager view shows. It holds only the members the maps library calls or
 * overrides (IlvMapPrintableDocument extends it) and those the setup dialog edits.
 *
 * The area printed is the view's visible area (the manager's whole contents when the view has
 * no size yet), cut into rows and columns, one page each, read at printing time. Each page
 * draws the layers visible in the view through the view's transformer, scaled to fill the
 * imageable area of the page and centred, with the rendering hint
 * IlvPrintUtil.KEY_PRINTING_TRANSFORM holding that page scale. createPages makes the pages;
 * the document calls it again, replacing its pages, when the rows or the columns change, so
 * pages added with addPage are kept only if createPages gives them back (as
 * IlvMapPrintableDocument does with its legend page).
 */
package ilog.views.print;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.util.print.IlvPage;
import ilog.views.util.print.IlvPrintUtil;
import ilog.views.util.print.IlvPrintableDocument;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class IlvManagerPrintableDocument extends IlvPrintableDocument {

    private final IlvManagerView view;
    private int rows = 1;
    private int columns = 1;

    /** A document named name printing what view shows, on one page. */
    public IlvManagerPrintableDocument(String name, IlvManagerView view) {
        super(name);
        this.view = view;
        setPages(createPages());
    }

    public IlvManagerView getView() {
        return view;
    }

    public int getRows() {
        return rows;
    }

    /** Cuts the printed area into rows (at least 1) and makes the pages again. */
    public void setRows(int rows) {
        this.rows = Math.max(rows, 1);
        setPages(createPages());
    }

    public int getColumns() {
        return columns;
    }

    /** Cuts the printed area into columns (at least 1) and makes the pages again. */
    public void setColumns(int columns) {
        this.columns = Math.max(columns, 1);
        setPages(createPages());
    }

    /** The pages printing the view: rows times columns, row after row. */
    protected IlvPage[] createPages() {
        IlvPage[] pages = new IlvPage[rows * columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                IlvPage page = new IlvPage();
                page.addPrintableObject(new ViewPart(r, c));
                pages[r * columns + c] = page;
            }
        }
        return pages;
    }

    /** Prints one part (row, column) of the view's area. */
    private class ViewPart implements Printable {
        private final int row, column;

        ViewPart(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int print(Graphics g, PageFormat format, int pageIndex) {
            IlvManager manager = view == null ? null : view.getManager();
            if (manager == null)
                return PAGE_EXISTS;
            // The area (view pixels) and the transformer it is seen through.
            IlvTransformer t;
            IlvRect area;
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                t = view.getTransformer();
                area = new IlvRect(0, 0, view.getWidth(), view.getHeight());
            } else {
                t = new IlvTransformer();
                area = manager.computeBBox(null);
            }
            if (area == null || area.width <= 0 || area.height <= 0)
                return PAGE_EXISTS;
            double w = area.width / columns, h = area.height / rows;
            IlvRect part = new IlvRect((float) (area.x + column * w), (float) (area.y + row * h),
                                       (float) w, (float) h);
            double iw = format.getImageableWidth(), ih = format.getImageableHeight();
            double scale = Math.min(iw / part.width, ih / part.height);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.translate(format.getImageableX() + (iw - scale * part.width) / 2,
                             format.getImageableY() + (ih - scale * part.height) / 2);
                g2.scale(scale, scale);
                g2.translate(-part.x, -part.y);
                g2.clip(new Rectangle2D.Float(part.x, part.y, part.width, part.height));
                g2.setRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM,
                                    AffineTransform.getScaleInstance(scale, scale));
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                Color background = view.getBackground();
                if (background != null && view.isOpaque()) {
                    g2.setColor(background);
                    g2.fill(part);
                }
                for (int i = 0; i < manager.getLayersCount(); i++) {
                    IlvManagerLayer layer = manager.getManagerLayer(i);
                    if (layer != null && layer.isVisible(view))
                        layer.print(g2, part, t);
                }
            } finally {
                g2.dispose();
            }
            return PAGE_EXISTS;
        }
    }
}
