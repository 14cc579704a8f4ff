/*
 * Stand-in for the graphics framework's IlvPrintableDocument: a named document of pages with a
 * page format, printable by a java.awt.print.PrinterJob (it is a Pageable, and a Printable of its
 * pages). It holds only the members the maps library calls and what makes them work
 * (IlvManagerPrintableDocument extends it).
 */
package ilog.views.util.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

public class IlvPrintableDocument implements Pageable, Printable {

    private String name;
    private PageFormat pageFormat = new PageFormat();
    private final ArrayList pages = new ArrayList();

    /** An empty document named name; its page format is a portrait Letter page. */
    public IlvPrintableDocument(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The format of the pages of the document. */
    public PageFormat getPageFormat() {
        return pageFormat;
    }

    public void setPageFormat(PageFormat format) {
        if (format != null)
            pageFormat = format;
    }

    // ------------------------------------------------------------------
    // Pages

    /** Adds page at the end of the document. */
    public void addPage(IlvPage page) {
        if (page != null && !pages.contains(page))
            pages.add(page);
    }

    public void removePage(IlvPage page) {
        pages.remove(page);
    }

    public int getPageCount() {
        return pages.size();
    }

    public IlvPage getPage(int index) {
        return (IlvPage) pages.get(index);
    }

    /** Replaces all the pages by pages. */
    protected void setPages(IlvPage[] newPages) {
        pages.clear();
        for (int i = 0; i < newPages.length; i++)
            addPage(newPages[i]);
    }

    // ------------------------------------------------------------------
    // Printing

    public int getNumberOfPages() {
        return getPageCount();
    }

    public PageFormat getPageFormat(int pageIndex) {
        checkIndex(pageIndex);
        return pageFormat;
    }

    public Printable getPrintable(int pageIndex) {
        checkIndex(pageIndex);
        return this;
    }

    /** Prints page pageIndex, or answers NO_SUCH_PAGE past the last one. */
    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        if (pageIndex < 0 || pageIndex >= getPageCount())
            return NO_SUCH_PAGE;
        return getPage(pageIndex).print(g, format, pageIndex);
    }

    private void checkIndex(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount())
            throw new IndexOutOfBoundsException("page " + pageIndex);
    }
}
