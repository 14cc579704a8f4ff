/*
 * Stand-in for the graphics framework's IlvManagerPrintingController: prints a printable
 * document (usually an IlvManagerPrintableDocument) through java.awt.print: to a printer or
 * into images. It holds only the members the maps library names and those its setup dialog and
 * users need to print.
 */
package ilog.views.print;

import ilog.views.util.print.IlvPrintableDocument;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class IlvManagerPrintingController {

    private final IlvPrintableDocument document;

    /** A controller printing document. */
    public IlvManagerPrintingController(IlvPrintableDocument document) {
        this.document = document;
    }

    public IlvPrintableDocument getDocument() {
        return document;
    }

    /** Prints all the pages of the document with job (which keeps its print service). */
    public void print(PrinterJob job) throws PrinterException {
        if (document.getName() != null)
            job.setJobName(document.getName());
        job.setPageable(document);
        job.print();
    }

    /**
     * Prints the document on the default printer, after the print dialog when showDialog is
     * set; returns false when the user cancels the dialog.
     */
    public boolean print(boolean showDialog) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPageable(document);
        if (showDialog && !job.printDialog())
            return false;
        print(job);
        return true;
    }

    /**
     * Prints page pageIndex into a new image of the whole paper, white, at scale pixels per
     * point (1 for 72 dots per inch).
     */
    public BufferedImage printToImage(int pageIndex, double scale) throws PrinterException {
        PageFormat format = document.getPageFormat(pageIndex);
        int w = (int) Math.ceil(format.getWidth() * scale);
        int h = (int) Math.ceil(format.getHeight() * scale);
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1),
                                                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.white);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            g.scale(scale, scale);
            g.setClip(0, 0, (int) Math.ceil(format.getWidth()), (int) Math.ceil(format.getHeight()));
            document.print(g, format, pageIndex);
        } finally {
            g.dispose();
        }
        return image;
    }
}
