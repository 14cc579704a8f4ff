/*
 * Stand-in for the graphics framework's IlvPage: a page of a printable document, holding the
 * printable objects drawn on it, in order. It holds only the members the maps library calls and
 * what makes them work.
 */
package ilog.views.util.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

public class IlvPage implements Printable {

    private final ArrayList objects = new ArrayList();

    public IlvPage() {
    }

    /** Adds an object printed on the page, after those already there. */
    public void addPrintableObject(Printable object) {
        if (object != null)
            objects.add(object);
    }

    /**
     * Prints each object of the page, each on its own copy of g; pageIndex is the index of the
     * page in its document.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        Object[] all = objects.toArray();
        for (int i = 0; i < all.length; i++) {
            Graphics copy = g.create();
            try {
                ((Printable) all[i]).print(copy, format, pageIndex);
            } finally {
                copy.dispose();
            }
        }
        return PAGE_EXISTS;
    }
}
