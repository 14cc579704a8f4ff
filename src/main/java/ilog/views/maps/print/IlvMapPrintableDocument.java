package ilog.views.maps.print;

import ilog.views.IlvManagerView;
import ilog.views.maps.beans.IlvJMapLegend;
import ilog.views.print.IlvManagerPrintableDocument;
import ilog.views.util.print.IlvPage;
import ilog.views.util.print.IlvUnit;

import java.awt.print.PageFormat;

/**
 * A manager printable document which can include an additional page
 * holding the map legend.
 */
public class IlvMapPrintableDocument
    extends IlvManagerPrintableDocument
{

    // The page containing the Legend

    private IlvPage legendPage;

    /**
     * Creates a document for the specified view.
     */
    public IlvMapPrintableDocument(String jobName, IlvManagerView view) {
        super(jobName, view);
    }

    /**
     * Builds a page whose only object is a new legend clipped to the imageable area of the format,
     * in points. Also assigns legendPage.
     */
    IlvPage createLegendPage(PageFormat format) {
        legendPage = new IlvPage(); // Create a dedicated
        // page for the legend
        IlvJMapLegend legend = new IlvJMapLegend();
        IlvPrintableLegend legendPC =
            new IlvPrintableLegend(legend,
                                   new IlvUnit.Rectangle(
                                       format.getImageableX(),
                                       format.getImageableY(),
                                       format.getImageableWidth(),
                                       format.getImageableHeight(),
                                       IlvUnit.POINTS),
                                   this.getView());
        legendPage.addPrintableObject(legendPC);
        return legendPage;
    }

    /**
     * An existing legend page is reused, so the format is read only when the page is first
     * created.
     */
    void addLegendPage(PageFormat format) {
        if (legendPage == null) {
            legendPage = createLegendPage(format);
        }
        this.addPage(legendPage);
    }

    void removeLegendPage() {
        if (legendPage == null) {
            return;
        }
        this.removePage(legendPage); // Remove the page for the "Legend".
        // Cleared so that a later add builds a new page from the then-current format.
        legendPage = null;
    }

    /**
     * Appends the legend as the last page. For example, 3 pages give 4, with the legend at index
     * 3. Without a legend the superclass array is returned unchanged.
     */
    protected IlvPage[] createPages() {
        IlvPage[] pages = super.createPages();
        if (legendPage != null) {
            // Append the Legend page to the document (last page)
            int length = pages.length;
            IlvPage[] np = new IlvPage[length+1];
            System.arraycopy(pages, 0, np, 0,
                             length);
            np[length] = legendPage;
            pages = np;
        }
        return pages;
    }
}
